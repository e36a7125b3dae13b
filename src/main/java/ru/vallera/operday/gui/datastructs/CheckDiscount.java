package ru.vallera.operday.gui.datastructs;

import java.io.Serializable;

/**
 * Скидка/наценка в чеке с/без признака применения.<br>
 * Для mfc/mac
 * 
 *
 */
public class CheckDiscount implements Serializable {

	/**
	 * Название скидки/наценки
	 */
	public String name;

	/**
	 * Режим скидки/наценки
	 */
	public String mode;

	/**
	 * Значение скидки/наценки
	 */
	public String value;

}
