/*
 * Serves the reports screen a fixed catalogue of four named report groups, each holding entries
 * that point the client at a module file and class. getReportPlugins builds the catalogue once per
 * bean instance through createGroupCollection, which calls the four group builders in display
 * order. Each builder fills a PluginInfoGroup through createPluginInfo. Later calls on the same
 * instance return the cached collection, so any change a caller makes to it persists for that
 * instance.
 */
package ru.vallera.operday.gui.flexendpoints.reports;

import java.util.ArrayList;
import java.util.Collection;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless(name = "SET/OperdayReportsManager")
public class ReportsManager implements ReportsManagerLocal, ReportsManagerRemote {

	/**
	 * Needed because both business interfaces extend Serializable.
	 */
	private static final long serialVersionUID = 1L;
	
	private static final Logger log = LoggerFactory.getLogger(ReportsManager.class);

	@PersistenceContext(unitName = "SETv6-Operday")
	private EntityManager em;

	/**
	 * Built lazily on first request; each bean instance holds its own copy.
	 */
	private Collection<PluginInfoGroup> pluginGroups;

	@Override
	public Collection<PluginInfoGroup> getReportPlugins(String sessionId) {
		
		// sessionId is not read; the null check makes the first call build the catalogue and every
		// later call on this instance return that same object.
		if (pluginGroups == null)
			pluginGroups = createGroupCollection();
		
		return pluginGroups;
	}

	private Collection<PluginInfoGroup> createGroupCollection() {
		// Capacity four matches the four groups added below, and their insertion order is the
		// order the client receives.
		Collection<PluginInfoGroup> pluginGroups = new ArrayList<PluginInfoGroup>(4);

		pluginGroups.add(createMotivationGroup());
		pluginGroups.add(createGoodsGroup());
		pluginGroups.add(createCashGroup());
		pluginGroups.add(createShopGroup());

		return pluginGroups;
	}

	private PluginInfoGroup createMotivationGroup(){
		PluginInfoGroup group = new PluginInfoGroup();
		group.name = "Мотивация персонала";

		// Both entries load the same module and class; selectedReport 0 or 1 tells the module
		// which of its reports to open.
		PluginInfo efficiency = createPluginInfo("Производительность кассиров", 
				"components/reports/hr/OperatorsMotivation.swf", 
				"components.reports.hr::OperatorsMotivation", 0);

		PluginInfo activeTime = createPluginInfo("Время активности кассиров", 
				"components/reports/hr/OperatorsMotivation.swf", 
				"components.reports.hr::OperatorsMotivation", 1);

		group.plugins.add(efficiency);
		group.plugins.add(activeTime);

		return group;
	}

	private PluginInfoGroup createGoodsGroup(){
		PluginInfoGroup group = new PluginInfoGroup();
		group.name = "Выкладка товаров";

		// Three entries share one module and pick reports 0, 1 and 2 in turn.
		PluginInfo maximum = createPluginInfo("Максимальная реализация", 
				"components/reports/sales/GoodsSales.swf", 
				"components.reports.sales::GoodsSales", 0);

		PluginInfo minimum = createPluginInfo("Минимальная реализация", 
				"components/reports/sales/GoodsSales.swf", 
				"components.reports.sales::GoodsSales", 1);

		PluginInfo unsold = createPluginInfo("Нереализованные товары", 
				"components/reports/sales/GoodsSales.swf", 
				"components.reports.sales::GoodsSales", 2);

		group.plugins.add(maximum);
		group.plugins.add(minimum);
		group.plugins.add(unsold);

		return group;
	}

	private PluginInfoGroup createCashGroup(){
		PluginInfoGroup group = new PluginInfoGroup();
		group.name = "Оптимизация работы касс";

		PluginInfo sales = createPluginInfo("Отчет о продажах", 
				"components/reports/cashmachines/CashmachinesOptimization.swf", 
				"components.reports.cashmachines::CashmachinesOptimization", 0);

		PluginInfo load = createPluginInfo("Загруженность касс", 
				"components/reports/cashmachines/CashmachinesOptimization.swf", 
				"components.reports.cashmachines::CashmachinesOptimization", 1);

		group.plugins.add(sales);
		group.plugins.add(load);

		return group;
	}

	private PluginInfoGroup createShopGroup(){
		PluginInfoGroup group = new PluginInfoGroup();
		group.name = "Работа магазина";

		// Each entry here has its own module, so all three use selectedReport 0.
		PluginInfo purchases = createPluginInfo("Суммы покупок", 
				"components/reports/shopOperation/SumsByCustomers.swf", 
				"components.reports.shopOperation::SumsByCustomers", 0);

		PluginInfo problems = createPluginInfo("Проблемные товары", 
				"components/reports/problemGoods/ProblemGoods.swf", 
				"components.reports.problemGoods::ProblemGoods", 0);

		PluginInfo customers = createPluginInfo("Количество покупателей", 
				"components/reports/shopOperation/CustomersByDaysOfWeek.swf", 
				"components.reports.shopOperation::CustomersByDaysOfWeek", 0);

		group.plugins.add(purchases);
		group.plugins.add(problems);
		group.plugins.add(customers);

		return group;
	}

	/**
	 * Copies the four arguments into a new PluginInfo; icon is not set and stays null.
	 */
	private PluginInfo createPluginInfo(String label, String url, String className, int selectedReport){

		PluginInfo info = new PluginInfo();
		info.className = className;
		info.label = label;
		info.selectedReport = selectedReport;
		info.url = url;

		return info;
	}
	
}
