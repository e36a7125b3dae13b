package ru.vallera.operday.gui.datastructs.check;

import java.io.Serializable;
import java.util.Collection;

import ru.vallera.operday.gui.datastructs.KeyValue;

/**
 * Payment transaction of a receipt; status defaults to true, that is, success.
 */
public class CheckPaymentTransaction implements Serializable {
	
	private static final long serialVersionUID = 1L;

	/**
	 *  Результат операции. (Положительный – успешно, отрицательный – неуспешно)
	 */
	public boolean status = true;
	public Collection<KeyValue> description;

}
