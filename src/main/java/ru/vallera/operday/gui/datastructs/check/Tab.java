package ru.vallera.operday.gui.datastructs.check;

import java.util.Collection;

import ru.vallera.operday.gui.datastructs.KeyValue;

/**
 * Named tab of key-value rows shown for a shift.
 */
public class Tab {
	
	public String key;
	public String description;
	public Collection<KeyValue> data;

}
