/*
 * Builds the operating-day views for a GUI and runs a few actions on them: closing the day,
 * marking a shift for repair and sending a message to a cashier. The views are the cash desks of a
 * day with their shifts and amounts, a summary of receipts, Z-reports, cash-in/out and taxes for a
 * day or a single shift, and the list of problematic shifts. Data comes from JPA named queries on
 * shift, receipt, Z-report, validation and cash-status entities, from the cash desk and
 * web-service caches, and from the cash and topology managers. getShiftsInfo is the shared
 * summarizer: getOperDayInfo returns its result directly, while fillShiftTabs reads its sections
 * back by the same localized section and row names, so writer and readers must use one locale.
 * Besides injected services, the bean keeps the offline period read in init, a lazily fetched cash
 * list, a lazily looked-up topology manager and a static payment-type list; with bean-managed
 * concurrency only that list is guarded by a lock.
 */
package ru.vallera.operday.gui.flexendpoints.cashdesk;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.annotation.PostConstruct;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.DependsOn;
import javax.ejb.EJB;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.operday.check.ODCheckStatus;
import ru.vallera.operday.check.ODDocumentEntity;
import ru.vallera.operday.check.ODPaymentEntity;
import ru.vallera.operday.check.ODPositionEntity;
import ru.vallera.operday.check.ODPurchaseEntity;
import ru.vallera.operday.check.ODReportPaymentTypeEntity;
import ru.vallera.operday.check.ODReportShiftEntity;
import ru.vallera.operday.check.ODSessionEntity;
import ru.vallera.operday.check.ODShiftEntity;
import ru.vallera.operday.configuration.OperDayConfigurationManagerLocal;
import ru.vallera.operday.entity.CashStatusEntity;
import ru.vallera.operday.entity.CashStatusEntityPK;
import ru.vallera.operday.entity.OperDayEntity;
import ru.vallera.operday.entity.ShiftValidationStatusEntity;
import ru.vallera.operday.gui.cache.CacheValue;
import ru.vallera.operday.gui.cache.CashDeskCache;
import ru.vallera.operday.gui.cache.WebServiceCacheLocal;
import ru.vallera.operday.gui.datastructs.InfoSection;
import ru.vallera.operday.gui.datastructs.KeyValue;
import ru.vallera.operday.gui.datastructs.KeyValueCurrency;
import ru.vallera.operday.gui.datastructs.OperDayInfo;
import ru.vallera.operday.gui.datastructs.cashdesk.CashDesk;
import ru.vallera.operday.gui.datastructs.check.Tab;
import ru.vallera.operday.gui.datastructs.operday.OperDay;
import ru.vallera.operday.gui.datastructs.operday.Shift;
import ru.vallera.operday.process.OperDayServiceLocal;
import ru.vallera.operday.resources.ResourceBundleWorker;
import ru.vallera.operday.transport.sending.MessengerMessageSenderLocal;
import ru.vallera.operday.util.Checker;
import ru.vallera.operday.util.FormatHelper;
import ru.vallera.operday.util.OperdayUtil;
import ru.vallera.operday.util.ShiftUtils;
import ru.vallera.setretailx.cash.CashManagerException;
import ru.vallera.setretailx.cash.CashManagerLocal;
import ru.vallera.setretailx.cash.CashVO;
import ru.vallera.setretailx.cash.templates.PaymentTypeIdVO;
import ru.vallera.setretailx.paymenttype.register.xml.datatypes.LocaleInfo;
import ru.vallera.setretailx.paymenttype.register.xml.datatypes.PaymentTypePlugin;
import ru.vallera.setretailx.register.RegisterManagerLocal;
import ru.vallera.setretailx.topology.ITopologyManagerLocal;
import ru.vallera.setretailx.topology.ShopVO;
import ru.vallera.util.FormatUtil;
import ru.vallera.util.LocaleFactory;

/**
 * Класс, предоставляющий клиенту методы для сбора информации по
 * операционному дню
 */
@Startup
@Singleton(name = "SET/CashDeskManager")
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
@DependsOn("SET/OperDayConfigurationManager")
public class CashDeskManager implements CashDeskManagerLocal {

	private static final Logger log = LoggerFactory.getLogger(CashDeskManager.class);

	/**
	 * Resource-bundle keys for the three problem descriptions set in getProblematicShifts; they
	 * are resolved with the server locale, and the offline message is passed through MessageFormat
	 * with maxCashOfflinePeriodValue as its argument.
	 */
	private static final String CASH_NEEDS_REPAIR_MESSAGE = "the.cash.was.sent.to.get.repaired";
	private static final String Z_REPORT_IS_INCORRECT_MESSAGE = "sales.volumes.according.to.the.receipts.and.to.the.shift.report.are.not.the.same";
	private static final String CASH_IS_OFFLINE_FOR_TOO_LONG = "the.cash.a.shift.have.been.opened.on.is.offline.for.too.long";

	/**
	 * Configuration property read once in init; its value is a whole number of minutes.
	 */
	private static final String MAX_CASH_OFFLINE_PERIOD_PROPERTY_NAME = "max.cash.offline.period.in.minutes";
	private static final int MAX_CASH_OFFLINE_PERIOD_DEFAULT_VALUE = 3; // min.

	/**
	 * Minutes a cash may go without a ping before it counts as offline, used by getCashStatus,
	 * loadProblemShifts and the offline description. init replaces it from configuration;
	 * unparsable or below-1 values leave or reset it to 3. For 3, the cutoff is 3 * 60 * 1000 =
	 * 180000 ms.
	 */
	private int maxCashOfflinePeriodValue = MAX_CASH_OFFLINE_PERIOD_DEFAULT_VALUE;

	@EJB
	private OperDayConfigurationManagerLocal config;

	@PersistenceContext(unitName = "SETv6-Operday")
	private EntityManager em;

	@EJB
	private OperDayServiceLocal odService;

	@EJB
	private CashDeskCache cashDeskCache;

	@EJB
	private WebServiceCacheLocal webServiceCache;

	@EJB
	private MessengerMessageSenderLocal messageSender;

	@EJB
	private RegisterManagerLocal registry;

	/**
	 * Cash list from the web-service cache, fetched on first use by
	 * completeCashDesksFromCashModule and then reused; if the fetch gives null it is tried again
	 * on the next call. addOfflineCashDesks fetches its own list each time and does not store it
	 * here.
	 */
	private List<CashVO> cashes;

	/**
	 * Filled by getTopologyManager through a JNDI lookup; it stays null after a failed lookup, so
	 * the lookup is retried on the next call.
	 */
	private ITopologyManagerLocal topologyManager;

	@EJB
	private CashManagerLocal cashManager;

	// local helper class
	class PaymentTypesInfo {
		// sums by payment type name
		Long sum = 0L;

		/**
		 * Returns the live map, not a copy, so removeNotTemplatesPayments edits these sums in
		 * place.
		 */
		public HashMap<String, Long> getSumsByName() {
			return sumsByName;
		}

		/**
		 * Absent names read as 0, so subtracting an unknown type from a known one leaves the known
		 * value.
		 */
		public Long getValByName(String name) {
			if (sumsByName.containsKey(name)) {
				return sumsByName.get(name);
			}
			return 0L;
		}

		public void setSumsByName(HashMap<String, Long> sumsByName) {
			this.sumsByName = sumsByName;
		}

		/**
		 * Payment name to sum. Keys are the localized names built in getShiftsInfo, so two plugins
		 * with the same localized name share one entry, and a payment class with no mapped name
		 * lands under a null key.
		 */
		HashMap<String, Long> sumsByName = new HashMap<String, Long>();

		/**
		 * Adds to an existing entry, treating null on either side as 0; a new name stores the
		 * value as given. Example: addSumCash("A", 0L) then addSumCash("A", 500L) leaves A = 500.
		 */
		public void addSumCash(String name, Long value) {
			if (sumsByName.containsKey(name)) {
				Long val = sumsByName.get(name);
				if (val == null)
					val = 0L;
				if (value == null)
					value = 0L;
				val = val + value;
				sumsByName.put(name, val);
			} else {
				sumsByName.put(name, value);
			}
		}


		/**
		 * Recomputes the total from the map on every call, overwriting the sum field, so it always
		 * reflects pruning done after the sums were added.
		 */
		public Long getSum() {
			sum = 0L;
			for ( Map.Entry<String,Long> ent: sumsByName.entrySet()){
				sum+=ent.getValue();
			}
			return sum;
		}

		/**
		 * One row per payment type in HashMap order, so the row order is not defined; the values
		 * are formatted by FormatHelper.formatCurrency.
		 */
		public void fillInfo(InfoSection sec, String currency) {
			for (Map.Entry<String,Long> ent: sumsByName.entrySet()){
				sec.addValueToKey(ent.getKey(), FormatHelper.formatCurrency(ent.getValue()), currency);
			}
		}
		/**
		 * Writes, for each name of info1, info1 minus info2; names present only in info2 get no
		 * row. It reads only its parameters, not this object's map. Example: sales A = 1000,
		 * returns A = 200 gives a row A = 800.
		 */
		public void fillInfo(InfoSection sec, String currency, PaymentTypesInfo info1, PaymentTypesInfo info2) {
			for (Map.Entry<String,Long> ent: info1.getSumsByName().entrySet()){
				sec.addValueToKey(ent.getKey(), FormatHelper.formatCurrency(info1.getValByName(ent.getKey())-info2.getValByName(ent.getKey())), currency);
			}
		}
	}

	/**
	 * Resource keys for the section titles of OperDayInfo. getShiftsInfo writes sections under the
	 * localized titles and the fillTab methods find them again by localizing the same keys, so
	 * renaming a key or changing a locale on one side breaks the lookup.
	 */
	enum InfoSectionName {
		TurnDay("day.long.turnover"), CheckCount("total.amount.of.receipts"),
		SumDay("bottom.line.of.the.day"), SumRegisteredDay("day.long.sales.volume.decomposition.by.payment.types"),
		sumByType("day.long.turnover.decomposition.by.payment.types"), sumReturnByType("day.long.sale.returns.decomposition.by.payment.types"),
		sumTax("taxes.volume.decomposition.by.rates");

		final String description;

		/**
		 * Row keys inside the CheckCount section: sales, returns and cancelled receipt counts.
		 */
		enum CheckCountChild {
			Purchase("sales.message.4"), Return("merchandise.return.message.4"), Cancel("cancelled.message");

			final String description;

			private CheckCountChild(String name) {
				description = name;
			}
		}

		/**
		 * Row keys inside the SumDay section comparing database sums with fiscal-registry sums,
		 * plus the cancelled volume.
		 */
		enum SumDayChild {
			PurchaseBase("sales.volume.according.to.the.db"), PurchaseFP(
					"sales.volume.according.to.the.fiscal.registry"),
			ReturnFP("volume.of.merchandise.returns.according.to.the.fiscal.registry"), ReturnBase(
					"volume.of.merchandise.returns.according.to.the.db"), CancelBase("volume.of.cancelled.receipts");

			final String description;

			private SumDayChild(String name) {
				description = name;
			}
		}

		/**
		 * Row keys for cash-in and cash-out; they are written into the SumDay section, not into a
		 * section of their own, and fillTabShiftData reads them from there.
		 */
		enum SumCashInOutChild {
			SumCashIn("volume.shift.cash.in"), SumCashOut("volume.shift.cash.out");

			final String description;

			private SumCashInOutChild(String name) {
				description = name;
			}
		}

		private InfoSectionName(String name) {
			description = name;
		}
	}

	/**
	 * Возвращает информацию о всех кассах
	 */
	@Override
	public OperDay findCashDesks(String sessionId, Date odDate) {

		// Variant without a locale: it uses the server locale from the registry and delegates to
		// the three-argument method.
		String locale = this.registry.getServerLocale();

		return findCashDesks(sessionId, odDate, locale);
	}

	@Override
	public OperDay findCashDesks(String sessionId, Date odDate, String locale) {

		// Filled in one of two ways below, depending on whether a day record exists for odDate.
		OperDay result = new OperDay();

		long stopWatch = System.currentTimeMillis();
		log.debug(String.format(
				"entering findCashDesks(String, Date, String). The arguments are: odDate [%s], locale [%s]",
				(odDate == null) ? "(NULL)" : String.format("%tD", odDate), locale));

		// The day entity decides the branch: without it only the cash module's cash list is shown.
		OperDayEntity od = this.odService.getODByDate(odDate);

		// No day record: the desks come from the cash module with no shifts, the status is CLOSED
		// and the total is a formatted 0; the date is derived from odDate through
		// OperdayUtil.getStartDate.
		if (od == null) {
			log.warn(String.format("The OperDayEntity was not found for this day [%s]!",
					(odDate == null) ? "(NULL)" : String.format("%tD", odDate)));
			completeCashDesksFromCashModule(result); // COMPLETE the list of cashes
													// with the cashes taken
													// from WSClient.
			result.date = OperdayUtil.getStartDate(odDate);
			result.status = OperDay.OperDayStatus.CLOSED;
			result.totalSum = FormatHelper.formatCurrency(0L);
		} else {
			log.debug("the operday was found in the DB..");
			// Locale names LocaleFactory cannot resolve fall back to the JVM default locale; the
			// same fallback is repeated in the other public entry points.
			Locale resolvedLocale = LocaleFactory.getLocale(locale);
			if (resolvedLocale == null) {
				resolvedLocale = Locale.getDefault();
			}
			// Passing true makes each desk carry its shifts; the shifts themselves are translated
			// without tabs, so this path does not run a summary per shift.
			result.cashDesks = translateOperDayToCashDecks(od, true, resolvedLocale);
			// The day total is summed from the shift amounts just built; desks added from the cash
			// module have no shifts and add nothing.
			long totalAmountPerShift = sumTotalAmountPerShift(result);
			result.totalSum = FormatHelper.formatCurrency(totalAmountPerShift);
			result.date = od.getDate();
			// Status is read from the entity, while the close check uses the caller's odDate.
			fillOperdayStatus(od, result, odDate);
		}

		log.debug(String.format(
				"leaving findCashDesks(String, Date, String). The result is: operday [date: %s, status: %s, total-sum: %s]; It took %.2f [sec.] to process the request",
				(result == null) ? "(NULL)" : (result.date == null) ? "(null)" : String.format("%tD", result.date),
				(result == null) ? "(NULL)" : result.status, (result == null) ? "(NULL)" : result.totalSum,
				(System.currentTimeMillis() - stopWatch) / 1000.0));

		return result;
	}

	// add grouping of nds
	private void addNdsByRate(Map<Double, Long> tax, ODPurchaseEntity check, Long sign) {
		// Groups VAT by the product's rate, adding each position's VAT times sign (1 for sales, -1
		// for returns). Positions without a product are skipped. Example: a sale position with VAT
		// 18 and a return position with VAT 18 at the same rate leave that rate at 0.
		for (ODPositionEntity pos : check.getPositions()) {
			if (pos.getProduct() == null)
				continue;
			if (tax.containsKey(pos.getProduct().getNds())) {
				Long value = tax.get(pos.getProduct().getNds());
				value += (pos.getNdsSum() * sign);
				tax.put(pos.getProduct().getNds(), value);
			} else {
				Long value = (pos.getNdsSum() * sign);
				tax.put(pos.getProduct().getNds(), value);
			}
		}

	}

	/**
	 * Payment plugins shared by every instance through a static field. It is filled once under a
	 * lock on the first non-empty getShiftsInfo call and not refreshed afterwards.
	 */
	private static final List<PaymentTypePlugin> paymentsTypes = new ArrayList<PaymentTypePlugin>();



	/**
	 * Собирает сводную информацию по набору смен.
	 */
	private OperDayInfo getShiftsInfo(Collection<ODShiftEntity> shifts, Locale locale) {
		// Built in four passes: counts and VAT from registered receipts, per-type sums from
		// Z-reports, per-type sums and cash-in/out from open shifts' receipts and queries, then
		// fiscal and cash totals from Z-reports. For null or empty input the empty result is
		// returned with no sections, so fillTab lookups on it find nothing.
		OperDayInfo result = new OperDayInfo();

		long stopWatch = System.currentTimeMillis();
		log.debug(String.format(
				"entering getShiftsInfo(Collection<ODShiftEntity>). The arguments are: shifts [size: %s]",
				(shifts == null) ? "(NULL)" : shifts.size()));

		// validation of the argument
		if ((shifts == null) || (shifts.size() == 0)) {
			log.warn("The argument is EMPTY! So, an empty result will be returned!");
		} else {
			// The cache is filled lazily, once, on the first non-empty call. The emptiness check
			// sits inside the lock, so only one first call appends.
			synchronized (paymentsTypes) {
				if (paymentsTypes.isEmpty()) {
					// getting and caching names of payments
					paymentsTypes.addAll(webServiceCache.getPaymentTypes());
				}
			}
			// Rate to signed VAT sum, filled by addNdsByRate and shown as the tax section.
			HashMap<Double, Long> tax = new HashMap<Double, Long>();


			// search localized payment names
			HashMap<String, String> paymentsNames = new HashMap<String, String>();
			// Each plugin's name defaults to its first locale name and is replaced by the one
			// whose language equals locale.toString(). That is an exact match, so a locale built
			// with a country, such as en_US, does not match a name tagged only "en".
			for (PaymentTypePlugin plug : paymentsTypes) {
				
				String paymentName = plug.getLocaleNames().get(0).getInfo(); //TODO: getDefaultLocale or first?
				for (LocaleInfo li : plug.getLocaleNames()) {
					// Null locale entries, null languages and a null locale are skipped rather
					// than compared.
					if (li != null && li.getLanguage() != null && locale != null && li.getLanguage().equals(locale.toString())) {
						paymentName = li.getInfo();
						break;						
					}
				}
				// change paymentClass aka ru.vallera.pos.payments.xxxPayment ->
				// ru.vallera.operday.check.ODxxxPayment
				paymentsNames.put(
						plug.getClassName().replace("ru.vallera.pos.payments.", "ru.vallera.operday.check.OD"),
						paymentName);
			}

			// The payment types of these shifts' cash templates, for the pruning calls below.
			List<String> cashTemplatePayments = getPaymentPluginsFromCashTemplate(shifts, paymentsNames);
			// All real payment names. (Добавляем в список заранее все возможные
			// типы.)
			PaymentTypesInfo registered = new PaymentTypesInfo();

			// Every known payment name starts at 0 so types with no sales still get a row; the
			// pruning step later drops zero entries whose type is not in any of the shifts' cash
			// templates.
			for (String name : paymentsNames.values()) {
				registered.addSumCash(name, 0L);
			}

			// Returns get the same zero seeding as sales so both maps can be pruned by the same
			// rule.
			PaymentTypesInfo returned = new PaymentTypesInfo();
			for (String name : paymentsNames.values()) {
				returned.addSumCash(name, 0L);
			}


			Long canceledSum = 0L;
			// Taken from the first payment of each receipt that has payments, so the last such
			// receipt wins; it stays empty when no receipt has payments.
			String currency = "";

			// get documents for shift on status
			List<ODPurchaseEntity> purchases = getReceiptsOfShiftAndStatus(shifts, ODCheckStatus.Registered);

			log.debug(String.format("[%s] purchases were registered during these shifts", purchases.size()));

			// Counts cover every registered receipt of the shifts, open or closed, while per-type
			// money for closed shifts comes only from their Z-reports.
			int purchasesCount = 0;
			int returnsCount = 0;

			// calculation of documents for each shift
			for (ODPurchaseEntity purchase : purchases) {
				// getOperationType true means a sale, false a return, matching the same test in
				// getBaseSumPerShift.
				if (purchase != null) {
					if (purchase.getOperationType()) { // purchase
						purchasesCount++;
						
						// A receipt without payments is still counted but adds no VAT and does not
						// set the currency.
						if(purchase.getPayments().size()>0){
							ODPaymentEntity payment = purchase.getPayments().iterator().next();
							currency = payment.getCurrency();
							addNdsByRate(tax,purchase, 1L);
						}
					} else { // return
						returnsCount++;
						if(purchase.getPayments().size()>0){
							ODPaymentEntity payment = purchase.getPayments().iterator().next();
							currency = payment.getCurrency();
							addNdsByRate(tax,purchase, -1L);
						}
						
						
					}

				}
			}

			// At most one Z-report per shift, the first the query returns; shifts without a
			// Z-report add nothing here.
			List<ODReportShiftEntity> zReports = new ArrayList<ODReportShiftEntity>(
					this.getZreportsByShifts(shifts).values());

			// Per-type money for shifts with a Z-report comes from its payment-type rows, not from
			// the receipts' payments.
			for (ODReportShiftEntity zReport : zReports) {
				for (ODReportPaymentTypeEntity pt : zReport.getPaymentsTypes()) {
					// Z-report rows marked 'P' add to sales; every other operation type adds to
					// returns. The payment type is mapped through the same
					// "ru.vallera.operday.check.OD" prefix used for paymentsNames.
					if (pt.getOperationType() == 'P') {

						registered.addSumCash(paymentsNames.get("ru.vallera.operday.check.OD" + pt.getPaymentType()),
								pt.getPSumm());

					} else {
						returned.addSumCash(paymentsNames.get("ru.vallera.operday.check.OD" + pt.getPaymentType()),
								pt.getPSumm());
					}
				}

			}

			// Fed twice: by the introduction and withdrawal queries for open shifts and by the
			// totals of every Z-report found.
			Long sumCashIn = 0L;
			Long sumCashOut = 0L;

			// add all receipt types from not closed shifts
			// добавляем чеки из не закрытых смен, если таковые имеются
			List<ODShiftEntity> unClosedShifts = new ArrayList<>();
			// State 0 is an open shift, the same value getShiftStatus maps to OPEN.
			for (ODShiftEntity sh : shifts) {
				if (sh.getState() == 0) {
					unClosedShifts.add(sh);
				}
			}
			if (unClosedShifts.size() > 0) {

				// The same status filter but limited to open shifts; these receipts were already
				// counted above, so this pass adds only their payment sums per type.
				List<ODPurchaseEntity> newPurchases = getReceiptsOfShiftAndStatus(unClosedShifts,
						ODCheckStatus.Registered);
				log.debug(String.format("[%s] purchases were registered during these UNCLOSED shifts",
						newPurchases.size()));

				for (ODPurchaseEntity purchase : newPurchases) {

					if (purchase != null) {
						if (purchase.getOperationType()) { // purchase
							if (purchase.getPayments().size() > 0) {
								for (ODPaymentEntity paymentEntity : purchase.getPayments()) {
									// The payment entity's runtime class name is the lookup key,
									// matching the plugin class names rewritten to the OD prefix.
									// Example: ru.vallera.pos.payments.XxxPayment becomes
									// ru.vallera.operday.check.ODXxxPayment.
									registered.addSumCash(paymentsNames.get(paymentEntity.getClass().getName()), paymentEntity.getFinalSum());
								}
							}
						} else { // return
							if (purchase.getPayments().size() > 0) {
								for (ODPaymentEntity paymentEntity : purchase.getPayments()) {
									returned.addSumCash(paymentsNames.get(paymentEntity.getClass().getName()), paymentEntity.getFinalSum());
								}
							}

						}

					}
				}

				// Cash-in and cash-out are queried only for open shifts; closed shifts contribute
				// theirs through their Z-report totals below.
				sumCashIn += getSumCashInOut(unClosedShifts, true);
				sumCashOut += getSumCashInOut(unClosedShifts, false);

			}
			// удаляем типы оплаты с нулевой суммой, которых нет в кассовом шаблоне
			registered = removeNotTemplatesPayments(registered, cashTemplatePayments);
			// Pruning runs after all sums are in, so a type outside the templates survives only
			// with a non-zero sum in that map.
			returned = removeNotTemplatesPayments(returned, cashTemplatePayments);

			// Turnover is sales minus returns over the pruned maps. Example: sales 1500 and
			// returns 300 give 1200.
			Long turnSum = registered.getSum()-returned.getSum();

			log.debug(String.format(
					"further investigation showed that [%s] purchases and [%s] returns were made out of total [%s] registered receipts. For the total sale volume of [%s] [cents?]",
					purchasesCount, returnsCount, purchases.size(), turnSum));

			// get cancelled checks
			List<ODPurchaseEntity> cancelList = getReceiptsOfShiftAndStatus(shifts, ODCheckStatus.Cancelled);
			// Cancelled volume is summed from position sums rather than payments, and the count
			// shown is the size of this list.
			for (ODPurchaseEntity check : cancelList) {
				for (ODPositionEntity pos : check.getPositions()) {
					canceledSum += pos.getSum();
				}
			}

			log.debug(String.format("[%s] receipts were cancelled for [%s] [cents?]", cancelList.size(), canceledSum));

			// total amount based on z-reports
			Long sumFp = 0L;
			// Fiscal sales and returns come only from Z-reports, so open shifts without one add 0
			// to them and show only database sums.
			Long sumRetFp = 0L;
			for (ODReportShiftEntity rep : zReports) {
				sumFp += rep.getSumPurchaseFiscal();
				sumRetFp += rep.getSumReturnFiscal();
				sumCashIn += rep.getSumCashIn();
				sumCashOut += rep.getSumCashOut();
			}

			log.debug(String.format(
					"[%s] Z-Reports were extracted from the DB for these shifts totalling for sum-fp [%s] and sum-ret-fp [%s]",
					zReports.size(), sumFp, sumRetFp));



			// filling of structures
			InfoSection turnDay = new InfoSection();
			// Section titles are localized strings and also act as lookup keys for
			// fillTabShiftData, fillTabKeyValues and fillTabTaxesValues.
			turnDay.setName(ResourceBundleWorker.getLocalValue(InfoSectionName.TurnDay.description, locale));
			turnDay.setValue(FormatHelper.formatCurrency(turnSum));
			result.addInfo(turnDay);

			// Row keys are localized too; the readers localize the same CheckCountChild keys to
			// find these values.
			InfoSection checkCountInfo = new InfoSection(
					ResourceBundleWorker.getLocalValue(InfoSectionName.CheckCount.description, locale));
			checkCountInfo.addValueToKey(
					ResourceBundleWorker.getLocalValue(InfoSectionName.CheckCountChild.Purchase.description, locale),
					Integer.toString(purchasesCount));
			checkCountInfo.addValueToKey(
					ResourceBundleWorker.getLocalValue(InfoSectionName.CheckCountChild.Return.description, locale),
					Integer.toString(returnsCount));
			checkCountInfo.addValueToKey(
					ResourceBundleWorker.getLocalValue(InfoSectionName.CheckCountChild.Cancel.description, locale),
					Integer.toString(cancelList.size()));
			result.addInfo(checkCountInfo);

			// SumDay puts database and fiscal-registry volumes side by side, followed by
			// cancelled, cash-in and cash-out rows, all in the last seen currency.
			InfoSection sumDay = new InfoSection(
					ResourceBundleWorker.getLocalValue(InfoSectionName.SumDay.description, locale));
			sumDay.addValueToKey(
					ResourceBundleWorker.getLocalValue(InfoSectionName.SumDayChild.PurchaseBase.description, locale),
					FormatHelper.formatCurrency(registered.getSum()),currency);
			sumDay.addValueToKey(
					ResourceBundleWorker.getLocalValue(InfoSectionName.SumDayChild.PurchaseFP.description, locale),
					FormatHelper.formatCurrency(sumFp), currency);
			sumDay.addValueToKey(
					ResourceBundleWorker.getLocalValue(InfoSectionName.SumDayChild.ReturnBase.description, locale),
					FormatHelper.formatCurrency(returned.getSum()),currency);
			sumDay.addValueToKey(
					ResourceBundleWorker.getLocalValue(InfoSectionName.SumDayChild.ReturnFP.description, locale),
					FormatHelper.formatCurrency(sumRetFp), currency);
			sumDay.addValueToKey(
					ResourceBundleWorker.getLocalValue(InfoSectionName.SumDayChild.CancelBase.description, locale),
					FormatHelper.formatCurrency(canceledSum),currency);
			// Cash-in/out rows go into SumDay under SumCashInOutChild keys, which is where
			// fillTabShiftData reads them.
			sumDay.addValueToKey(
					ResourceBundleWorker.getLocalValue(InfoSectionName.SumCashInOutChild.SumCashIn.description, locale),
					FormatHelper.formatCurrency(sumCashIn),currency);
			sumDay.addValueToKey(
					ResourceBundleWorker.getLocalValue(InfoSectionName.SumCashInOutChild.SumCashOut.description, locale),
					FormatHelper.formatCurrency(sumCashOut),currency);
			result.addInfo(sumDay);

			InfoSection sumByType = new InfoSection(
					ResourceBundleWorker.getLocalValue(InfoSectionName.sumByType.description, locale));
			// Net per type, sales minus returns, for the names left in the sales map; a type left
			// only among returns gets no row here.
			registered.fillInfo(sumByType, currency,registered,returned);
			result.addInfo(sumByType);

			InfoSection sumRegByType = new InfoSection(
					ResourceBundleWorker.getLocalValue(InfoSectionName.SumRegisteredDay.description, locale));
			// Gross sales per type, later read by fillTabTaxesValues as the sales rows of the
			// taxes tab.
			registered.fillInfo(sumRegByType, currency);

			result.addInfo(sumRegByType);

			InfoSection sumReturnByType = new InfoSection(
					ResourceBundleWorker.getLocalValue(InfoSectionName.sumReturnByType.description, locale));
			// Returns per type, read by fillTabTaxesValues as its return rows.
			returned.fillInfo(sumReturnByType, currency);
			result.addInfo(sumReturnByType);

			InfoSection sumTax = new InfoSection(
					ResourceBundleWorker.getLocalValue(InfoSectionName.sumTax.description, locale));
			// Rows are keyed by Double.toString of the rate plus " %", for example 10.0 gives
			// "10.0 %", and carry no currency; HashMap order decides their sequence.
			for (Map.Entry<Double, Long> taxEntry : tax.entrySet())
				sumTax.addValueToKey("" + Double.toString(taxEntry.getKey()) + " %", FormatHelper.formatCurrency(taxEntry.getValue()));

			result.addInfo(sumTax);
		}

		log.debug(String.format(
				"leaving getShiftsInfo(Collection<ODShiftEntity>). The result is OperDayInfo [info-size: %s]; It took %.2f [sec.] to process the request",
				(result == null) ? "(NULL)" : (result.getInfo() == null) ? "(NULL)" : result.getInfo().size(),
				(System.currentTimeMillis() - stopWatch) / 1000.0));

		return result;
	}

	/**
	 * исключает из набора проходивших платежей те платежи с нулевой суммой,
	 * которых нет в кассовом шаблоне
	 */
	private PaymentTypesInfo removeNotTemplatesPayments(PaymentTypesInfo paymentSums, List<String> cashTemplatePayments) {
		// Removes an entry only when both hold: its name is not in the template list and its sum
		// is 0. Example: templates [A], sums {A:0, B:0, C:50} leave {A:0, C:50}. The same object
		// is changed and returned.
		HashMap<String, Long> newPaymentsTypes = paymentSums.getSumsByName();
		Iterator<Map.Entry<String, Long>> iterator = newPaymentsTypes.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, Long> mapElement = iterator.next();
			// The template list may hold null and duplicates, which contains handles without harm.
			if (!cashTemplatePayments.contains(mapElement.getKey()) && mapElement.getValue() == 0 ) {
				iterator.remove();
			}
		}
		paymentSums.setSumsByName(newPaymentsTypes);
		return paymentSums;
	}

	/**
	 * Collects the localized payment names of each shift's cash template, one pass per shift, so
	 * the list can repeat names and can hold null for ids with no mapped plugin.
	 */
	private List<String> getPaymentPluginsFromCashTemplate(
		   Collection<ODShiftEntity> shifts, HashMap<String, String> paymentNames) {

			List<String> templatePaymentTypes = new ArrayList<String>();
			for (ODShiftEntity shift : shifts) {
				Long cashNum = shift.getCashNum();
				Long shopNum = shift.getShopIndex();
				CashVO cash = null;
				try {
					// A failed lookup is logged and treated like a missing cash, so that shift
					// just adds no template types.
					cash = cashManager.getCashParams(shopNum, cashNum);
				} catch (CashManagerException e) {
					log.error("Failed to get cash. Cash number = {} shop number = {}", cashNum, shopNum);
				}
				if (cash == null) {
					continue;
				}
				// Template ids are plugin class names; they go through the same prefix rewrite as
				// the paymentsNames keys so both sides use one key form.
				List<PaymentTypeIdVO>  paymentTypeIds = cash.getTemplate().getPaymentTypeIds();
				for (PaymentTypeIdVO ptVo : paymentTypeIds){
					
					// Adds the localized name, or null when the rewritten id has no plugin name in
					// paymentNames.
					templatePaymentTypes.add(paymentNames.get(ptVo.getPaymentTypeId().replace("ru.vallera.pos.payments.", "ru.vallera.operday.check.OD")));
				}
			}
		return templatePaymentTypes;
	}

	/** Возвращает информацию по оперативному дню */
	@Override
	public OperDayInfo getOperDayInfo(String sessionId, Date odDate) {

		// Variant without a locale: it uses the server locale and delegates.
		String locale = this.registry.getServerLocale();

		return getOperDayInfo(sessionId, odDate, locale);
	}

	@Override
	public OperDayInfo getOperDayInfo(String sessionId, Date odDate, String locale) {

		OperDayInfo result = null;

		long stopWatch = System.currentTimeMillis();
		log.debug(String.format("entering getOperDayInfo(String, Date, String). The arguments are: date [%s], locale [%s]",
				(odDate == null) ? "(NULL)" : String.format("%tD %<tT", odDate), locale));

		Locale resolvedLocale = LocaleFactory.getLocale(locale);
		if (resolvedLocale == null) {
			resolvedLocale = Locale.getDefault();
		}

		// A null date yields an empty list, and getShiftsInfo then returns an info object with no
		// sections.
		List<ODShiftEntity> shifts = getShiftsByDayOfOperDay(odDate);

		log.debug(String.format("DB says that [%s] shifts took place during this OperDay [day: %s]", shifts.size(),
				(odDate == null) ? "(NULL)" : String.format("%tD", odDate)));

		// One summary over all shifts of the day, not per shift.
		result = getShiftsInfo(shifts, resolvedLocale);

		log.debug(String.format(
				"leaving getOperDayInfo(String, Date, String). The result is: OperDayInfo [info-size: %s]; It took %.2f [sec.] to process the request",
				(result == null) ? "(NULL)" : (result.getInfo() == null) ? "(null)" : result.getInfo().size(),
				(System.currentTimeMillis() - stopWatch) / 1000.0));

		return result;
	}

    /**
     * Возвращает список смен ($shifts) данного операционного дня. Смены берутся
     * из БД.
     * 
     * @param day
     *            день операционного дня.
     * @return $shift список смен. Может быть пустым.
     */
	@SuppressWarnings("unchecked")
	private List<ODShiftEntity> getShiftsByDayOfOperDay(Date day) {
		// Empty, never null: a null day skips the query and a null or empty query result adds
		// nothing.
		List<ODShiftEntity> result = new ArrayList<>();

		if (day != null) {
			Query q = this.em.createNamedQuery("get-shifts-by-day-of-operday");
			q.setParameter("day", day);

			List<ODShiftEntity> list = q.getResultList();

			if ((list != null) && (list.size() != 0)) {
				result.addAll(list);
			}
		}

		return result;
	}

	/**
	 * Adds each shift's numeric amount across every desk; shifts with a null amount are skipped.
	 */
	private long sumTotalAmountPerShift(OperDay result) {

		long totalAmountPerShift = 0;

		for (CashDesk cd : result.cashDesks) {
			for (Shift sh : cd.getShifts()) {
				if (sh.getAmountPerShiftL() != null) {
					totalAmountPerShift += sh.getAmountPerShiftL();
				}
			}
		}

		return totalAmountPerShift;
	}

	/**
	 * Used only when no day record exists; the list is fetched once and kept in the cashes field.
	 */
	private void completeCashDesksFromCashModule(OperDay result) {
		if (this.cashes == null) {
			this.cashes = getCashesFromCashModule();
		}

		if (this.cashes != null) {

			// Desks carry only shop and cash numbers here; status, name and shifts stay at
			// CashDesk defaults.
			result.cashDesks = new ArrayList<>(this.cashes.size());

			for (CashVO cashVO : this.cashes) {
				result.cashDesks.add(new CashDesk(cashVO.getShopNumber(), Long.valueOf(cashVO.getNumber())));
			}
		}
	}

	/**
	 * An open day becomes READY_TO_CLOSE when the service allows closing and OPEN otherwise; a
	 * closed day is CLOSED. Any exception while checking falls back to OPEN.
	 */
	private void fillOperdayStatus(OperDayEntity od, OperDay result, Date odDate) {
		try {
			boolean open = od.isOpen();

			if (open) {
				// The check uses the caller's odDate rather than the entity's date.
				boolean possibleToClose = this.odService.isPossibleToCloseOperDay(odDate);

				if (possibleToClose) {
					result.status = OperDay.OperDayStatus.READY_TO_CLOSE;
				} else {
					result.status = OperDay.OperDayStatus.OPEN;
				}
			} else {
				result.status = OperDay.OperDayStatus.CLOSED;
			}
		} catch (Exception e) {
			log.error("Can't set operday status. Default status: " + OperDay.OperDayStatus.OPEN, e);
			result.status = OperDay.OperDayStatus.OPEN;
		}
	}

	/**
	 * Возвращает список проблемных смен. Проблема в том, что смена на
	 * 1)оффлайне
	 * 2)на ремонте
	 * 3)не сошелся z-отчет
	 * 
	 * Для поиска смен запускается запрос в БД
	 */
	@Override
	public Collection<Shift> getProblematicShifts() {

		// The named query selects the shifts; each becomes a Shift attached to a fresh CashDesk
		// holding only that shift, and the list is then sorted.
		List<Shift> result = new LinkedList<>();

		Date now = new Date();

		log.debug("entering getProblematicShifts()...");

		String localeName = this.registry.getServerLocale();

		Locale locale = LocaleFactory.getLocale(localeName);
		if (locale == null) {
			locale = Locale.getDefault();
		}

		// All pings are loaded once into a map keyed by cash and shop, so each shift's desk status
		// is a map lookup rather than a query.
		Map<CashStatusEntityPK, CashStatusEntity> allPings = getCashStatusesForCashes(null);

		// One key object is reused for every lookup; it is never stored in the map, so mutating it
		// between shifts does not affect the map.
		CashStatusEntityPK cashStatusKey = new CashStatusEntityPK();

		// The time cutoff for offline cashes is computed inside loadProblemShifts.
		List<ODShiftEntity> shifts = loadProblemShifts(now);

		for (ODShiftEntity shift : shifts) {
			Shift problemShift = new Shift();
			problemShift.setNumber(shift.getNumShift());
			problemShift.setStatus(getShiftStatus(shift.getState()));
			problemShift.setOpenDate(shift.getShiftOpen());
			problemShift.setCloseDate(shift.getShiftClose());
			problemShift.setRepair(shift.getRepair());
			problemShift.setFiscalNum(shift.getFiscalNum());
			problemShift.setOperDay(shift.getOperDay() == null ? null : shift.getOperDay().getDate());
			// Description priority: a non-valid Z-report (state 3) first, then the repair flag,
			// otherwise the offline text. A shift that is both non-valid and under repair shows
			// the Z-report message.
			if (shift.getState() == 3) {
				problemShift.setDescription(ResourceBundleWorker.getLocalValue(Z_REPORT_IS_INCORRECT_MESSAGE, locale));
			} else if ((shift.getRepair() != null) && (shift.getRepair()))
				problemShift.setDescription(ResourceBundleWorker.getLocalValue(CASH_NEEDS_REPAIR_MESSAGE, locale));
			else {
				problemShift.setDescription(MessageFormat.format(
						ResourceBundleWorker.getLocalValue(CASH_IS_OFFLINE_FOR_TOO_LONG, locale),
						maxCashOfflinePeriodValue));
			}
			CashDesk cashDesk = new CashDesk();
			problemShift.setCashDesk(cashDesk);
			cashDesk.setNumber(shift.getCashNum());
			// A null shop index becomes shop 0 on the desk, and the ping lookup then uses 0 as
			// well.
			cashDesk.setShopNumber((shift.getShopIndex() == null) ? 0 : shift.getShopIndex().intValue());

			cashStatusKey.setCashNum(cashDesk.getNumber());
			cashStatusKey.setShopNum(cashDesk.getShopNumber());

			CashStatusEntity cashStatus = allPings.get(cashStatusKey);

			// Without a ping the desk status stays at the CashDesk default rather than being set
			// to OFFLINE.
			if (cashStatus != null) {
				cashDesk.setStatus(getCashStatus(cashStatus));
			}

			// The desk holds only this one shift even if the same cash has other problem shifts.
			cashDesk.getShifts().add(problemShift);
			result.add(problemShift);
		}

		// The list is ordered by operday date (shifts without one first), then shop number, then
		// cash number, then shift number.
		Collections.sort(result, new Comparator<Shift>() {

			@Override
			public int compare(Shift o1, Shift o2) {

				// Operday dates first: Boolean.compare puts a missing date before a present one,
				// and two missing dates fall through to the next key.
				int result = 0;

				// Example: null against a date gives Boolean.compare(false, true) = -1, so the
				// shift without a date sorts first.
				result = (o1.getOperDay() == null || o2.getOperDay() == null)
						? Boolean.compare(o1.getOperDay() != null, o2.getOperDay() != null)
						: o1.getOperDay().compareTo(o2.getOperDay());

				if (result == 0) {
					// Signum turns the difference into -1, 0 or 1; shop 2 against shop 5 gives -1.
					result = (int) Math.signum(o1.getCashDesk().getShopNumber() - o2.getCashDesk().getShopNumber());

					if (result == 0) {
						result = (int) Math.signum(
								o1.getCashDesk().getNumber().longValue() - o2.getCashDesk().getNumber().longValue());

						if (result == 0) {
							result = (int) Math.signum(o1.getNumber().longValue() - o2.getNumber().longValue());
						}
					}
				}

				return result;

			}

		});

		log.debug("leaving getProblematicShifts(). The result size is: {}", result.size());

		return result;
	}

	/**
	 * Maps the numeric shift state to a status: 0 open, 1 closed, 2 closed with fixed documents, 3
	 * closed non-valid; any other value yields null. translateShiftState uses the same mapping.
	 */
	private Shift.ShiftStatus getShiftStatus(int state) {

		Shift.ShiftStatus result = null;

		switch (state) {
		case 1:
			result = Shift.ShiftStatus.CLOSED;
			break;
		case 2:
			result = Shift.ShiftStatus.CLOSED_FIXDOC;
			break;
		case 0:
			result = Shift.ShiftStatus.OPEN;
			break;
		case 3:
			result = Shift.ShiftStatus.CLOSED_NONVALID;
			break;
		}

		return result;
	}

	/**
	 * Builds three tabs for one shift from a single getShiftsInfo call over that shift alone, then
	 * reads the summary sections back by localized names.
	 */
	private void fillShiftTabs(Shift shift, ODShiftEntity shiftEntity, Locale locale) {

		long stopWatch = System.currentTimeMillis();
		log.debug(String.format(
				"entering fillShiftTabs(Shift, ODShiftEntity, Locale). The arguments are: shift [amount-per-shift: %s, number: %s, status: %s], shiftEntity [%s], locale [%s]",
				(shift == null) ? "(NULL)" : shift.getAmountPerShift(), (shift == null) ? "(NULL)" : shift.getNumber(),
				(shift == null) ? "(NULL)" : shift.getStatus(), shiftEntity, locale));

		// Only the initial capacity; three tabs are added below.
		shift.setTabs(new ArrayList<Tab>(4));

		Tab shiftDataTab = new Tab();

		try {
			// The state text is localized; if that fails, the exception text becomes the
			// description so the rest of the tabs are still built.
			shiftDataTab.description = ResourceBundleWorker.getLocalValue(ShiftUtils.getStateDescription(shiftEntity.getState()), locale);
		} catch (Exception e) {
			shiftDataTab.description = e.toString();
		}

		// Each call runs the full summary queries for this shift, so building tabs for many shifts
		// costs one summary per shift.
		OperDayInfo info = getShiftsInfo(Collections.singletonList(shiftEntity), locale);

		shiftDataTab.key = "title_shift_data";

		fillTabShiftData(shiftDataTab, info, shiftEntity, locale);

		Tab cancelChecksTab = new Tab();

		cancelChecksTab.description = "";
		cancelChecksTab.key = "title_cancel_checks";

		fillTabKeyValues(cancelChecksTab, info, locale);

		Tab taxesAndPaymentsTab = new Tab();

		taxesAndPaymentsTab.description = "";
		taxesAndPaymentsTab.key = "title_taxes_and_payments";

		fillTabTaxesValues(taxesAndPaymentsTab, info, locale);

		// Tab order is shift data, cancelled receipts, then taxes and payments.
		shift.getTabs().add(shiftDataTab);
		shift.getTabs().add(cancelChecksTab);
		shift.getTabs().add(taxesAndPaymentsTab);

		log.debug(String.format(
				"leaving fillShiftTabs(Shift, ODShiftEntity, Locale). It took %.2f [sec.] to process the request",
				(System.currentTimeMillis() - stopWatch) / 1000.0));
	}

	/**
	 * Reads the cancelled count from CheckCount and the cancelled volume from SumDay, using the
	 * locale getShiftsInfo used to write them.
	 */
	private void fillTabKeyValues(Tab tab, OperDayInfo info, Locale locale) {

		KeyValue cancelledCount = new KeyValue();
		cancelledCount.key = ResourceBundleWorker.getLocalValue("amount.of.cancelled.receipts", locale);
		cancelledCount.value = info.getInfoBySectionAndKey(ResourceBundleWorker.getLocalValue(
				InfoSectionName.CheckCount.description, locale), ResourceBundleWorker.getLocalValue(
				InfoSectionName.CheckCountChild.Cancel.description, locale)).value;

		tab.data = new ArrayList<KeyValue>();
		tab.data.add(cancelledCount);

		KeyValue cancelledSum = new KeyValue();
		cancelledSum.key = ResourceBundleWorker.getLocalValue("volume.of.cancelled.receipts", locale);
		cancelledSum.value = info.getInfoBySectionAndKey(
				ResourceBundleWorker.getLocalValue(InfoSectionName.SumDay.description, locale),
				ResourceBundleWorker.getLocalValue(InfoSectionName.SumDayChild.CancelBase.description, locale)).value;

		tab.data.add(cancelledSum);
	}

	/**
	 * Copies three sections into one list: sales per type, returns per type, then taxes by rate,
	 * each key prefixed with a localized label.
	 */
	private void fillTabTaxesValues(Tab tab, OperDayInfo info, Locale locale) {

		tab.data = new ArrayList<KeyValue>();

		InfoSection sales = info.getInfoBySection(ResourceBundleWorker.getLocalValue(
				InfoSectionName.SumRegisteredDay.description, locale));

		for (KeyValueCurrency entry : sales.getKeyValueCurrency()) {
			KeyValue row = new KeyValue();
			// The label and the payment name are joined directly, with no separator added here.
			row.key = ResourceBundleWorker.getLocalValue("sales.volume.message", locale) + entry.key;
			row.value = entry.value;

			tab.data.add(row);
		}

		// статистика по возвратам из бд 
		InfoSection returns = info.getInfoBySection(ResourceBundleWorker.getLocalValue(
				InfoSectionName.sumReturnByType.description, locale));
		for (KeyValueCurrency entry : returns.getKeyValueCurrency()) {
			KeyValue row = new KeyValue();
			row.key = ResourceBundleWorker.getLocalValue("returns.volume.message", locale) + entry.key;
			row.value = entry.value;

			tab.data.add(row);
		}

		InfoSection taxes = info.getInfoBySection(ResourceBundleWorker.getLocalValue(InfoSectionName.sumTax.description,
				locale));

		for (KeyValueCurrency tax : taxes.getKeyValueCurrency()) {
			KeyValue row = new KeyValue();
			row.key = ResourceBundleWorker.getLocalValue("tax.message", locale) + tax.key;
			// Tax rows already hold formatted strings from getShiftsInfo; String.valueOf only
			// carries them over.
			row.value = String.valueOf(tax.value);

			tab.data.add(row);
		}
	}



	
	/**
	 * Rows in fixed order: turnover, sales count and volume by database and by fiscal registry,
	 * return count and database volume, cash-in, cash-out, open and close times, cashier, then
	 * validation text.
	 */
	private void fillTabShiftData(Tab tab, OperDayInfo info, ODShiftEntity shiftEntity, Locale locale) {

		tab.data = new ArrayList<KeyValue>();

		KeyValue turnover = new KeyValue();
		turnover.key = ResourceBundleWorker.getLocalValue("shift.long.turnover", locale);
		turnover.value = info.getInfoBySection(ResourceBundleWorker.getLocalValue(InfoSectionName.TurnDay.description,
				locale)).getValue();
		tab.data.add(turnover);

		KeyValue saleCheckCount = new KeyValue();
		saleCheckCount.key = ResourceBundleWorker.getLocalValue("amount.of.sale.receipts", locale);
		saleCheckCount.value = info.getInfoBySectionAndKey(ResourceBundleWorker.getLocalValue(
				InfoSectionName.CheckCount.description, locale), ResourceBundleWorker.getLocalValue(
				InfoSectionName.CheckCountChild.Purchase.description, locale)).value;
		tab.data.add(saleCheckCount);

		KeyValue saleSum = new KeyValue();
		saleSum.key = ResourceBundleWorker.getLocalValue("sales.volume.according.to.the.db.2", locale);
		saleSum.value = info.getInfoBySectionAndKey(
				ResourceBundleWorker.getLocalValue(InfoSectionName.SumDay.description, locale),
				ResourceBundleWorker.getLocalValue(InfoSectionName.SumDayChild.PurchaseBase.description, locale)).value;
		tab.data.add(saleSum);

		KeyValue fpSum = new KeyValue();
		fpSum.key = ResourceBundleWorker.getLocalValue("sales.volume.according.to.the.fiscal.registry.2", locale);
		fpSum.value = info.getInfoBySectionAndKey(
				ResourceBundleWorker.getLocalValue(InfoSectionName.SumDay.description, locale),
				ResourceBundleWorker.getLocalValue(InfoSectionName.SumDayChild.PurchaseFP.description, locale)).value;
		tab.data.add(fpSum);

		KeyValue returnCheckCount = new KeyValue();
		returnCheckCount.key = ResourceBundleWorker.getLocalValue("amount.of.merchandise.return.receipts", locale);
		returnCheckCount.value = info.getInfoBySectionAndKey(ResourceBundleWorker.getLocalValue(
				InfoSectionName.CheckCount.description, locale), ResourceBundleWorker.getLocalValue(
				InfoSectionName.CheckCountChild.Return.description, locale)).value;
		tab.data.add(returnCheckCount);

		KeyValue returnSum = new KeyValue();
		returnSum.key = ResourceBundleWorker.getLocalValue("volume.of.merchandise.returns.according.to.the.db.2",
				locale);
		returnSum.value = info.getInfoBySectionAndKey(
				ResourceBundleWorker.getLocalValue(InfoSectionName.SumDay.description, locale),
				ResourceBundleWorker.getLocalValue(InfoSectionName.SumDayChild.ReturnBase.description, locale)).value;

		tab.data.add(returnSum);

		KeyValue cashInSum = new KeyValue();
		cashInSum.key = ResourceBundleWorker.getLocalValue("volume.shift.cash.in", locale);
		cashInSum.value = info.getInfoBySectionAndKey(
				ResourceBundleWorker.getLocalValue(InfoSectionName.SumDay.description, locale),
				ResourceBundleWorker.getLocalValue(InfoSectionName.SumCashInOutChild.SumCashIn.description, locale)).value;
		tab.data.add(cashInSum);

		KeyValue cashOutSum = new KeyValue();
		cashOutSum.key = ResourceBundleWorker.getLocalValue("volume.shift.cash.out", locale);
		cashOutSum.value = info.getInfoBySectionAndKey(
				ResourceBundleWorker.getLocalValue(InfoSectionName.SumDay.description, locale),
				ResourceBundleWorker.getLocalValue(InfoSectionName.SumCashInOutChild.SumCashOut.description, locale)).value;
		tab.data.add(cashOutSum);

		KeyValue openDate = new KeyValue();
		openDate.key = ResourceBundleWorker.getLocalValue("date.and.time.shift.was.opened.at", locale);
		// Missing open or close times show as an empty string.
		openDate.value = formatTimeDate(shiftEntity.getShiftOpen());
		tab.data.add(openDate);

		KeyValue closeDate = new KeyValue();
		closeDate.key = ResourceBundleWorker.getLocalValue("date.and.time.shift.was.closed.at", locale);
		closeDate.value = formatTimeDate(shiftEntity.getShiftClose());
		tab.data.add(closeDate);

		String cashierName = "";

		// get cashier
		ODReportShiftEntity zReport = getZreportByShift(shiftEntity);

		// The cashier comes from the shift's Z-report: the user of the shift's start session
		// first, else the Z-report session user; without a Z-report the name stays empty.
		if ((zReport != null) && (zReport.getShift() != null)) {

			ODSessionEntity sessionStart = zReport.getShift().getSessionStart();
			ODSessionEntity session = zReport.getSession();

			// Both the session and its user must be present for a source to be used.
			if ((sessionStart != null) && (sessionStart.getUser() != null)) {
				cashierName = sessionStart.getUser().getLastnameFirstnameMiddleName();
			} else if ((session != null) && (session.getUser() != null)) {
				cashierName = session.getUser().getLastnameFirstnameMiddleName();
			}

		}

		KeyValue cashier = new KeyValue();
		cashier.key = ResourceBundleWorker.getLocalValue("cashier.who.closed.the.shift", locale);
		cashier.value = cashierName;
		tab.data.add(cashier);

		KeyValue validationInfo = new KeyValue();

		// An empty key leaves the row showing only the validation text, which is empty when the
		// shift has no mismatch.
		validationInfo.key = "";
		validationInfo.value = getValidationInfoFromShift(shiftEntity, locale);
		tab.data.add(validationInfo);
	}

	/**
	 * Pattern year.month.day hour.minute.second; SimpleDateFormat keeps mutable state, so a new
	 * instance per call keeps concurrent calls from sharing one.
	 */
	public String formatTimeDate(Date date) {

		if (date == null) {
			return "";
		}

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd HH.mm.ss");
		return formatter.format(date);

	}

	/**
	 * Returns an empty string when the shift is null, has no validation record, or all checks
	 * pass. Otherwise it returns four lines of fiscal and database sums for sales and returns,
	 * then one line per failed check.
	 */
	private String getValidationInfoFromShift(ODShiftEntity shift, Locale locale) {

		StringBuilder result = new StringBuilder();

		log.debug(String.format("entering getValidationInfoFromShift(ODShiftEntity). The arguments are: shift [%s]",
				shift));

		if (shift == null) {
			log.warn("The argument is NULL -> so, an empty string will be returned!");
		} else {
			ShiftValidationStatusEntity status = getShiftValidationStatus(shift);

			if (status == null) {
				log.warn("No validation record was found for the shift -> so, an empty string will be returned!");
			} else {
				// Sums are compared with equals on the record's values, so purchase and return
				// mismatches are judged separately.
				boolean sumError = !status.getCashSumPurchase().equals(status.getFiscalSumPurchase());
				boolean sumReturnError = !status.getCashSumReturn().equals(status.getFiscalSumReturn());
				boolean isInvalidNumeration = status.getInvalidNumeration();

				// Nothing is shown when sales, returns and numbering all agree.
				if ((!sumError) && (!sumReturnError) && (!isInvalidNumeration)) {
					return "";
				}

				result.append(ResourceBundleWorker.getLocalValue("sales.volume.according.to.the.z.report", locale))
						.append(FormatHelper.formatCurrency(status.getFiscalSumPurchase())).append("\n");
				result.append(ResourceBundleWorker.getLocalValue("sales.volume.according.to.the.db.3", locale))
                        .append(FormatHelper.formatCurrency(status.getCashSumPurchase())).append("\n");

				result.append(ResourceBundleWorker.getLocalValue("returns.volume.according.to.the.z.report", locale))
						.append(FormatHelper.formatCurrency(status.getFiscalSumReturn())).append("\n");
                result.append(ResourceBundleWorker.getLocalValue("returns.volume.according.to.the.db", locale))
                        .append(FormatHelper.formatCurrency(status.getCashSumReturn())).append("\n");

                // Each failed check adds its own localized line after the four sum lines.
                if (sumError) {
                    result.append(ResourceBundleWorker.getLocalValue(
                            "sales.volumes.according.to.the.z.report.and.to.the.db.do.not.match", locale)).append("\n");
				}

                if (sumReturnError) {
                    result.append(ResourceBundleWorker.getLocalValue(
                            "returns.volumes.according.to.the.z.report.and.to.the.db.do.not.match", locale)).append("\n");
				}

                if (isInvalidNumeration) {
                    result.append(ResourceBundleWorker.getLocalValue("documents.are.in.wrong.order", locale)).append("\n");

				}

			}
		}

		log.debug(String.format("leaving getValidationInfoFromShift(ODShiftEntity). The result is: [%s]",
				result.toString()));

		return result.toString();
	}

	@SuppressWarnings("unchecked")
	private ShiftValidationStatusEntity getShiftValidationStatus(ODShiftEntity shift) {

		// Null when the shift is null or the query finds nothing; with several records the first
		// row the query returns is used.
		ShiftValidationStatusEntity result = null;

		if (shift != null) {

			Query q = this.em.createNamedQuery("getShiftValidStatusByShift");
			q.setParameter("shift", shift);

			List<ShiftValidationStatusEntity> list = q.getResultList();

			if ((list != null) && (list.size() != 0)) {
				if (list.size() > 1) {
					log.warn(String
							.format("several [%s] shift validation status records were found for this shift [%s] BUT only the last one (by date) will be taken into account!",
									list.size(), shift));
				}

				// The first row as ordered by the named query.
				result = list.get(0);
			}
		}

		return result;
	}



	/**
	 * Amount in this order: the cache value if present, else Z-report purchases minus returns,
	 * else the net of the receipts' payments. Example: a Z-report with purchases 10000 and returns
	 * 1500 gives 8500. A null shift gives 0.
	 */
	private long getSumPerShift(ODShiftEntity shift) {

		long result = 0;

		long stopWatch = System.currentTimeMillis();
		log.debug(String.format("entering getSumPerShift(ODShiftEntity). The arguments are: shift [%s]",
				(shift == null) ? "(NULL)" : shift.toString()));

		if (shift == null) {
			log.warn("The argument is NULL! So, 0L will be returned!");
		} else {
			// A cache entry wins even when its amount is null, which then counts as 0.
			CacheValue value = this.cashDeskCache.getCashValue(shift);

			log.debug(String.format("value from cache: cache-value[amount-per-shift: %s, last-cashier: %s]",
					(value == null) ? "(NULL)" : value.getAmountPerShift(), (value == null) ? "(NULL)" : value
							.getLastCashier()));

			if (value == null) {
				log.debug(String
						.format("sales volume was not found in the cache for shift [%s] so, it is necessary to extract Z-Report from the DB...",
								shift));

				ODReportShiftEntity zReport = getZreportByShift(shift);

				log.debug(String.format("The following Z-Report [%s] was extracted from the DB",
						(zReport == null) ? "(NULL)" : zReport.toString()));

				// если отчета нет в кэше или бд т.е. больше не пытаемся его
				// восстановить, а считаем на месте.
				if (zReport == null) {
					result = getBaseSumPerShift(shift);
					log.warn(String
							.format("No Z-Report was NOT found for this shift [%s]. Neither any relevant info was found in the cache; So, the sales volume was calculated on-the-fly! Result is [%s]",
									shift, result));
				} else {
					// zReport не null
					log.debug(String.format("z-Report [sum-purchase: %s, sum-return: %s] was found in the DB",
							zReport.getSumPurchase(), zReport.getSumReturn()));

					// Null Z-report sums count as 0, so a report with purchases only gives its
					// purchase sum.
					result = (zReport.getSumPurchase() == null) ? 0 : zReport.getSumPurchase().longValue();

					result -= (zReport.getSumReturn() == null) ? 0 : zReport.getSumReturn().longValue();
				}
			} else {
				// The cached amount is used as-is; the database is not consulted.
				result = (value.getAmountPerShift() == null) ? 0 : value.getAmountPerShift().longValue();
			}

		}

		log.debug(String.format(
				"leaving getSumPerShift(ODShiftEntity). The result is: [%s]; It took %.2f [sec.] to process the request",
				result, (System.currentTimeMillis() - stopWatch) / 1000.0));

		return result;
	}

	/**
	 * Maps each shift to its Z-report with one query over all the shifts. Null or empty input
	 * returns an empty map without querying, and rows that are null or have no shift are logged
	 * and skipped.
	 */
	@SuppressWarnings("unchecked")
	private Map<ODShiftEntity, ODReportShiftEntity> getZreportsByShifts(Collection<ODShiftEntity> shifts) {
		Map<ODShiftEntity, ODReportShiftEntity> result = new HashMap<>();

		if ((shifts != null) && (shifts.size() != 0)) {
			Query q = this.em.createNamedQuery("get-zreports-by-shifts");

			q.setParameter("shifts", shifts);

			List<ODReportShiftEntity> list = q.getResultList();

			if ((list != null) && (list.size() != 0)) {
				for (ODReportShiftEntity r : list) {
					// A Z-report without a shift cannot be keyed, so it is left out of the map.
					if ((r == null) || (r.getShift() == null)) {
						log.warn("NOT expected: a wrong Z-Report was extracted from the DB: either NULL, or without shift!");
					} else {
						if (!result.containsKey(r.getShift())) {
							result.put(r.getShift(), r);
						} else {
							// it is NOT expected that a z-report for a
							// certain shift will be met in the DB
							// twice or more times! Only the first one
							// from the query result is kept.
							log.warn(String
									.format("SEVERAL Z-reports were detected in the DB for the same shift [%s] ONLY the last one [by time] will be considered as valid!",
											r.getShift()));
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Reuses the batch query for one shift; null shift or no report gives null.
	 */
	private ODReportShiftEntity getZreportByShift(ODShiftEntity shift) {
		ODReportShiftEntity result = null;

		if (shift != null) {
			Map<ODShiftEntity, ODReportShiftEntity> map = getZreportsByShifts(Collections.singletonList(shift));

			result = map.get(shift);
		}

		return result;
	}

	/**
	 * Net of final payment sums over registered receipts: sales add, returns subtract, null
	 * payments or sums are skipped. Example: a sale paid 700 + 300 and a return of 200 give 800.
	 */
	private long getBaseSumPerShift(ODShiftEntity shift) {
		long result = 0;

		long stopWatch = System.currentTimeMillis();
		log.debug(String.format("entering getBaseSumPerShift(ODShiftEntity). The arguments are: shift [%s]", shift));

		List<ODPurchaseEntity> list = getReceiptsOfShiftAndStatus(Collections.singletonList(shift),
				ODCheckStatus.Registered);

		log.debug(String.format("[%s] receipts were registered during this shift...", list.size()));

		for (ODPurchaseEntity p : list) {
			// Same sale/return test as getShiftsInfo: true means sale.
			if (p.getOperationType()) {
				for (ODPaymentEntity payment : p.getPayments()) {
					if ((payment != null) && (payment.getFinalSum() != null)) {
						result += payment.getFinalSum();
					}
				}
			} else {
				for (ODPaymentEntity payment : p.getPayments()) {
					if ((payment != null) && (payment.getFinalSum() != null)) {
						result -= payment.getFinalSum();
					}
				}
			}
		}

		log.debug(String.format(
				"leaving getBaseSumPerShift(ODShiftEntity). The result is: %s; It took %.2f [sec.] to process the request",
				result, (System.currentTimeMillis() - stopWatch) / 1000.0));

		return result;
	}

	/**
	 * Registered or cancelled receipts, depending on status, for all given shifts in one query;
	 * the result is always a list and never null.
	 */
	@SuppressWarnings("unchecked")
	private List<ODPurchaseEntity> getReceiptsOfShiftAndStatus(Collection<ODShiftEntity> shifts, ODCheckStatus status) {
		List<ODPurchaseEntity> result = new ArrayList<>();

		// Null or empty shifts or a null status skip the query and return an empty list.
		if ((shifts == null) || (shifts.size() == 0) || (status == null)) {
			log.warn("NOT EXPECTED: at least one of the arguments is invalid (either shift, or status) -> so, an empty list of receipts will be returned!");
		} else {
			Query q = this.em.createNamedQuery("get-purchases-of-shifts-and-status-with-payments-and-positions");
			q.setParameter("shifts", shifts);
			q.setParameter("checkStatus", status);

			List<ODPurchaseEntity> list = q.getResultList();

			
			if (list != null)
				result.addAll(list);
		}

		return result;
	}

	/**
	 * The named query decides which shifts are problematic; this method supplies only the earliest
	 * ping time still counted as recent.
	 */
	@SuppressWarnings("unchecked")
	private List<ODShiftEntity> loadProblemShifts(Date now) {
		List<ODShiftEntity> result = new LinkedList<>();

		// Cutoff is the current time minus the offline period. With 3 minutes that is 180000 ms
		// back, so a cash whose last ping is older falls past it.
		Date maxAllowedLastPingTime = new Date(new Date().getTime() - (maxCashOfflinePeriodValue * 60 * 1000));

		Query q = this.em.createNamedQuery("get-all-problematic-shifts");
		q.setParameter("minPingDate", maxAllowedLastPingTime);

		List<ODShiftEntity> extracted = q.getResultList();

		if (extracted != null) {
			result.addAll(extracted);
		}

		return result;
	}

	/**
	 * Variant without a locale: it uses the server locale and delegates.
	 */
	@Override
	public CashDesk getCashDeskInfo(String sessionId, CashDesk cashDesk) {

		String locale = this.registry.getServerLocale();

		return getCashDeskInfo(sessionId, cashDesk, locale);
	}

	/** Возвращает подробную информацию о кассе */
	@Override
	public CashDesk getCashDeskInfo(String sessionId, CashDesk cashDesk, String locale) {

		CashDesk result = null;

		long stopWatch = System.currentTimeMillis();
		log.debug(String
				.format("entering getCashDeskInfo(String, CashDesk, String). The arguments are: cashDesk [cash-num: %s, shifts-size: %s, status: %s], locale [%s]",
						(cashDesk == null) ? "(NULL)" : cashDesk.getNumber(),
						(cashDesk == null) ? "(NULL)" : cashDesk.getShifts().size(), (cashDesk == null) ? "(NULL)"
								: cashDesk.getStatus(), locale));

		// A desk needs a number and at least one shift, because getShifts finds the day through
		// one of those shifts; otherwise null is returned.
		if ((cashDesk == null) || (cashDesk.getNumber() == null) || (cashDesk.getShifts().size() == 0)) {
			log.warn("The argument is either NULL, or its \"number\" filed is NULL, or its \"shifts\" list is EMPTY! So, it is impossible to get the cash info! NULL will be returned!");
		} else {
			Locale resolvedLocale = LocaleFactory.getLocale(locale);
			if (resolvedLocale == null) {
				resolvedLocale = Locale.getDefault();
			}

			result = getDetailedCashDeskVO(cashDesk, resolvedLocale);
		}

		log.debug(String.format(
				"leaving getCashDeskInfo(String, CashDesk, String). The result is: cashDesk [cash-num: %s, shifts-size: %s, status: %s]; It took %.2f [sec.] to process the request",
				(result == null) ? "(NULL)" : result.getNumber(),
				(result == null) ? "(NULL)" : result.getShifts().size(), (result == null) ? "(NULL)" : result
						.getStatus(), (System.currentTimeMillis() - stopWatch) / 1000.0));

		return result;
	}

	@Override
	public void sendMessage(String sessionId, Integer shopNumber, Integer cashDeskNumber, String message) {
		// Delegates to sendMessageToCashier and logs any exception, including the length check, so
		// the caller gets no failure signal.
		log.info("Call: sendMessageToCashier");
		try {
			sendMessageToCashier(sessionId, shopNumber, cashDeskNumber, message);
		} catch (Exception e) {
			log.error("Can't sent message to cash", e);
		}

	}

	/**
	 * Закрывает операционный день и возвращает обновлённую информацию о кассах
	 */
	@Override
	public OperDay closeOperDay(String sessionId, OperDay operDay) {

		// Closes the day, then rebuilds the cash desk view for the same date with the server
		// locale.
		this.odService.closeOD(operDay.date);

		return findCashDesks(sessionId, operDay.date);
	}

	/**
	 * Looks up shifts by cash, shift number and shop; the chosen shift gets its repair flag set
	 * and merged. True only when the flag changes; false when it was already set, no shift
	 * matches, or anything throws.
	 */
	@Override
	public Boolean repair(String sessionId, CashDesk cashDesk, long numShift, Date operDayDate) {
		Boolean result = false;
		try {
			Query q = this.em
					.createQuery("select t from ODShiftEntity t where t.cashNum = :cashNum and t.numShift = :shiftNum and t.shopIndex = :shopNum");
			q.setParameter("cashNum", cashDesk.getNumber());
			q.setParameter("shiftNum", Long.valueOf(numShift));
			q.setParameter("shopNum", Long.valueOf(cashDesk.getShopNumber()));
			List<ODShiftEntity> shifts = q.getResultList();
			ODShiftEntity shift = null;

			// A single match is taken even if its open date is on another day.
			if (shifts.size() == 1) {
				shift = shifts.get(0);
			}

			// Among several matches, the last one whose open date falls on the same day as
			// operDayDate wins, and it also overrides a single match.
			for (ODShiftEntity currentShift : shifts) {

				if (OperdayUtil.isDateDayEqual(currentShift.getShiftOpen(), operDayDate)) {
					shift = currentShift;
				}
			}

			if (shift != null) {
				// A shift already under repair is left alone and the method reports false.
				if ((shift.getRepair() == null) || (!shift.getRepair())) {

					shift.setRepair(true);

					this.em.merge(shift);
					result = true;

					log.debug("Shift " + shift + " was sent for repair");

				}
			} else {
				log.error("Shift " + shift + " for repair not found");
			}
		} catch (Exception e) {
			result = false;
			log.error("Can't set status 'repair' to shift: ", e);
		}

		return result;
	}

	/**
	 * Возвращает список смен для данной кассы. !!ПРИМЕЧАНИЕ!!: предполагается,
	 * что на вход придет ЧАСТИЧНО заполненный ($cashDesk параметр)
	 * 
	 * @param cash
	 *            касса для которой следует найти все смены.
	 * @return $shifts список смен.
	 */
	@SuppressWarnings("unchecked")
	private Collection<ODShiftEntity> getShifts(CashDesk cash) {
		// Finds the day through one of the desk's shifts, then returns that day's shifts for this
		// cash and shop. The scan keeps the number of each shift it visits and stops at the first
		// with a fiscal number. Example: [5 without fiscal, 6 with fiscal F] uses shift 6 and F;
		// with no fiscal numbers the last shift's number is used unfiltered.
		List<ODShiftEntity> result = new LinkedList<>();

		log.debug(String
				.format("entering getShifts(CashDesk). The arguments are: CashDesk [shop-number: %s, number: %s, shifts: %s]",
						cash.getShopNumber(), cash.getNumber(), cash.getShifts().size()));

		Long shiftNum = null;
		Long cashNum = null;
		Long shopNum = null;
		String fiscalNum = null;

		try {
			// extract all the relevant info from the argument
			cashNum = cash.getNumber();
			shopNum = (long) cash.getShopNumber();

			// IMPORTANT: taking the first shift having a not-null fiscal number
			for (Iterator it = cash.getShifts().iterator(); it.hasNext();) {
				// A null shift or number throws here and is handled by the catch below.
				Shift s = (Shift) it.next();
				shiftNum = s.getNumber().longValue();

				if (s.getFiscalNum() != null) {
					fiscalNum = s.getFiscalNum();

					break;
				}

			}

		} catch (Throwable t) {
			// Any failure clears the numbers, so the method returns an empty list instead of
			// querying.
			log.warn("Something went wrong while trying to collect data from the argument of the method!", t);

			cashNum = null;
			shiftNum = null;
			shopNum = null;
		}

		if ((cashNum == null) || (shiftNum == null) || (shopNum == null)) {
			log.warn("impossible to process the request! failed to extract at least casn-num & shift-num from the argument! am empty list will be returned!");
		} else {
			Query q = null;
			// With a fiscal number the day lookup also filters by it; without one only shop, cash
			// and shift numbers are used.
			if (fiscalNum != null) {
				q = this.em.createNamedQuery("get-operday-by-shift-and-cash-numbers-and-fiscal-num");
				q.setParameter("fiscalNum", fiscalNum);
			} else {
				q = this.em.createNamedQuery("get-operday-by-shift-and-cash-numbers");
			}

			q.setParameter("cashNum", cashNum);
			q.setParameter("shopNum", shopNum);
			q.setParameter("numShift", shiftNum);

			List<OperDayEntity> list = q.getResultList();

			log.debug(String
					.format("[%s] operdays were found having a similar shift [fiscal-num: %s, number: %s, cash: %s]",
							(list == null) ? "(NULL)" : list.size(), fiscalNum, shiftNum, cashNum));

			if ((list == null) || (list.size() == 0)) {
				log.warn("No relevant OD was found in the DB! So, an empty list will be returned!");
			} else {
				// logging warning
				if (list.size() > 1) {
					log.warn(String
							.format("SEVERAL [%s] operdays were found having a similar shift [fiscal-num: %s, number: %s, cash: %s]! That is not expected! CONTACT the sysadmin! right now only the last (by date) OD [day: %s] will be considered as \"found\", though...",
									(list == null) ? "(NULL)" : list.size(), fiscalNum, shiftNum, cashNum, (list
											.get(0) == null) ? "(NULL)" : (list.get(0).getDate() == null) ? "(null)"
											: String.format("%tD", list.get(0).getDate())));
				}

				// With several matching days only the first row from the query is used.
				OperDayEntity operDay = list.get(0);

				// validation of the OD object from the DB
				if ((operDay == null) || (operDay.getDate() == null)) {
					log.warn("NOT expected: the OD looked up in the DB is NULL! So, an empty list will be returned!");
				} else {
					// All shifts of the day are loaded and then filtered in memory.
					q = this.em.createNamedQuery("get-shifts-by-operday");
					q.setParameter("operday", operDay);
					List<ODShiftEntity> shifts = q.getResultList();

					log.debug(String
							.format("[%s] shifts took place during this OD [%tD]. About to sift out the ones we are not interested in (whose cash-num is not: %s)",
									(shifts == null) ? "(NULL)" : shifts.size(), operDay.getDate(), cashNum));

					if (shifts != null) {
						// select only the shifts that are applicable
						// (cash-numbers of DB-shifts should match with those
						// provided in $cash argument)
						for (ODShiftEntity s : shifts) {
							// Keeps only shifts of this cash and this shop, skipping null entries.
							if ((s != null) && (cashNum.equals(s.getCashNum())) && (shopNum.equals(s.getShopIndex())))
								result.add(s);
						}
					}
				}
			}
		}

		log.debug(String.format("leaving getShifts(CashDesk). The result size is: %s", result.size()));

		return result;
	}

	/**
	 * Возвращает представление с подробной информацией о кассе
	 * 
	 * @param cash
	 *            - строка таблицы с информацией по кассе
	 * @return Информация по кассе - подробно
	 */
	private CashDesk getDetailedCashDeskVO(CashDesk cash, Locale locale) {

		// Copies the summary fields, reads the status from the cash's own ping row, then
		// translates the day's shifts with full tabs and takes the cashier from the latest opened
		// shift. Returns null when the desk, its number or its shop cannot be read.
		CashDesk result = null;

		log.debug(String
				.format("entering getDetailedCashDeskVO(CashDesk, Locale). CashDesk [number: %s, shifts: %s], locale [%s]",
						(cash == null) ? "(NULL)" : cash.getNumber(), (cash == null) ? "(NULL)" : cash.getShifts()
								.size(), locale));

		Long shopNum = null;
		Long cashNum = null;

		// A null desk throws here; catching it lets the method return null instead.
		try {
			// get cash-number and shop-number from cash
			cashNum = cash.getNumber();
			shopNum = (long) cash.getShopNumber();
		} catch (Throwable t) {
			log.warn("not expected!", t);
			cashNum = null;
			shopNum = null;
		}

		if ((cash == null) || (cashNum == null) || (shopNum == null)) {
			log.warn("The argument is NULL! So, NULL will be returned!");
		} else {
			result = new CashDesk();

			result.setNumber(cash.getNumber());
			result.setCashSum(cash.getCashSum());
			result.setCurrency(cash.getCurrency());
			result.setShopNumber(cash.getShopNumber());
			result.setShopName(cash.getShopName());
			result.setAmountPerShop(cash.getAmountPerShop());
			result.setAmountPerShopL(cash.getAmountPerShopL());

			// A missing ping row yields OFFLINE through getCashStatus.
			CashStatusEntity statusEntity = selectCashStatus(shopNum, cashNum);
			result.setStatus(getCashStatus(statusEntity));

			Collection<ODShiftEntity> shifts = getShifts(cash);

			ODShiftEntity lastShift = null;

			// Every shift is translated with tabs, so each one runs its own summary queries.
			for (ODShiftEntity s : shifts) {
				result.getShifts().add(translateShiftEntityToShift(s, true, locale));

				if ((s != null) && (s.getShiftOpen() != null)) {
					if ((lastShift == null) || (lastShift.getShiftOpen() == null)
							|| s.getShiftOpen().after(lastShift.getShiftOpen())) {
						lastShift = s;
					}
				}
			}

			// The ping's cashier wins over the last document of the latest shift.
			result.setFIO(getCashierFIO(lastShift, statusEntity));
		}

		log.debug(String
				.format("leaving getDetailedCashDeskVO(CashDesk, Locale). the result is: CashDesk [number: %s, shifts: %s]",
						(result == null) ? "(NULL)" : result.getNumber(), (result == null) ? "(NULL)" : result
								.getShifts().size()));

		return result;
	}

	/**
	 * Orders keys by shop number, then cash number, so the TreeMap in translateOperDayToCashDecks
	 * lists desks that way. Example: shop 2 cash 5 comes before shop 3 cash 1.
	 */
	class CashStatusComparator implements Comparator<CashStatusEntityPK> {

		@Override
		public int compare(CashStatusEntityPK o1, CashStatusEntityPK o2) {
			// A null first key always sorts lower; a null second key sorts higher.
			int result = 1;

			if (o1 == null) {
				result = -1;
			} else if (o2 == null) {
				result = 1;
			} else {
				result = (int) Math.signum(o1.getShopNum() - o2.getShopNum());

				if (result == 0) {
					result = (int) Math.signum(o1.getCashNum() - o2.getCashNum());
				}
			}

			return result;
		}

	}

	/**
	 * Groups the day's shifts into desks keyed by cash and shop, adds desks known only to the cash
	 * module, then sorts each desk's shifts by number and spreads shop totals to every desk.
	 * fullInfo decides whether shifts are attached and shop totals summed.
	 */
	private Collection<CashDesk> translateOperDayToCashDecks(OperDayEntity od, boolean fullInfo, Locale locale) {
		SortedMap<CashStatusEntityPK, CashDesk> result = new TreeMap<>(new CashStatusComparator());

		Map<CashStatusEntityPK, ODShiftEntity> lastShifts = new HashMap<>();

		long stopWatch = System.currentTimeMillis();

		if (log.isDebugEnabled()) {
			log.debug(String
					.format("entering translateOperDayToCashDecks(OperDayEntity, boolean, Locale). The arguments are: od [date: %s, shifts-count: %s], fullInfo [%s], locale [%s]",
							(od.getDate() == null) ? "(NULL)" : String.format("%tD", od.getDate()),
							(od.getShifts() == null) ? "(NULL)" : od.getShifts().size(), fullInfo, locale));
		}

		for (ODShiftEntity shiftEntity : od.getShifts()) {
			Long cashNum = shiftEntity.getCashNum();
			Long shiftNum = shiftEntity.getNumShift();
			Long shopIndex = shiftEntity.getShopIndex();

			// Only shifts with cash, shift and shop numbers take part in choosing a cash's latest
			// shift.
			if ((cashNum != null) && (shiftNum != null) && (shopIndex != null)) {
				CashStatusEntityPK key = new CashStatusEntityPK();
				key.setCashNum(cashNum);
				key.setShopNum(shopIndex);

				ODShiftEntity latest = lastShifts.get(key);

				// The highest shift number wins; with shifts 3 and 7 on one cash, shift 7 supplies
				// the fallback cashier name.
				if ((latest == null) || (shiftNum > latest.getNumShift())) {
					lastShifts.put(key, shiftEntity);
				}
			}
		}

		// getting shops names
		Map<Integer, String> shopNames = new HashMap<>();

		// Without the topology service the name map stays empty and shop names come out null.
		ITopologyManagerLocal topology = getTopologyManager();

		if (topology != null) {
			// Fetches shops with the arguments shown and indexes their names by shop number.
			List<ShopVO> shops = topology.getShops("", 0L, 0L, 0L, 0L);
			for (ShopVO shop : shops) {
				shopNames.put(shop.getNumber(), shop.getName());
			}
		}

		// получим пинги всех касс: и со сменами, и без смен в этом дне.
		Map<CashStatusEntityPK, CashStatusEntity> statuses = getCashStatusesForCashes(null);

		log.debug(String.format("%s statuses/ping-messages were found in the DB for %s cashes", statuses.size(),
				lastShifts.size()));

		// Shop number to the sum of shift amounts, filled only when fullInfo is true.
		Map<Integer, Long> shopAmounts = new HashMap<>();

		for (ODShiftEntity shiftEntity : od.getShifts()) {
			Long cashNum = shiftEntity.getCashNum();
			Long shopNum = shiftEntity.getShopIndex();
			// as above, a shift without its cash or shop belongs to no cash desk
			if ((cashNum == null) || (shopNum == null)) {
				continue;
			}
			CashStatusEntityPK key = new CashStatusEntityPK();
			key.setCashNum(cashNum);
			key.setShopNum(shopNum);
			CashDesk cash = result.get(key);
			CashStatusEntity statusEntity = statuses.get(key);
			// The desk is created on its first shift: cash sum and status from the ping, shop name
			// from topology, cashier from the ping or from the latest shift's last document.
			if (cash == null) {
				cash = new CashDesk();
				cash.setCashSum(FormatHelper.formatCurrency(getCashInDeskFromPing(statusEntity)));
				cash.setStatus(getCashStatus(statusEntity));
				cash.setNumber(cashNum);
				cash.setShopNumber(shopNum.intValue());
				cash.setShopName(shopNames.get(Integer.valueOf(shopNum.intValue())));

				ODShiftEntity last = lastShifts.get(key);

				cash.setFIO(getCashierFIO(last, statusEntity));
			}

			// With fullInfo false the desk gets no shifts and its shop total stays null.
			if (fullInfo) {
				Shift shift = translateShiftEntityToShift(shiftEntity, false, locale);
				cash.getShifts().add(shift);

				// update amount per shop
				if (!shopAmounts.containsKey(cash.getShopNumber())) {
					// Example: shop 1 with shift amounts 500 and 300 ends at 800.
					shopAmounts.put(cash.getShopNumber(), shift.getAmountPerShiftL());
				} else {
					Long value = shopAmounts.get(cash.getShopNumber());
					shopAmounts.put(cash.getShopNumber(), value + shift.getAmountPerShiftL());
				}
			}

			// Putting the same desk again is harmless; it stores the first-created object under
			// its key.
			result.put(key, cash);
		}

		// Adds desks the cash module knows but which had no shift this day; failures are logged
		// and the list stays as built.
		addOfflineCashDesks(result, statuses);

		// A live view over the sorted map, so desks keep the shop-then-cash order.
		Collection<CashDesk> list = result.values();
		ShiftsComparator shiftsComparator = new ShiftsComparator();

		for (CashDesk cashDesk : list) {
			// Shifts inside each desk are ordered by number.
			Collections.sort(cashDesk.getShifts(), shiftsComparator);
		}

		// discharge shop amount to every cash
		for (CashDesk cashDesk : list) {
			// Shops with no shift in the map get a null total, and every desk's shop name is set
			// again from topology, including desks added from the cash module.
			cashDesk.setAmountPerShopL(shopAmounts.get(Integer.valueOf(cashDesk.getShopNumber())));
			cashDesk.setAmountPerShop(FormatHelper.formatCurrency(cashDesk.getAmountPerShopL()));
			cashDesk.setShopName(shopNames.get(Integer.valueOf(cashDesk.getShopNumber())));
		}

		log.debug(String
				.format("leaving translateOperDayToCashDecks(OperDayEntity, boolean, Locale). The result size is [%s]; It took %.2f [sec.] to process the request",
						list.size(), (System.currentTimeMillis() - stopWatch) / 1000.0));

		return list;
	}

	/**
	 * Looks the service up once by its global JNDI name and keeps it; a failure returns null
	 * without storing anything, so the next call tries again.
	 */
	public ITopologyManagerLocal getTopologyManager() {
		if (this.topologyManager == null) {
			try {
				log.trace("create initial context..");

				InitialContext ic = new InitialContext();

				String jndiName = "java:app/SET-Topology/SET/TopologyManager!ru.vallera.setretailx.topology.ITopologyManagerLocal";
				try {
					log.trace("lookup topology manager by name={}..", jndiName);
					this.topologyManager = ((ITopologyManagerLocal) ic.lookup(jndiName));
				} catch (NamingException e) {
					log.warn("Could not find the CashManager service by name={}. Is SET-Topology deployed?", jndiName);

					return null;
				}

			} catch (NamingException e) {
				log.error("Could not create initial context: {}", e.getMessage());
				if (log.isWarnEnabled())
					log.warn("Could not create initial context", e);

				return null;
			}
		}

		return this.topologyManager;
	}

	/**
	 * Возвращает мапу со статусами касс
	 * 
	 * @param keys
	 *            - ключи касс; если null, возвращаются статусы всех касс
	 */
	@SuppressWarnings("unchecked")
	private Map<CashStatusEntityPK, CashStatusEntity> getCashStatusesForCashes(Set<CashStatusEntityPK> keys) {
		// A null set returns every cash status; an empty set returns an empty map without
		// querying; otherwise shop and cash numbers are passed as two sets. Both calls in this
		// class pass null.
		Map<CashStatusEntityPK, CashStatusEntity> result = new HashMap<>();
        List<CashStatusEntity> list = null;

		// An empty key set leaves the list null, so the result stays empty.
		if (keys != null) {
			if (keys.size() != 0) {
				Set<Long> shops = new HashSet<>(keys.size());
				Set<Long> cashes = new HashSet<>(keys.size());
				for (CashStatusEntityPK key : keys) {
					shops.add(key.getShopNum());
					cashes.add(key.getCashNum());
				}

				Query q = this.em.createNamedQuery("get-cash-statuses-by-cashes");
				q.setParameter("cashes", cashes);
				q.setParameter("shops", shops);

                list = q.getResultList();
            }
		} else {
			Query q = this.em.createNamedQuery("get-all-cash-statuses");

            list = q.getResultList();
		}

        if (list != null) {
            for (CashStatusEntity c : list) {
				if (c != null) {
					CashStatusEntityPK key = new CashStatusEntityPK();
					key.setCashNum(c.getCashNum());
					key.setShopNum(c.getShopNum());

					// Rows are keyed by their own cash and shop numbers; a later row with the same
					// pair replaces an earlier one.
					result.put(key, c);
				}
			}
		}

		return result;
	}

	// local convenience class
	private class ShiftsComparator implements Comparator<Shift> {

		/**
		 * Compares by shift number; a null shift or number is logged and treated as equal so
		 * sorting continues.
		 */
		@Override
		public int compare(Shift o1, Shift o2) {
			int result = 0;

			try {
				long n1 = o1.getNumber().longValue();
				long n2 = o2.getNumber().longValue();
				// Signum of the difference as a double gives -1, 0 or 1; shifts 4 and 9 give -1.
				result = (int) Math.signum((double) n1 - n2);
			} catch (Throwable t) {
				log.warn(String
						.format("NOT EXPECTED: impossible to compare two shifts [number: %s], [number: %s]: at least one of them is INVLAID (either NULL, or its number is NULL, or its number is not a NUMBER)! So, the result of the comparison will be just set to 0 (equals) - for convenience.",
								(o1 == null) ? "(NULL)" : o1.getNumber(), (o2 == null) ? "(NULL)" : o2.getNumber()));
			}

			return result;
		}
	}

	/**
	 * Добавляет данные по кассам, которые взяты из cash-модуля
	 */
	private void addOfflineCashDesks(Map<CashStatusEntityPK, CashDesk> result,
			Map<CashStatusEntityPK, CashStatusEntity> statuses) {
		// Any failure while getting or merging the cash module's list is logged and leaves the map
		// unchanged.
		try {
			List<CashVO> cashes = getCashesFromCashModule();

			completeCashDeskList(result, cashes, statuses);
		} catch (Exception e) {
			log.error("Can't get web service cash module", e);
		}
	}

	/**
	 * Собирает данные в одну коллекцию. Например для создания нового списка
	 * касс.
	 */
	private void completeCashDeskList(Map<CashStatusEntityPK, CashDesk> result, List<CashVO> cashes,
			Map<CashStatusEntityPK, CashStatusEntity> statuses) {
		// Adds only desks missing from the map; existing desks, with their shifts and amounts, are
		// left as they are.
		if (cashes != null) {
			for (CashVO cashVO : cashes) {
				Long cashNumber = Long.valueOf(cashVO.getNumber());
				CashStatusEntityPK key = new CashStatusEntityPK();
				key.setCashNum(cashVO.getNumber());
				key.setShopNum(cashVO.getShopNumber());

				CashDesk cashDesk = result.get(key);
				if (cashDesk == null) {
					cashDesk = new CashDesk(cashVO.getShopNumber(), cashNumber);

					CashStatusEntity statusEntity = statuses.get(key);

					cashDesk.setStatus(getCashStatus(statusEntity));
					// No shift is passed, so the cashier name comes only from the ping.
					cashDesk.setFIO(getCashierFIO(null, statusEntity));

					result.put(key, cashDesk);
				}
			}
		}
	}

	/**
	 * Возвращает список касс из web-service
	 * 
	 * @return Список касс
	 */
	private List<CashVO> getCashesFromCashModule() {
		// Reads through the web-service cache; the result can be null.
		return webServiceCache.getCashes();
	}

	/**
	 * Возвращает статус кассы по данным из пинга онлайн/оффлайн
	 * 
	 * @param statusEntity
	 *            последний статус кассы
	 * @return Статус Кассы {@link CashDesk.CashDeskStatus}
	 */
	private CashDesk.CashDeskStatus getCashStatus(CashStatusEntity statusEntity) {
		// ONLINE only when a ping exists and its last activity is at most the offline period old;
		// a missing ping means OFFLINE. Example with 3 minutes: a ping 2 minutes old is ONLINE,
		// one 4 minutes old is OFFLINE.
		CashDesk.CashDeskStatus status = CashDesk.CashDeskStatus.ONLINE;

		// if the ping IS present (VALID) and is relatively fresh (newer then
		// certain config PARAM-val.) then return ONLINE
		if ((statusEntity != null)
				&& (System.currentTimeMillis() - statusEntity.getLastActivity().getTime() <= this.maxCashOfflinePeriodValue * 60 * 1000)) {
			status = CashDesk.CashDeskStatus.ONLINE;
		} else {
			status = CashDesk.CashDeskStatus.OFFLINE;
		}

		return status;
	}

	/**
	 * Сумма в кассе на основе информации пришедшей с фискального
	 * регистратора(через пинг в основное приложение)
	 */
	private Long getCashInDeskFromPing(CashStatusEntity statusEntity) {
		// Missing ping or missing amount gives 0.
		return (null != statusEntity) && (null != statusEntity.getCashAmount()) ? statusEntity.getCashAmount()
				.longValue() : 0L;
	}

	/**
	 * Возвращает статус кассы по номерам кассы и магазина
	 * 
	 * @param shopNum
	 *            номер магазина
	 * @param cashNum
	 *            номер кассы
	 */
	private CashStatusEntity selectCashStatus(Long shopNum, Long cashNum) {
		// Reads the ping row by its composite key; any exception is logged at debug level and
		// returns null, which the caller treats like a missing ping.
		try {
			CashStatusEntityPK pk = new CashStatusEntityPK();
			pk.setCashNum(cashNum);
			pk.setShopNum(shopNum);
			return this.em.find(CashStatusEntity.class, pk);
		} catch (Exception e) {
			log.debug(String.format("Can't find status for cash with cashNumber = %d", new Object[] { cashNum }), e);
		}
		return null;
	}

	/**
	 * Возвращает фамилию и инициалы кассира по данным из БД или последней из
	 * документов
	 * 
	 * @param shiftEntity
	 *            - смена
	 * @param status
	 *            - статус из пинга
	 * @return Ф.И.о. кассира
	 */
	private String getCashierFIO(ODShiftEntity shiftEntity, CashStatusEntity status) {
		// A ping, if present, supplies the name even when its cashier field is null; only without
		// a ping is the latest document's user used.
		if (status != null){
			return FormatUtil.shortName(status.getCashierName());
		}	
		return FormatUtil.shortName(getCashierNameFromLastDocument(shiftEntity));
	}

	/**
	 * Возвращает имя пользователя последнего документа
	 *
	 * @param shiftEntity
	 *            - смена
	 */
	@SuppressWarnings("unchecked")
	private String getCashierNameFromLastDocument(ODShiftEntity shiftEntity) {
		// Takes the newest document of the shift by creation time; null when there is no shift or
		// no document.
		if (null != shiftEntity) {
			Query q = this.em
					.createQuery("select t from ODDocumentEntity t where t.shift = :shift order by t.dateCreate desc");
			q.setParameter("shift", shiftEntity);
			q.setMaxResults(1);
			List<ODDocumentEntity> doc = q.getResultList();
			if ((doc != null) && (doc.size() == 1)) {
				// The document's session and user are read directly, without null checks.
				return doc.get(0).getSession().getUser().getLastnameAndInitials();
			}
		}

		return null;
	}

	/**
	 * Copies the shift fields, gets the amount from getSumPerShift, builds tabs only when fullInfo
	 * is true, and sets the status last.
	 */
	private Shift translateShiftEntityToShift(ODShiftEntity shiftEntity, boolean fullInfo, Locale locale) {
		Shift result = new Shift();

		long stopWatch = System.currentTimeMillis();
		log.debug(String
				.format("entering translateShiftEntityToShift(ODShiftEntity, boolean, Locale). The arguments are: shiftEntity [%s], fullInfo [%s], locale [%s]",
						shiftEntity, fullInfo, locale));

		result.setDescription(null);
		result.setRepair(shiftEntity.getRepair());
		result.setOpenDate(shiftEntity.getShiftOpen());
		result.setCloseDate(shiftEntity.getShiftClose());

		if (shiftEntity.getOperDay() != null) {
			result.setOperDay(shiftEntity.getOperDay().getDate());
		}

		result.setNumber(shiftEntity.getNumShift());
		
		// The amount is kept both as a formatted string and as a number; sumTotalAmountPerShift
		// and the shop totals use the number.
		long sumPerShift = getSumPerShift(shiftEntity);

		result.setAmountPerShift(FormatHelper.formatCurrency(Long.valueOf(sumPerShift)));

		result.setAmountPerShiftL(sumPerShift);
		result.setFiscalNum(shiftEntity.getFiscalNum());

		// Tabs run a full summary for this shift, so only the detailed cash-desk view asks for
		// them.
		if (fullInfo) {
			fillShiftTabs(result, shiftEntity, locale);
		}

		// The status is set after the tabs, from the numeric state.
		translateShiftState(shiftEntity, result);

		log.debug(String
				.format("leaving translateShiftEntityToShift(ODShiftEntity, boolean, Locale). The result is: Shift [amount-per-shift: %s, number: %s, repair: %s, status: %s, tabs-size: %s]; It took %.2f [sec.] to process the request",
						(result == null) ? "(NULL)" : result.getAmountPerShift(), (result == null) ? "(NULL)" : result
								.getNumber(), (result == null) ? "(NULL)" : result.getRepair(), (result == null) ? "(NULL)"
								: result.getStatus(), (result == null) ? "(NULL)" : Integer.valueOf(result.getTabs().size()),
						(System.currentTimeMillis() - stopWatch) / 1000.0));

		return result;
	}

	/**
	 * Переводит числовое состояние смены в статус смены из пакета operday
	 */
	private void translateShiftState(ODShiftEntity shiftEntity, Shift result) {
		// Unknown states leave the status unchanged; the mapping matches getShiftStatus.
		switch (shiftEntity.getState()) {
		case 0:
			result.setStatus(Shift.ShiftStatus.OPEN);
			break;
		case 1:
			result.setStatus(Shift.ShiftStatus.CLOSED);
			break;
		case 2:
			result.setStatus(Shift.ShiftStatus.CLOSED_FIXDOC);
			break;
		case 3:
			result.setStatus(Shift.ShiftStatus.CLOSED_NONVALID);
			break;
		}
	}

	@Override
	public void changeCashDeskStatus(String sessionId, Integer shopNumber, Integer cashDeskId, String status) {
		log.info("Call: changeCashDeskStatus - NOT IMPLEMENTED");
	}

	/**
	 * Отправляет сообщение кассиру
	 * 
	 * @param shopNumber
	 *            магазин
	 * @param cashDeskNumber
	 *            касса
	 * @param message
	 *            сообщение
	 */

	@Override
	public void sendMessageToCashier(String sessionId, Integer shopNumber, Integer cashDeskNumber, String message) {
		// Validates the message with Checker before handing it to the sender; this is the path
		// that throws, while sendMessage wraps it.
		if (log.isDebugEnabled()) {
			log.debug(
					"entering sendMessageToCashier(String, Integer, Integer, String). The arguments are: shop #{}, cash #{}, message({}) [{}]",
					new Object[] { shopNumber, cashDeskNumber, (message == null) ? 0 : message.length(), message });
		}

		// A rejected message throws a RuntimeException giving the allowed and actual lengths, and
		// nothing is sent.
		if (!Checker.isCorrectMessageToCashier(message)) {
			log.error(String
					.format("The message checker says that the message provided is not good for cash(ier)! Maybe it is too long (length: %s, but allowed only up to: %s)?",
							(message == null) ? "(NULL)" : message.length(), Integer.valueOf(Checker.MAX_MESSAGE_LEN)));

			throw new RuntimeException(String.format(
					"Invalid message length. Max length is [%s] symbols but [%s] were provided!", Integer.valueOf(Checker.MAX_MESSAGE_LEN),
					(message == null) ? "(NULL)" : message.length()));
		}

		// Delivery is left to the messenger sender with the shop and cash numbers.
		this.messageSender.sendMessage(message, shopNumber, cashDeskNumber);

		log.debug("leaving sendMessageToCashier(String, Integer, Integer, String)");
	}

	/**
	 * Reads the offline period once at startup. Example: "10" gives 10; "abc" keeps 3; "0" is
	 * reset to 3.
	 */
	@PostConstruct
	private void init() {
		log.debug("entering the @PostConstruct method...");

		String value = this.config.getPropertyByName(MAX_CASH_OFFLINE_PERIOD_PROPERTY_NAME);

		if (log.isInfoEnabled()) {
			log.info(String.format("The property \"%s\" was read. its value: %s", MAX_CASH_OFFLINE_PERIOD_PROPERTY_NAME,
					value));
		}

		// A missing property keeps the default; an unparsable one is logged and also keeps the
		// current value.
		if (value != null) {
			try {
				this.maxCashOfflinePeriodValue = Integer.parseInt(value);
			} catch (NumberFormatException nfe) {
				log.warn("NFE!", nfe);
			}
		} else {
			log.warn(String
					.format("It seems that the \"%s\" is not specified in the properties file! The default value of [%d] will be used!",
							MAX_CASH_OFFLINE_PERIOD_PROPERTY_NAME, Integer.valueOf(this.maxCashOfflinePeriodValue)));
		}

		// Values below 1 minute are replaced by the default so the offline cutoff is never zero or
		// in the future.
		if (this.maxCashOfflinePeriodValue < 1) {
			log.warn(String
					.format("The \"%s\" property value is invalid: is less than 1 -> the default value [%d] will be used instead!",
							MAX_CASH_OFFLINE_PERIOD_PROPERTY_NAME, Integer.valueOf(MAX_CASH_OFFLINE_PERIOD_DEFAULT_VALUE)));

			this.maxCashOfflinePeriodValue = MAX_CASH_OFFLINE_PERIOD_DEFAULT_VALUE;
		}

		log.debug("leaving the @PostConstruct method...");
	}

	/**
	 * Returns the introduction (cashIn true) or withdrawal total for the shifts from one aggregate
	 * query; empty input gives 0 without querying.
	 */
	private Long getSumCashInOut(Collection<ODShiftEntity> shifts, boolean cashIn) {
		Long result = 0L;
		if ((shifts != null) && (shifts.size() != 0)) {
			Query q;
			if (cashIn) {
				q = this.em.createNamedQuery("get-sum-introduction-by-shifts");
			} else {
				q = this.em.createNamedQuery("get-sum-withdrawal-by-shifts");
			}

			q.setParameter("shifts", shifts);

			// A null aggregate, as when no rows match, leaves the result at 0.
			Object sum = q.getSingleResult();

			if (sum != null) {
				result = (Long) sum;
			}
		}

		return result;
	}

}
