/*
 * Holds one report menu entry's label, module url, class name, report index and icon.
 */
package ru.vallera.operday.gui.flexendpoints.reports;

public class PluginInfo {

	public String label;
	public String url;
	public String className;
	public int selectedReport;
	public String icon;

}
