/*
 * Singleton EJB that groups cash-register shifts into operational days stored through JPA, opens
 * and closes those days, and asks a JMS queue to rebuild their reports. An incoming shift goes
 * through processShift, which maps its time to a day with getOperDayDateByShiftDates and creates
 * that day through getODProcess or makeNewOD when it is absent. closeOD checks each shift with
 * canCloseOperday, marks the day closed, moves shifts with no open time forward via
 * testMoveShiftsToNextOD, then posts a regeneration message through
 * sendReportsRegenerationRequestForDays, which reopenOD and regenerateReportsForOpenODs also use.
 * Timing thresholds and report settings are read from two configuration beans on each call, except
 * the two values cached in lastDaysAmount and odReportsStoragePeriod on this single instance.
 */
package ru.vallera.operday.process;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.DependsOn;
import javax.ejb.EJB;
import javax.ejb.Singleton;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TemporalType;

import org.hibernate.Hibernate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.operday.check.ODDocumentEntity;
import ru.vallera.operday.check.ODShiftEntity;
import ru.vallera.operday.configuration.ConfigurationLocal;
import ru.vallera.operday.configuration.OperDayConfigurationManagerLocal;
import ru.vallera.operday.entity.ODSaleDates;
import ru.vallera.operday.entity.OperDayEntity;
import ru.vallera.operday.gui.datastructs.operday.OperDayPropertiesVO;
import ru.vallera.operday.reports.IReportGenerator;
import ru.vallera.operday.reports.ReportUtil;
import ru.vallera.operday.util.OperdayUtil;

/**
 * Bean-managed concurrency means the container does no locking on this singleton, so calls may run
 * on it in parallel, including reads and writes of the two cache fields.
 */
@Singleton(name = "SET/OperDayService")
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
@DependsOn("OperDayShiftsManager")
public class OperDayService implements OperDayServiceLocal, OperDayServiceManagement {

    /**
	 * Name of service
	 */
	public static final String OPER_DAY_SERVICE_NAME = "OperDayService";
	
	private static final Logger log = LoggerFactory.getLogger(OperDayService.class);

	/**
	 * Default for the wrap threshold when the config value is missing or not a number;
	 * getOperDayDateByShiftDates uses its absolute value, so -30 acts as 30 minutes before
	 * midnight.
	 */
	private static final int OD_NEXT_DAY_TIME_FROM_MIDNIGHT_IN_MINUTES = -30;
	
	/**
	 * Default shared by getMinutesFromMidnightToWrapClosedShiftsToPreviousOD and
	 * getMinutesFromMidnightToPerformODAutoClose, which read the same config key.
	 */
	private static final int OD_CURRENT_DAY_TIME_FROM_MIDNIGHT_IN_MINUTES = 30;
	
	private static final int OD_PRE_VALIDATION_TIME_FROM_MIDNIGHT_IN_MINUTES = -30;

	/**
	 * closeOD treats only a case-insensitive "TRUE" as enabled; any other value, including a
	 * missing one, leaves the sale date unrecorded.
	 */
	private static final String NEED_SEND_SALE_REPORT = "need.send.salesReport.toERPI";

	// Amount of previous opened days for which the reports generation processes
	// will be re-launched; a NON-POSITIVE value of lastDaysAmount means
	// that it is not initialized yet...
	private static final String LAST_DAYS_AMOUNT_PROPERTY_NAME = "amount.of.previous.days.to.regenerate.reports.for.if.opened";
	
	/**
	 * Used whenever the configured amount is absent, unparsable or not positive, so
	 * getAmountOfLastOpenedDaysToRegenerateReportsFor always yields a positive count.
	 */
	private static final int LAST_DAYS_AMOUNT_DEFAULT_VALUE = 2;
	
	/**
	 * Lazy cache filled by getLastDaysAmount on first use; since the loader never returns a
	 * non-positive number, the value is read from config only once per bean instance.
	 */
	private int lastDaysAmount = -1;

	/**
	 * Page-size setting passed through getOperDayProperties and setOperDayProperties via the
	 * operday configuration bean.
	 */
	private static final String CHECK_AMOUNT_DISPLAYED_IN_SEARCH_CHECK_MODE_PROPERTY_NAME = "pageSize";

	private static final int CHECK_AMOUNT_DISPLAYED_IN_SEARCH_CHECK_MODE_DEFAULT_VALUE = 40;

	private static final String PERIOD_ONLINE_CONVERSION_PROPERTY_NAME = "reports.regeneration.interval.in.minutes";

	private static final int PERIOD_ONLINE_CONVERSION_DEFAULT_VALUE = 60;

	private static final String STORAGE_PERIOD_OF_OPERATING_DAY_REPORT_DATA_PROPERTY_NAME = "storage.period.of.operating.day.report.data";

	/**
	 * Default used when the stored period cannot be read; getOdReportsStoragePeriod caches only
	 * positive values.
	 */
	private static final int STORAGE_PERIOD_OF_OPERATING_DAY_REPORT_DATA_DEFAULT_VALUE = 365;

	@PersistenceContext(unitName="SETv6-Operday")
	private EntityManager em;

	/**
	 * Holds the three midnight-threshold keys, which are looked up by name on every call.
	 */
	@EJB
	private ConfigurationLocal conf;

	/**
	 * Holds the report, page-size and sales-report settings, separate from the thresholds kept in
	 * conf.
	 */
	@EJB
	private OperDayConfigurationManagerLocal configuration;

	@Resource(mappedName = "java:/ConnectionFactory")
	private ConnectionFactory cf;

	/**
	 * Supplies the JNDI name of the reports regeneration queue used when sending messages.
	 */
	@EJB
	private QueueManager queueManager;
	
	/**
	 * Lazy cache for generateLostReports; it stays null while the configured period is not
	 * positive, which makes generateLostReports scan every closed day instead of a recent window.
	 * setOperDayProperties does not clear it, so a changed period is seen only by a fresh bean
	 * instance.
	 */
	private Integer odReportsStoragePeriod = null; 

    @Override
	public void processShift(ODShiftEntity shift, boolean isShiftReportDoc) {
        log.info("Processing shift: {}", shift);
		// Выясняем в какой операционный день записать смену, переданную из кассы
		if (shift.getOperDay() == null) {
			// получить текущую операционную дату
			Date shiftCreateDate = (shift.getShiftOpen() == null ? shift.getShiftCreate() : shift.getShiftOpen());
			// The shift's open time is preferred, with its creation time as the fallback, and the
			// wrap rule may move a late-evening shift into the next day's date.
			Date odDate = getOperDayDateByShiftDates(shiftCreateDate);

			log.info("OD (date: " + odDate + ") start shift processing: " + shift);
			OperDayEntity od;
            // getODProcess creates and flushes the day if none exists for odDate; the following
            // getODByDate then re-reads it by query, so od is set whenever creation succeeded.
            od = getODProcess(odDate);

            od = getODByDate(odDate);
			// Both sides of the link are set so the day's in-memory shift set matches the shift's
			// own reference before they are merged.
			shift.setOperDay(od);
			od.getShifts().add(shift);

			Set<ODDocumentEntity> docs = null;
			boolean cutOffDocs = false;
			// Only a loaded document collection is touched; an uninitialized lazy proxy is left
			// alone so it is not fetched here.
			if(shift.getDocuments() != null && Hibernate.isInitialized(shift.getDocuments()) ){
				log.warn("about to cut-off documents of the shift [{}] before merging it!!! This is tricky... look for surprises!", shift);
				// The documents are copied into a new HashSet and the original collection is
				// emptied; the copy is then set back on the shift, so the shift is saved holding a
				// fresh set with the same documents.
				docs = new HashSet<ODDocumentEntity>(shift.getDocuments());
				shift.getDocuments().clear();
				cutOffDocs = true;
			}

			if(cutOffDocs){
				log.warn("glueing back those previously cut-off docs of the shift [{}]....", shift);
				shift.setDocuments(docs);
			}
			// A shift without an id is new and gets persisted; one with an id is merged, and merge
			// works on a managed copy rather than on this object.
			if (shift.getId() == null) {
				em.persist(shift);
			} else {
				em.merge(shift);
			}
			// The day is merged after the shift so that its shift set, which now holds the shift,
			// is saved too.
			em.merge(od);
            log.info("OD (date: " + odDate + ") shift processing finished: " + shift);
		} else {
			// A shift already linked to a day is only checked, and it is relinked by open time
			// when the wrap rule points to another existing day.
			validateShiftODLink(shift);
		}
	}

	@Override
	public Date getOperDayByShift(ODShiftEntity shift) {
		// Uses the creation time only, unlike processShift, which prefers the open time.
		Date shiftDate = shift.getShiftCreate();
		return getOperDayDateByShiftDates(shiftDate);
	}
	
	/**
	 * Возвращает дату операционного дня, к которому должны принадлежать смены, 
	 * созданные и открытые в указанную дату.
	 * 
	 * @param shiftCreateDate дата создания смены
	 * 
	 * т.к. смены могут начинаться в 23:30
	 */
	private Date getOperDayDateByShiftDates(Date shiftCreateDate) {
		Calendar cal = new GregorianCalendar();
		cal.setTime(shiftCreateDate);
		// Counts the minutes left until the next midnight from hour and minute, ignoring seconds.
		// For 23:40 it gives 0*60+20 = 20; for 00:00 it gives 23*60+60 = 1440.
		int minutesToNextMidnight = ((23 - cal.get(Calendar.HOUR_OF_DAY)) * 60) + (60 - cal.get(Calendar.MINUTE) );
		// если до полуночи осталось не больше настроенного времени, берем следующую операционную дату
		if (minutesToNextMidnight <= Math.abs(getMinutesToMidnightToWrapOpenedShiftsToNextOD())) { 
			// With the default threshold of |-30| = 30, a shift at 23:40 (20 minutes left) moves
			// to the next day, while one at 23:29 (31 minutes left) stays on the same date; the
			// sign of the configured value is ignored.
			cal.add(Calendar.DATE, 1);
		}
		// The result is normalized by OperdayUtil.getStartDate, so all times within the same day
		// give equal dates.
		return OperdayUtil.getStartDate(cal.getTime());
	}
	
	/**
	 * Returns true when the shift does not block closing its day: state 1 or 2 always qualifies,
	 * state 0 or 3 qualifies when the repair flag is set, and state 0 without an open time
	 * qualifies when it is not. A null repair flag counts as false, so unboxing it cannot throw.
	 */
	private boolean canCloseOperday(ODShiftEntity shift) {
		int state = shift.getState();
		Boolean repair = shift.getRepair();
		if (repair == null) {
			repair = Boolean.FALSE;
		}
		return (1 == state || 2 == state) || 
			(repair && (state == 0 || state == 3)) || 
			(!repair && state == 0 && shift.getShiftOpen() == null);
	}

	@Override
	public void closeOD(Date odDate) {
		
		log.debug("entering closeOD(OperDayDate). The arguments are: odDate [date : {}]", odDate);
		
		// Normalizing first makes any time of the day address the same operational day row.
		Date normalized = OperdayUtil.getStartDate(odDate);
		
		// The check reloads the day and walks its shifts; if the day does not exist it returns
		// false and nothing is changed.
		if (isPossibleToCloseOperDay(normalized)) {
			log.debug("No exceptions so far - seems that this OD [date: {}] is allowed to be closed!", String.format("%tD", normalized));

			// закрываем операционную дату 
			OperDayEntity od = getODByDate(normalized);
			if (od == null) {
				log.warn("OD Object was not found for OD [date: {}]", String.format("%tD", normalized));
			} else {
				log.debug("OD Object for OD [date: {}] was FOUND...", normalized);
				
				// Closing only flips the open flag; the shifts stay attached to this day.
				od.setOpen(false);
				em.merge(od);
				log.info("OD (date: {}) close operation succeeded", odDate);
				
				// переносим смены без даты открытия из прошлых операционных дней в текущий
				testMoveShiftsToNextOD();
				
				// A one-element list is sent so the reports generator rebuilds only the day just
				// closed; a send failure is logged inside the sender and does not undo the close.
				List<Date> days = new ArrayList<Date>();
				days.add(normalized);
				sendReportsRegenerationRequestForDays(days);

				// помечаем день для отправки отчета о продажах в ERPI
				String needSendSaleReport = configuration.getPropertyByName(NEED_SEND_SALE_REPORT);
				if ("TRUE".equalsIgnoreCase(needSendSaleReport)) {
					// The sale-date row is keyed by the normalized day, so closing the same day
					// twice creates at most one row.
					ODSaleDates odSaleDate = em.find(ODSaleDates.class, normalized); 
					if (odSaleDate == null) {
						odSaleDate = new ODSaleDates();
						odSaleDate.setOperDay(normalized);
						em.persist(odSaleDate);
					}
				}
			}
			
		} else {
			log.warn("At least one shift is INVALID - so, the OD cannot be closed!");
		}
		
		log.debug("leaving closeOD(OperDayDate).");
	}

	/*
	 * Verifies if the given OD contains only valid shifts
	 */
	@Override
	public boolean isPossibleToCloseOperDay(Date odDate) {

		// Normalized here too because callers may pass a raw timestamp.
		odDate = OperdayUtil.getStartDate(odDate);
		boolean result = true;
		
		log.debug("entering verifyShiftClosed(OperDayDate). The arguments are: odDate [date: {}]", odDate);
		
        OperDayEntity od = getODByDate(odDate);
     	log.debug("The following OD [day: {}] was extracted...", (od == null? "(NULL)" : od.getDate()));
		if (od != null) {
			Set<ODShiftEntity> odShifts = od.getShifts();
			log.debug("Seems that this OD [date: {}] had [{}] shifts..", od.getDate(), (odShifts == null? "(NULL)" : odShifts.size()));
			
			// Stops at the first blocking shift; a day with an empty shift set passes and can be
			// closed.
			for (Iterator<ODShiftEntity> odShiftsIterator = odShifts.iterator(); odShiftsIterator.hasNext();) {
				ODShiftEntity shiftEntity = odShiftsIterator.next();
				if (!canCloseOperday(shiftEntity)) {
					log.warn(String.format("Can't close this OD [%s] 'cause its shift [id: %s, number: %s] is INVALID!", 
							                String.format("%tD", od.getDate()),
							                (shiftEntity == null? "(NULL)" : shiftEntity.getId()),
							                (shiftEntity == null? "(NULL)" : shiftEntity.getNumShift())));
					result = false;
					break;
				}
			}
		} else {
			log.warn("Can't find operday [NULL] cause it was not found in the DB!!!");
			// A day missing from the database can never be closed.
			result = false;
		}
		
		log.debug("leaving verifyShiftClosed(OperDayDate). The result is : {}", result);
		return result;
	}

	/** 
	 * Возвращает открытые операционные дни 
	 */
    @Override
	public List<OperDayEntity> getOpenedODs() {
        // The values come from a HashMap, so the list has no defined order by date.
        return new LinkedList<>(getOpenedODsMap().values());
	}

	private Map<Date, OperDayEntity> getOpenedODsMap() {
		Map<Date, OperDayEntity> ods = new HashMap<Date, OperDayEntity>();
		Query q = em.createQuery("SELECT od FROM OperDayEntity od WHERE od.isOpen = true");
		List<OperDayEntity> list = q.getResultList(); 
		for (OperDayEntity od : list) {
			// Keyed by date: if two open rows share a date, the later one in the query result
			// replaces the earlier.
			ods.put(od.getDate(), od);
		}
		return ods;
	}

    @Override
	public OperDayEntity getODByDate(Date date) {
        Date normalized = OperdayUtil.getStartDate(date);

		OperDayEntity od = null; 
		// Only the first row is used; no error is raised when the named query returns several rows
		// for the date.
		List<OperDayEntity> ods = em.createNamedQuery("getODByDate").setParameter("date", normalized).getResultList();
		if(!ods.isEmpty()){
			od = ods.get(0);
		} 
		// Null means no day exists for the date; this method never creates one.
		return od;
	}

	private OperDayEntity makeNewOD(Date odDate)
    {
        // A null date becomes the start of today, so callers can ask for today without computing
        // it.
        if (odDate == null)
            odDate = OperdayUtil.getStartDate(getCurrentDate());
        OperDayEntity od = new OperDayEntity();
        od.setDate(odDate);
        od.setOpen(true);
        em.persist(od);
        // Flushing writes the row at once, so a later query for the same date in this transaction,
        // such as getODByDate, finds it.
        em.flush();
        return od;
    }

	/**
	 * Get-or-create: a null date means today; an existing day is reused, otherwise a new open day
	 * is persisted.
	 */
	private OperDayEntity getODProcess(Date odDate) {

		if (odDate == null)
			odDate = OperdayUtil.getStartDate(getCurrentDate());
		
		// get current OD
        OperDayEntity od = getODByDate(odDate);
		if (od == null) {
			// or make new OD
			od = makeNewOD(odDate);
			log.info("OD not found, creating new...");
		} else {
			log.info("OD found");
		}
        return od;
	}

	/**
	 * Protected so a subclass can supply a fixed clock; the methods that use the current time go
	 * through here, except regenerateReportsForOpenODs and generateLostReports, which call
	 * Calendar.getInstance directly.
	 */
	protected Date getCurrentDate() {
		return new Date();
	}

    @Override
	public OperDayEntity getCurrentOD() {
	    // ищет в БД операционный день на текущую дату
		Calendar cal = new GregorianCalendar();
		cal.setTime(getCurrentDate());
		// With a bound of 1 the loop checks only today's date; the step back one day runs after
		// the single lookup and does not change the result. Null is returned when no day exists
		// for today, and none is created.
		for (int i = 0, maxDaysLookBeforeCurrent = 1; i < maxDaysLookBeforeCurrent; i++) {
	        Date odDate = OperdayUtil.getStartDate(cal.getTime());

            OperDayEntity od = getODByDate(odDate);
	        
	        if (od!= null) {
				return od;
			}
			cal.add(Calendar.DATE, -1);
		}
    	return null;
	}

	/**
     * @return время в минутах до полуночи, которое считается 
     * за время начала операционного дня для открытых смен.
     */
    @Override
    public int getMinutesToMidnightToWrapOpenedShiftsToNextOD() {
    	// The threshold is read from config on every call, so a change made through the setter
    	// applies to the next shift at once.
    	return getMinutesToMidnightToWrapOpenedShiftsToNextOD(null);
    }

    @Override
    public int getMinutesToMidnightToWrapOpenedShiftsToNextOD(String sessionId) {
        int result;
        try {
            // Any failure, such as a missing or non-numeric value, falls back to -30 and is logged
            // rather than thrown.
            result = Integer.valueOf(conf.getPropertyByName("OD_NEXT_DAY_TIME_FROM_MIDNIGHT_IN_MINUTES"));
        } catch (Exception e) {
            result = OD_NEXT_DAY_TIME_FROM_MIDNIGHT_IN_MINUTES;
            log.error("Can't get value OD_NEXT_DAY_TIME_FROM_MIDNIGHT_IN_MINUTES from config. Will be set default value: {}",
                    OD_NEXT_DAY_TIME_FROM_MIDNIGHT_IN_MINUTES, e);
        }
        return result;
    }

    @Override
    public Integer setMinutesToMidnightToWrapOpenedShiftsToNextOD(final String sessionId, final int minutes) {

    	final int minutesInADay = 1440;
    	final String propertyName = "OD_NEXT_DAY_TIME_FROM_MIDNIGHT_IN_MINUTES";

    	Integer result = null;
    	// Accepts values strictly under a day in either sign: -30 and 1439 are stored, while 1440
    	// or -1500 return null without writing anything.
    	if (Math.abs(minutes) < minutesInADay) {
        	try {
    			conf.setProperty(propertyName, "" + minutes);
    			// The value is read back after writing, so the caller gets what the configuration
    			// now holds; a failure in either step yields null.
    			result = Integer.valueOf(conf.getPropertyByName(propertyName));
    		} catch (Throwable t) {
    			log.warn("an exception was caught while trying to set the property -> NULL will be returned!", t);
    			result = null;
    		}
    	} else {
    		log.warn("the argument is invalid (it specifies longer time than a day!) -> null will be returned!");
    	}
    	
    	return result;
    }

    /**
     * Returns the number of OD counting from today for which the reports re-generation jobs will be launched!
     */
	private int getAmountOfLastOpenedDaysToRegenerateReportsFor() {
		
		int result = LAST_DAYS_AMOUNT_DEFAULT_VALUE;
		
		String value = configuration.getPropertyByName(LAST_DAYS_AMOUNT_PROPERTY_NAME);

		// A blank value keeps the default of 2; a non-numeric or non-positive one is replaced by
		// it with a warning.
		if (value != null && value.trim().length() != 0) {
			try {
				result = Integer.valueOf(value);
			} catch (NumberFormatException nfe) {
				log.warn("An illegal value was specified in the props [key: {}, illegal-value: {}], so the default value [{}] will be used!",
						LAST_DAYS_AMOUNT_PROPERTY_NAME, value, LAST_DAYS_AMOUNT_DEFAULT_VALUE);
				result = LAST_DAYS_AMOUNT_DEFAULT_VALUE;			
			}

			if (result <= 0) {
				log.warn("An illegal value was specified in the props [key: {}, illegal-value: {}]: NON-POSITIVE so the default value [{}] will be used!",
						LAST_DAYS_AMOUNT_PROPERTY_NAME, value, LAST_DAYS_AMOUNT_DEFAULT_VALUE);
				result = LAST_DAYS_AMOUNT_DEFAULT_VALUE;
			}
		} else {
			log.warn("The property [{}] is not specified in the conf file, so the default value of [{}] will be used instead!", LAST_DAYS_AMOUNT_PROPERTY_NAME, LAST_DAYS_AMOUNT_DEFAULT_VALUE);
		}
		
		return result;
	}
	
	/**
	 * возвращает время в минутах от полуночи, которое считается 
	 * за время начала операционного дня для закрытых смен.
	 * 
	 * @see #getMinutesToMidnightToWrapOpenedShiftsToNextOD()
	 */
    @Override
	public int getMinutesFromMidnightToWrapClosedShiftsToPreviousOD() {
    	int result;
    	try{
    		// Reads the same key as getMinutesFromMidnightToPerformODAutoClose, so both always
    		// return the same number.
    		result = Integer.valueOf(conf.getPropertyByName("OD_CURRENT_DAY_TIME_FROM_MIDNIGHT_IN_MINUTES"));
    	} catch(Exception e){
            result = OD_CURRENT_DAY_TIME_FROM_MIDNIGHT_IN_MINUTES;
            log.error("Can't get value OD_CURRENT_DAY_TIME_FROM_MIDNIGHT_IN_MINUTES from config. Will be set default value: {}", 
            		OD_CURRENT_DAY_TIME_FROM_MIDNIGHT_IN_MINUTES, e);
    	}
		return result;
	}

    /**
	 * возвращает время в минутах от полуночи, в которое 
	 * начинается предварительная проверка на закрытие ОД
	 * 
	 * @see #getMinutesToMidnightToWrapOpenedShiftsToNextOD()
	 */
    @Override
	public int getMinutesFromMidnightToPerformPreValidation() {
    	int result;
    	try{
    		// Falls back to -30 on a missing or non-numeric value.
    		result = Integer.valueOf(conf.getPropertyByName("OD_PRE_VALIDATION_TIME_FROM_MIDNIGHT_IN_MINUTES"));
    	} catch(Exception e){
            result = OD_PRE_VALIDATION_TIME_FROM_MIDNIGHT_IN_MINUTES;
            log.error("Can't get value OD_PRE_VALIDATION_TIME_FROM_MIDNIGHT_IN_MINUTES from config. Will be set default value: {}", 
            		OD_PRE_VALIDATION_TIME_FROM_MIDNIGHT_IN_MINUTES, e);
    	}
		return result;
	}

    /**
	 * возвращает время в минутах от полуночи, в которое ОД 
	 * закрывается автоматически
	 * 
	 * @see #getMinutesToMidnightToWrapOpenedShiftsToNextOD()
	 */
    @Override
	public int getMinutesFromMidnightToPerformODAutoClose() {
    	int result;
    	try{
    		// Same key and default as the closed-shift threshold, so the auto-close time and the
    		// wrap of closed shifts cannot be configured apart.
    		result = Integer.valueOf(conf.getPropertyByName("OD_CURRENT_DAY_TIME_FROM_MIDNIGHT_IN_MINUTES"));
    	} catch(Exception e){
            result = OD_CURRENT_DAY_TIME_FROM_MIDNIGHT_IN_MINUTES;
            log.error("Can't get value OD_CURRENT_DAY_TIME_FROM_MIDNIGHT_IN_MINUTES from config. Will be set default value: {}", 
            		OD_CURRENT_DAY_TIME_FROM_MIDNIGHT_IN_MINUTES, e);
    	}
		return result;
    }

	@PostConstruct
	@Override
	public void start() throws Exception {
		log.info("Operational Day Service is started!");
	}

	@Override
	public boolean isClosedOD(Date odDate) {
		boolean result = false;
		try{
			// Unlike getODByDate, the date is matched as given, without normalizing, so a time
			// other than the day start may match no row.
			Query q = em.createQuery("from OperDayEntity where date = :date");
			q.setParameter("date", odDate);
			List<OperDayEntity> list = q.getResultList();
			// Returns true only when exactly one row exists and it is closed; no row, several rows
			// or a query error all give false.
			if(list != null && list.size() == 1){
				OperDayEntity od = list.get(0);
				result = !od.isOpen();
			}
		} catch(Exception e){
			log.error(e.toString(), e);
		}
		return result;
	}

	@Override
	public void stop() {
		log.info("Operational Day Service is stopping...");
		log.info("Operational Day Service is stopped!");
	}
    
    @Override
    public OperDayEntity getODByShift(final ODShiftEntity shift) {
    	
    	OperDayEntity result = null;
    	
    	log.debug("entering getODByShift(ODShiftEntity). The arguments are: shift [id : {}, cashNum: {}, shiftNum: {}, shift-open-at: {}]", 
    			(shift == null? "(NULL)" : shift.getId()), (shift == null? "(NULL)" : shift.getCashNum()), (shift == null? "(NULL)" : shift.getNumShift()), (shift == null? "(NULL)" : shift.getShiftOpen()));

    	if (shift != null) {

    		// The day is found through the shift's membership by the named query; with several
    		// matches an error is logged and the first is taken.
    		Query q = em.createNamedQuery("get-operday-by-shift");
    		q.setParameter("shift", shift);
    		
    		List<OperDayEntity> ods = q.getResultList();
    		
    		log.debug("[{}] ODs this shift [id : {}, cashNum: {}, shiftNum: {}, shift-open-at: {}] belongs to were found in the DB", 
    				ods.size(), shift.getId(), shift.getCashNum(), shift.getNumShift(), shift.getShiftOpen());
    		
    		if (!ods.isEmpty()) {
    			
	    		if (ods.size() > 1) {
	    			log.error("It seems that the DB is INCONSISTENT: more than one [{}] ODs were found by this shift [id : {}, cashNum: {}, shiftNum: {}, shift-open-at: {}]", 
	    					ods.size(), shift.getId(), shift.getCashNum(), shift.getNumShift(), (shift.getShiftOpen() == null? "(null)" : String.format("%tD %1$tT", shift.getShiftOpen())));
	    		}
	    		
	    		// If there is more than one - just take the first one:
				result = ods.get(0);
				
	    	} else {
	    		log.warn("Search OD by null shift.");
	    	}
		} else  {
    		log.warn("The argument is ILLEGAL! So, NULL will be returned!");
		}
    	
    	log.debug(String.format("leaving getODByShift(ODShiftEntity). The result is: OD [day: %s]", (result == null? "(NULL)" : result.getDate())));
    	
    	return result;
    }
    

    @Override
    public boolean reopenOD(final Date day) {
    	
    	boolean result = false;
    	
    	log.debug(String.format("entering reopenOD(Date). The arguments are: day [%s]", day));
    	
    	if (day != null) {
    		
        	// The named query loads the day eagerly; the date is used as passed, without
        	// normalizing.
        	Query q = em.createNamedQuery("get-operday-by-day-eagerly");
    		q.setParameter("day", day);
    		
    		List<OperDayEntity> ods = q.getResultList();
    		
    		if (ods != null && !ods.isEmpty()) {

    			if (ods.size() > 1) {
            		log.error("It seems that the DB is INCONSISTENT! Several [{}] ODs of the same day [{}] were found in the DB!", ods.size(), String.format("%tD", day));
    			}
    			
    			OperDayEntity od = ods.get(0);
    			
    	    	log.debug("The OD [day: {}, open: {}] was found. about to reopen it?", (od == null? "(NULL)" : od.getDate()), (od == null? "(NULL)" : od.isOpen()));
    	    	
    			if (od != null) {
    				if (!od.isOpen()) {
    					log.debug("The OD [{}] was NOT open - opening it...", od.getDate());
    					// Only a closed day is reopened and then queued for report regeneration,
    					// since its reports may now be out of date; an already open day triggers
    					// nothing.
    					od.setOpen(true);
    					od = em.merge(od);
    					
    					// trigger OD reports re-generation...
    					log.debug("about to regenerate [rendered stale] reports for OD [{}]", od.getDate());
    					sendReportsRegenerationRequestForDays(Arrays.asList(od.getDate()));
    	                
		    		} else {
		    			log.debug("The OD [{}] was open already!", od.getDate());
		    		}

    				// True both when the day was reopened now and when it was already open.
    				result = od.isOpen();
    				
		    	} else  {
		    		log.warn("NOT EXPECTED: the OD extracted from the DB is INVALID!");
		    	}
    			
	    	} else  {
	    		log.warn(String.format("impossible to reopen the OD [day: %tD] 'cause it was not found in the DB!", day));
	    	}
	    	
    	} else {
    		log.warn("The argument is NULL -> so, nothing will be done & false will be returned!");
    	}

    	log.debug("leaving reopenOD(Date). The result is: {}", result);
    	
    	return result;
    }
    
    
    @Override
    public List<Date> regenerateReportsForOpenODs() {
    	
    	List<Date> result = new LinkedList<Date>();
    	
    	log.debug("entering regenerateReportsForOpenODs().");
    	
		// Cached after the first call. With the default of 2 and today being the 15th, sinceDay is
		// the start of the 13th, so open days dated the 13th, 14th and 15th are included.
		int daysAmount = getLastDaysAmount();
		
		Calendar cal = Calendar.getInstance(); 
    	cal.add(Calendar.DAY_OF_YEAR, -daysAmount);
    	Date sinceDay = OperdayUtil.getStartDate(cal.getTime());
    	log.debug("sinceDay is: {}", String.format("%tD", sinceDay));

		Map<Date, OperDayEntity> ods = getOpenedODsMap();

		log.debug("[{}] opened operdays were detected. About to regenerate their reports...", ods.size());
		for (Date date : ods.keySet()) {
			
			OperDayEntity od = ods.get(date);
			
			if (date != null && od != null && od.getDate() != null) {
				
				// Days on or after sinceDay qualify; older open days are skipped and get no
				// regeneration.
				if (!od.getDate().before(sinceDay)) {
					result.add(od.getDate());
				}
				
            } else {
            	log.warn("NOT expected: an illegal emtry was found in the map of OD processors!");
            }
		}
		
		log.debug("about to send message to the reports generator... amount of days to regenerate reports for: {}", result.size());
		// The message is sent even when the list is empty; the rebuild runs asynchronously, so the
		// returned dates show only what was requested.
		sendReportsRegenerationRequestForDays(result);
		log.debug("message to the reports generator was sent! So, it is assumed that the reports will be re-generated asynchronously... some time");

		log.debug("leaving regenerateReportsForOpenODs(). The result size is: {}", result.size());
    	
    	return result;
    }
    
    
    @Override
    public List<Date> generateLostReports() {
    	
		List<Date> result = new ArrayList<Date>();
		
		log.debug("entering generateLostReports().");
		
		Integer storagePeriod = getOdReportsStoragePeriod();
		Calendar sinceDate = null;
		Query q;
		
		// With a positive period the query is limited to closed days after today minus that many
		// days; otherwise every closed day is returned.
		if (storagePeriod != null && storagePeriod > 0) {
			
			sinceDate = Calendar.getInstance(); 
	    	sinceDate.add(Calendar.DAY_OF_YEAR, -storagePeriod);
			
			q = em.createNamedQuery("get-closed-operdays-after-date");
			// TemporalType.DATE drops the time part of the cutoff when it is bound.
			q.setParameter("sinceDate", sinceDate.getTime(), TemporalType.DATE);
			
		} else {
			q = em.createNamedQuery("get-closed-operdays");
		}
		
		List<OperDayEntity> closedOds = q.getResultList();
			
		if (closedOds != null && !closedOds.isEmpty()) {
			
			log.debug("[{}] closed ODs since date [{}] were found. About to look-up their reports and generate them if they are absent.", 
					closedOds.size(), sinceDate);
			
			for (OperDayEntity od : closedOds) {

				if (od != null && od.getDate() != null) {

					result.add(od.getDate());
					
					log.debug("about to generate lost reports for OD [{}]", String.format("%tD", od.getDate()));
					
					try {
						// The generator is fetched for each day, and a failure for one day is
						// logged so the remaining days are still processed; the day was already
						// added to the result, so it is listed even if its generation fails.
						IReportGenerator generator = ReportUtil.getReportGenerator();

						if (generator != null) {
							generator.generateLostReports(od.getDate());
						} else {
							log.warn("The GENERATOR was not found! Therefore, no report will not be regenerated!");
						}
					} catch (Exception e) {
						log.warn("Reports generation failure: ", e);
					}
				} else {
					log.warn("NOT expected: an illegal entry was found in the list of closed ODs!");
				}
			}
			
		} else {
			log.debug("No one closed OD was found. Hence, there are no lost reports to generate.");
		}

		log.debug("leaving generateLostReports(). The result size is: {}", result.size());
    	
    	return result;
    }

	/**
	 * Sends one persistent ObjectMessage holding the dates to the queue named by QueueManager.
	 * Every exception is logged and swallowed, so callers never see a failed send.
	 */
	private void sendReportsRegenerationRequestForDays(List<Date> dates) {
			QueueSession session = null;
			QueueConnection connection = null;
			QueueSender sender = null;
			InitialContext jndiContext = null;
			
			try {
				
				jndiContext = new InitialContext();

				// The connection factory is injected by the container and is cast to a queue
				// factory.
				QueueConnectionFactory connectionFactory = (QueueConnectionFactory) cf;
				connection = connectionFactory.createQueueConnection();

	            session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
	            
	            Queue queue = (Queue) jndiContext.lookup(queueManager.getReportsRegenerationQueueName());
	            
	            sender = session.createSender(queue);
				sender.setDeliveryMode(DeliveryMode.PERSISTENT);
				
				// The dates are copied into a new ArrayList, so the message body is a serializable
				// object separate from the caller's list.
				ObjectMessage message = session.createObjectMessage(new ArrayList<Date>(dates));
				
				sender.send(message);
				
	        } catch (Throwable t) {
	        	log.error("An exception was caught while trying to send message to reposts regeneration requester!", t);
	        } finally {
				// Each resource is closed in its own try, so one failed close does not stop the
				// others from being closed.
				try {
					if (null != jndiContext) {
						jndiContext.close();
					}
				} catch (NamingException e) {
					log.error("Couldn't close jndi context", e);
				}
				if (sender != null) {
					try {
						sender.close();
					} catch (JMSException e) {
						log.error("Couldn't close sender", e);
					}
				}
				if (session != null) {
					try {
						session.close();
					} catch (JMSException e) {
						log.error("Couldn't close session", e);
					}
				}
				if (connection != null) {
					try {
						connection.close();
					} catch (JMSException e) {
						log.error("Couldn't close connection", e);
					}
				}
	        }
    }

	private int getLastDaysAmount() {   
		
		// A non-positive value marks the cache as empty; see the field.
		if (lastDaysAmount <= 0){
			// the cached value is not initialized - get from props...
			lastDaysAmount = getAmountOfLastOpenedDaysToRegenerateReportsFor();
		}

		return lastDaysAmount;
	}
	
	@Override
	public OperDayEntity getODShiftShouldBeOpenedWithin(final ODShiftEntity shift) {
		
		OperDayEntity result = null;
		
		log.debug("entering getODShiftShouldBeOpenedWithin(ODShiftEntity). The arguments are: shift [{}]", shift);
		
		// A known open time is required; a shift without one returns null.
		if (shift != null && shift.getShiftOpen() != null) {

			// The wrap rule maps the open time to a normalized day, so a shift opened at 23:45
			// belongs to the next day's row under the default threshold.
			Date day = shift.getShiftOpen() == null? null : getOperDayDateByShiftDates(shift.getShiftOpen());
			
			if (day != null) {

		    	Query q = em.createNamedQuery("getODByDate");
	    		q.setParameter("date", day);
	    		
	    		List<OperDayEntity> ods = q.getResultList();
	    		
	    		if (ods != null && ods.size() > 0) {

		    		if (ods.size() > 1) {
		    			log.error("The DB is inconsistent! Several [{}] ODs were found in the DB for the same day [{}]. Arbitrary one will be used ... for now", 
		    					ods.size(), String.format("%tD", day));
		    		}

		    		result = ods.get(0);
	    		} else {
	    			log.info(String.format("The OD [day: %tD] was not found in the DB. So, a new one will be created!", day));
	    			// Unlike getODByDate, a missing day is created here as open and flushed.
	    			result = makeNewOD(day);
	    		}
			} else {
				log.error("Not expected: failed to get the date of the OD the shift should be attached to!");
			}
		} else {
			log.error("Not expected: an illegal shift was passed to the method to get the OD the shift should be attached to! NULL will be returned!");
		}
		
		log.debug("leaving getODShiftShouldBeOpenedWithin(ODShiftEntity). The result is: oper-day [{}]", result);
		
		return result;
	}

    @Override
    public OperDayPropertiesVO getOperDayProperties(String sessionId) {
        OperDayPropertiesVO operDayPropertiesVO = new OperDayPropertiesVO();
        // Each of the four settings is read in its own try, so one bad value falls back to its
        // default without affecting the others. The wrap threshold comes from conf, the other
        // three from the operday configuration bean.
        int result;
        try {
            result = Integer.valueOf(conf.getPropertyByName("OD_NEXT_DAY_TIME_FROM_MIDNIGHT_IN_MINUTES"));
            operDayPropertiesVO.setNextDayTimeFromMidnightInMinutes(result);
        } catch (Exception e) {
            result = OD_NEXT_DAY_TIME_FROM_MIDNIGHT_IN_MINUTES;
            operDayPropertiesVO.setNextDayTimeFromMidnightInMinutes(result);
            log.error("Can't get value OD_NEXT_DAY_TIME_FROM_MIDNIGHT_IN_MINUTES from config. Will be set default value: {}",
                    OD_NEXT_DAY_TIME_FROM_MIDNIGHT_IN_MINUTES, e);
        }

        try {
            result = Integer.valueOf(configuration
                    .getPropertyByName(CHECK_AMOUNT_DISPLAYED_IN_SEARCH_CHECK_MODE_PROPERTY_NAME));
            operDayPropertiesVO.setCheckAmountDisplayedInSearchCheckMode(result);
        } catch (Exception e) {
            result = CHECK_AMOUNT_DISPLAYED_IN_SEARCH_CHECK_MODE_DEFAULT_VALUE;
            operDayPropertiesVO.setCheckAmountDisplayedInSearchCheckMode(result);
            log.error("Can't get value {} from config. Will be set default value: {}", CHECK_AMOUNT_DISPLAYED_IN_SEARCH_CHECK_MODE_PROPERTY_NAME,
            		CHECK_AMOUNT_DISPLAYED_IN_SEARCH_CHECK_MODE_DEFAULT_VALUE, e);
        }

        try {
            result = Integer.valueOf(configuration
                    .getPropertyByName(PERIOD_ONLINE_CONVERSION_PROPERTY_NAME));
            operDayPropertiesVO.setPeriodOnLineConversion(result);
        } catch (Exception e) {
            result = PERIOD_ONLINE_CONVERSION_DEFAULT_VALUE;
            operDayPropertiesVO.setPeriodOnLineConversion(result);
            log.error("Can't get value {} from config. Will be set default value: {}", PERIOD_ONLINE_CONVERSION_PROPERTY_NAME,
            		PERIOD_ONLINE_CONVERSION_DEFAULT_VALUE, e);
        }

        try {
            result = Integer.valueOf(configuration
                    .getPropertyByName(STORAGE_PERIOD_OF_OPERATING_DAY_REPORT_DATA_PROPERTY_NAME));
            operDayPropertiesVO.setStoragePeriodOfOperatingDayReportData(result);
        } catch (Exception e) {
            result = STORAGE_PERIOD_OF_OPERATING_DAY_REPORT_DATA_DEFAULT_VALUE;
            operDayPropertiesVO.setStoragePeriodOfOperatingDayReportData(result);
            log.error("Can't get value {} from config. Will be set default value: {}",
            		STORAGE_PERIOD_OF_OPERATING_DAY_REPORT_DATA_PROPERTY_NAME, STORAGE_PERIOD_OF_OPERATING_DAY_REPORT_DATA_DEFAULT_VALUE, e);
        }

        return operDayPropertiesVO;
    }

    @Override
    public void setOperDayProperties(String sessionId, OperDayPropertiesVO operDayPropertiesVO) {

        // The wrap threshold goes to conf, while the other three settings are written in one batch
        // to the operday configuration bean, matching where getOperDayProperties reads them.
        conf.setProperty("OD_NEXT_DAY_TIME_FROM_MIDNIGHT_IN_MINUTES", String.valueOf(operDayPropertiesVO.getNextDayTimeFromMidnightInMinutes()));

        HashMap<String, String> properties = new HashMap<String, String>();
        properties.put(CHECK_AMOUNT_DISPLAYED_IN_SEARCH_CHECK_MODE_PROPERTY_NAME, String.valueOf(operDayPropertiesVO
                .getCheckAmountDisplayedInSearchCheckMode()));

        properties.put(PERIOD_ONLINE_CONVERSION_PROPERTY_NAME, String.valueOf(operDayPropertiesVO.getPeriodOnLineConversion()));

        properties.put(STORAGE_PERIOD_OF_OPERATING_DAY_REPORT_DATA_PROPERTY_NAME, String.valueOf(operDayPropertiesVO
                .getStoragePeriodOfOperatingDayReportData()));
        configuration.setProperties(properties);
    }

	private Integer getOdReportsStoragePeriod() {
		// getOperDayProperties never returns null and falls back to 365 on any failure reading the
		// period; a stored zero or negative period leaves the cache null, so it is read again on
		// the next call.
		if (odReportsStoragePeriod == null) {
			OperDayPropertiesVO odProps = getOperDayProperties(null);
			if (odProps != null && odProps.getStoragePeriodOfOperatingDayReportData() > 0) {
				odReportsStoragePeriod = odProps.getStoragePeriodOfOperatingDayReportData();
			}
		}
		return odReportsStoragePeriod;
	}
	
	@Override
	@TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
	public void testMoveShiftsToNextOD(){
		// Gets or creates today's day first; shifts with no open time that sit on earlier days are
		// moved into it.
		OperDayEntity od = getODProcess(null);
		Query q = em.createNamedQuery("get-shifts-where-shiftopen-is-null");
		List<ODShiftEntity> shifts = q.getResultList();
		List<Long> shiftsIds = new ArrayList<Long>();
		for(ODShiftEntity shift : shifts){
			// Compares the date of each shift's current day with today's, so shifts already on
			// today or a later day stay where they are.
			if(shift.getOperDay().getDate().before(od.getDate())){
				shiftsIds.add(shift.getId());
			}
		}
		if(!shiftsIds.isEmpty()){
			// A bulk JPQL update writes straight to the database and bypasses the persistence
			// context, so shift objects already loaded keep their old day reference in memory.
			Query uq = em.createQuery("UPDATE ODShiftEntity SET operDay = :od WHERE id IN (:shiftsIds)");
			uq.setParameter("od", od);
			uq.setParameter("shiftsIds", shiftsIds);
			uq.executeUpdate();
		}
		em.flush();
	}
	
	/*
	 * Перепривязывает смену к операционному дню по дате ее открытия,
	 * если он отличается от текущего дня смены.
	 */
	private void validateShiftODLink(ODShiftEntity shift) {
		// Only shifts with an open time can be relinked; others keep their current day.
		if(shift.getShiftOpen() != null){
			// The day is chosen by the same wrap rule as in processShift. If no day exists for that
			// date, the shift keeps its current link.
			OperDayEntity od = getODByDate(getOperDayDateByShiftDates(shift.getShiftOpen()));
			if(od != null){
				OperDayEntity shiftOd = shift.getOperDay();
				// Compares day dates rather than entities, so a shift already on the right day is
				// not written again.
				if(od.getDate().compareTo(shiftOd.getDate()) != 0){
					// The shift is removed from the old day's set and added to the new one, so
					// both in-memory collections agree with the new link before the merge.
					shift.getOperDay().getShifts().remove(shift);
					shift.setOperDay(od);
					od.getShifts().add(shift);
					em.merge(shift);
					em.flush();
				}
			}
			
		}
	}

}
