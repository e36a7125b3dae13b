/*
 * Declares the local EJB operations for searching checks and transactions with SearchArgumentVO
 * filters, reloading a single check, and listing report plugin groups with or without a locale.
 */
package ru.vallera.operday.gui.flexendpoints.check;

import java.util.Collection;

import javax.ejb.Local;

import ru.vallera.operday.check.ODPaymentEntity;
import ru.vallera.operday.exporter.vo.SearchArgumentVO;
import ru.vallera.operday.gui.datastructs.check.Check;
import ru.vallera.operday.gui.datastructs.check.SearchResultVO;
import ru.vallera.operday.gui.flexendpoints.reports.PluginInfoGroup;

@Local
public interface CheckManagerLocal {

	public Collection<Check> findChecks(String sessionId,
			SearchArgumentVO[] filters);

	/**
	 * Unlike the overload above, the results are capped by maxResults and wrapped in a
	 * SearchResultVO.
	 */
	public SearchResultVO<Check> findChecks(String sessionId, 
			SearchArgumentVO[] filters, int maxResults);
	
	public SearchResultVO<Check> findTransactions(String sessionId, 
			SearchArgumentVO[] filters, int maxResults);

	public Check findCheck(String sessionId,
			Check check);

	public Collection<PluginInfoGroup> getReportPlugins(String sessionId);

	public Collection<PluginInfoGroup> getReportPlugins(String sessionId, String locale);

	/**
	 * Takes no session id and resolves a payment's display name for the given locale.
	 */
	public String getPaymentNameFromPlugin(ODPaymentEntity payment, 
			String locale);

}
