/*
 * Local view of the report catalogue; extending Serializable makes implementing beans serializable
 * too.
 */
package ru.vallera.operday.gui.flexendpoints.reports;

import java.io.Serializable;
import java.util.Collection;

import javax.ejb.Local;

@Local
public interface ReportsManagerLocal extends Serializable {
	
	public Collection<PluginInfoGroup> getReportPlugins(String sessionId);

}
