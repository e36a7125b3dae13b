/*
 * Names a group of report entries; its list starts empty with room for five.
 */
package ru.vallera.operday.gui.flexendpoints.reports;

import java.util.ArrayList;
import java.util.Collection;

public class PluginInfoGroup {

	public String name;
	public Collection<PluginInfo> plugins = new ArrayList<PluginInfo>(5); 	

}
