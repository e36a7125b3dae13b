package ru.vallera.operday.gui.datastructs;

import java.io.Serializable;

/**
 * Пара "название - значение" с валютой значения (null, если значение не денежное).
 */
public class KeyValueCurrency implements Serializable {

	private static final long serialVersionUID = 1L;

	public String key;

	public String value;

	public String currency;

	/**
	 * Stores the arguments as given; none is checked or trimmed.
	 */
	public KeyValueCurrency(String key, String value, String currency) {
		this.key = key;
		this.value = value;
		this.currency = currency;
	}

}
