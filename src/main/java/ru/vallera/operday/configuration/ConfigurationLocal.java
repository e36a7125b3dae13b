package ru.vallera.operday.configuration;

import javax.ejb.Local;

@Local
public interface ConfigurationLocal {

	/**
	 * The Configuration bean registers under this name.
	 */
	public final static String JNDI_NAME = "SET/OperDayConfiguration";

	/** 
	 * Возвращает значение параметра из конфиг. файла
	 * @param name - наименование параметра
	 */
	public String getPropertyByName(String name);
	
	/**
	 * Устанавливает значение для параметра с именем name. Если требуемый параметр существует, то устанавливается его значение.
	 * Если требуемого эл-та нет, то он добавляется в корневой эл-т конфиг. файла.
	 * @param name - имя свойства
	 * @param value - значение свойства
	 */
	public void setProperty(String name, String value);
}
