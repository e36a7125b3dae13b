package ru.vallera.operday.gui.datastructs.check;

import java.util.Collection;

import ru.vallera.operday.gui.datastructs.KeyValue;

/**
 * Not Serializable, unlike the other receipt parts; status defaults to true, that is, success.
 */
public class CheckPaymentTransaction {
	
	/**
	 *  Результат операции. (Положительный – успешно, отрицательный – неуспешно)
	 */
	public boolean status = true;
	public Collection<KeyValue> description;

}
