package ru.vallera.operday.gui.datastructs;

import java.io.Serializable;

/**
 * Пара "название - значение" для отображения.<br>
 * Для mfc/mac
 */
public class KeyValue implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Public fields with no accessors; both start null.
	 */
	public String key;

	public String value;

}
