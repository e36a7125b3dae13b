/*
 * Keeps an in-memory map from each open shift to its net sales amount, refreshed by a repeating
 * timer. The bean is a startup singleton, so on creation it registers the timer: the first run
 * comes one minute later, then runs repeat at an interval in minutes read from configuration. Each
 * timer run loads the shifts in state 0, computes purchases minus returns for each one through the
 * counters calculator, and replaces the map contents. Readers only look up the map, so between
 * runs they see the values from the last refresh, and a shift that opened since then is absent.
 */
package ru.vallera.operday.gui.cache;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.DependsOn;
import javax.ejb.EJB;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.ejb.Timeout;
import javax.ejb.Timer;
import javax.ejb.TimerConfig;
import javax.ejb.TimerService;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.log4j.Logger;

import ru.vallera.operday.check.ODShiftEntity;
import ru.vallera.operday.configuration.OperDayConfigurationManagerLocal;
import ru.vallera.operday.process.validation.CountersCalculatorLocal;

/**
 * Cache that contains map of pairs calculated for already OPENED shifts key - ODShiftEntity value - CacheValue which contains amount per shift
 */

@Startup
@Singleton(name = "SET/CacheDeskCache")
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
@DependsOn({ "SET/OperDayConfigurationManager" })
public class CashDeskCacheImpl implements CashDeskCache {

    private static Logger log = Logger.getLogger(CashDeskCacheImpl.class);

    // The map is static and wrapped with a synchronized view, so single get and put calls lock on
    // the map itself, the same lock the refresh holds while it swaps contents.
    private static Map<ODShiftEntity, CacheValue> cache = Collections.synchronizedMap(new HashMap<ODShiftEntity, CacheValue>());

    /**
     * Интервал вызова таймера
     */
    private static final String SALES_INFO_RECALC_TIMEOUT_PROPERTY_NAME = "sales.info.recalc.timeout.in.minutes";

    /**
     * Интервал вызова по-умолчанию
     */
    private static final int SALES_INFO_RECALC_TIMEOUT_DEFAULT_VALUE = 5;

    /**
     * Задержка перед первым вызовом - 1 минута
     */
    private static final long STARTUP_DELAY = 60 * 1000L;

    /**
     * EntityManager
     */
    @PersistenceContext(unitName = "SETv6-Operday")
    protected EntityManager em;

    @Resource
    private TimerService timerService;

    @EJB
    private CountersCalculatorLocal calculator;

    @EJB
    private OperDayConfigurationManagerLocal config;


    @Override
    public CacheValue getCashValue(ODShiftEntity shift) {
        return cache.get(shift);
    }

    @PostConstruct
    public void init() {
        TimerConfig tc = new TimerConfig("CacheDeskCache-Timer", false);
        // The timer is non-persistent, so it is not kept across server restarts and is created
        // again on each start. With the default of 5 minutes the period is 1000 * 60 * 5 = 300000
        // ms.
        timerService.createIntervalTimer(STARTUP_DELAY, 1000 * 60 * getInterval(), tc);
    }


    // Reads the refresh interval in minutes. A missing or non-numeric property is caught and falls
    // back to 5, and so does a value of zero or below; for example "-3" parses to -3 and is then
    // replaced by 5.
    private int getInterval() {

        int result = 0;
        String value = config.getPropertyByName(SALES_INFO_RECALC_TIMEOUT_PROPERTY_NAME);
        try {
            result = Integer.valueOf(value);

        } catch (Throwable t) {
            log.warn(String.format(
                    "An exception was caught while trying to get the sales volume recalc interval value [property name: %s]! The default value [%s] will be used instead!",
                    SALES_INFO_RECALC_TIMEOUT_PROPERTY_NAME, SALES_INFO_RECALC_TIMEOUT_DEFAULT_VALUE));
            result = SALES_INFO_RECALC_TIMEOUT_DEFAULT_VALUE;
        }

        if (result <= 0) {
            log.warn(String
                    .format("Seems, that sales volume recalc interval specified in the properties file is INVALID [set to : %s]! So, the default value [%s] will be used instead!",
                            result, SALES_INFO_RECALC_TIMEOUT_DEFAULT_VALUE));
            result = SALES_INFO_RECALC_TIMEOUT_DEFAULT_VALUE;
        }
        log.debug(String.format("sales volume recalc interval was set to %d [minutes]", result));
        return result;
    }

    @Timeout
    public void handleTimeout(Timer timer) {
        long stopWatch = System.currentTimeMillis();

        // The named query returns shifts for a given state; state 0 selects the open shifts.
        Query q = em.createNamedQuery("get-shifts-by-state");
        // 0 - открытая смена
        q.setParameter("state", 0);
        List<ODShiftEntity> openShifts = q.getResultList();
        // The new values are computed aside and swapped in under the map's lock, so a concurrent
        // reader never sees the map emptied for the refresh.
        Map<ODShiftEntity, CacheValue> values = new HashMap<ODShiftEntity, CacheValue>();
        if (openShifts != null) {
            for (ODShiftEntity shift : openShifts) {
                // Each open shift is computed separately through the calculator, so one refresh
                // costs two calculator calls per open shift.
                CacheValue value = createCacheValue(shift);
                values.put(shift, value);
            }
        }
        if (cache != null) {
            synchronized (cache) {
                cache.clear();
                cache.putAll(values);
            }
        }
        log.debug(String.format("SalesVO of volume for [%s] OPENED shifts were cached. It took %.2f [sec.] to do so.", openShifts == null ? "(NULL)" : openShifts.size(),
                (System.currentTimeMillis() - stopWatch) / 1000.0d));
    }

    // Only the amount is filled in; the cashier field is left null.
    private CacheValue createCacheValue(ODShiftEntity shift) {
        CacheValue value = new CacheValue();
        value.setAmountPerShift(getSumPerShift(shift));
        return value;
    }


    // Computes net sales for a shift directly, without using the cache: purchases minus returns,
    // for example 150000 - 20000 = 130000. The result can be negative when returns exceed
    // purchases.
    @Override
    public long getSumPerShift(ODShiftEntity shift) {
        long cashSumPurchase = calculator.getSumPurchase(shift);
        long cashSumReturn = calculator.getSumReturn(shift);
        return cashSumPurchase - cashSumReturn;
    }

}
