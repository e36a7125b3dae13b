/*
 * One payment of a receipt: name, sum and currency as display strings, plus key-value details.
 */
package ru.vallera.operday.gui.datastructs.check;

import java.io.Serializable;
import java.util.Collection;

import ru.vallera.operday.gui.datastructs.KeyValue;

public class CheckPayment implements Serializable {
	
	public String name;
	public Collection<KeyValue> description;
	public String sum;
	public String currency;

}
