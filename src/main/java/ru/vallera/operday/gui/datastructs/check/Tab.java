/*
 * A tab of key-value rows, named by key and description. Shift keeps a collection of these.
 */
package ru.vallera.operday.gui.datastructs.check;

import java.io.Serializable;
import java.util.Collection;

import ru.vallera.operday.gui.datastructs.KeyValue;

public class Tab implements Serializable {
	
	private static final long serialVersionUID = 1L;

	public String key;
	public String description;
	public Collection<KeyValue> data;

}
