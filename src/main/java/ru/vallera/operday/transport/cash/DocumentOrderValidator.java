/*
 * Finds gaps in the document numbering of open cash shifts and queues re-send requests for the
 * missing numbers. At startup, if configuration enables it, the singleton registers a
 * non-persistent interval timer. Each timeout calls loadNotFoundDocuments, which reads every shift
 * whose state is not 1, sorts its documents by number, drops a trailing Z-report and turns each
 * gap into CashDocRequestEntity objects. The timeout then asks ODUtilBeanLocal to create a request
 * for each one that does not already exist.
 */
package ru.vallera.operday.transport.cash;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.DependsOn;
import javax.ejb.EJB;
import javax.ejb.EJBException;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.ejb.Timeout;
import javax.ejb.Timer;
import javax.ejb.TimerConfig;
import javax.ejb.TimerService;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.commons.lang.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.operday.check.ODDocumentEntity;
import ru.vallera.operday.check.ODShiftEntity;
import ru.vallera.operday.configuration.ConfigurationLocal;
import ru.vallera.operday.entity.CashDocRequestEntity;
import ru.vallera.operday.process.store.ODDocumentsSaver;
import ru.vallera.operday.process.util.ODUtilBeanLocal;

@Startup
@Singleton(name = "SET/DocumentOrderValidator")
@ConcurrencyManagement(value = ConcurrencyManagementType.BEAN)
@TransactionManagement(value = TransactionManagementType.CONTAINER)
@DependsOn("SET/OperDayConfiguration")
public class DocumentOrderValidator implements DocumentOrderValidatorLocal {

    private static final Logger log = LoggerFactory.getLogger(DocumentOrderValidator.class);

    private static final String ORDER_VALIDATOR_INTERVAL = "order_validator_interval";
    private static final String ORDER_VAL_ENABLED = "order_validator_enabled";

    private static final long DEF_INTERVAL_DUR = 1000L * 60 * 15;

    private static final Serializable TIMER_INFO = DocumentOrderValidator.class.getName() + "#TIMER";

    @Resource
    private TimerService timerService;

    @EJB
    private ConfigurationLocal conf;

    @EJB
    private ODUtilBeanLocal odUtilBean;

    @PersistenceContext(unitName = "SETv6-Operday")
    private EntityManager em;

    @PostConstruct
    public void init() {
        if (runTimer()) {
            TimerConfig tc = new TimerConfig(TIMER_INFO, false);
            // The first timeout fires after DEF_INTERVAL_DUR / 3, which is 300000 ms (five
            // minutes), and then repeats every getIntervalDuration() ms. Passing false makes the
            // timer non-persistent, so it is created anew by this method on each start rather than
            // restored.
            timerService.createIntervalTimer(DEF_INTERVAL_DUR / 3, getIntervalDuration(), tc);
        }
    }

    private boolean runTimer() {
        // Defaults to true. If reading or trimming the property throws, for example when
        // getPropertyByName returns null, the error is logged and the timer still starts. Any
        // other trimmed value than "true", in any letter case, disables it.
        Boolean result = true;
        try {
            String value = conf.getPropertyByName(ORDER_VAL_ENABLED);
            result = value.trim().equalsIgnoreCase("TRUE");
        } catch (Exception e) {
            log.error(e.toString());
        }
        return result;
    }

    public long getIntervalDuration() {
        // Falls back to 900000 ms when the property is missing or not a number; a value of "60000"
        // gives a one-minute period. init reads it only once, when it creates the timer.
        return NumberUtils.toLong(conf.getPropertyByName(ORDER_VALIDATOR_INTERVAL), DEF_INTERVAL_DUR);
    }

    @Timeout
    public void handleTimeout(Timer timer) {
        try {
            log.debug("Starting to search missing documents..");
            List<CashDocRequestEntity> notFoundDocuments = loadNotFoundDocuments();

            if (!notFoundDocuments.isEmpty()) {
                log.info("Missing documents count: {}", notFoundDocuments.size());
                for (CashDocRequestEntity request : notFoundDocuments) {
                    log.info("\tMissing document number={}; shift_number={}", request.getDocNum(), request.getNumShift());
                }
            } else {
                log.debug("All documents are saved.");
            }

            // посылаем запросы кассам на досыл
            for (CashDocRequestEntity request : notFoundDocuments) {
                // The existence check stops a later timeout from creating a second request for the
                // same missing document.
                if (!odUtilBean.requestAlreadyExists(request)) {
                    odUtilBean.createRequest(request);
                }
            }
        } catch (Exception e) {
            log.error("Could not search missing documents. " + e.getMessage(), e);
            // Rethrown as EJBException so the container treats this timeout call as failed.
            throw new EJBException(e);
        }
    }

    /**
     * Any exception is logged and yields an empty list, so the timeout queues nothing. This
     * includes a null document number hit during sorting.
     */
    public List<CashDocRequestEntity> loadNotFoundDocuments() {
        try {
            Query q = em.createQuery("select s from ODShiftEntity s where s.state <> :state");
            q.setParameter("state", Integer.valueOf(1));
            List<ODShiftEntity> list = q.getResultList();
            if (list.isEmpty()) {
                return Collections.emptyList();
            }
            List<CashDocRequestEntity> resultList = new ArrayList<CashDocRequestEntity>();
            for (ODShiftEntity shift : list) {
                // Copies the shift's documents so that sorting and removal leave the entity's own
                // collection unchanged.
                List<ODDocumentEntity> docs = new ArrayList<ODDocumentEntity>(shift.getDocuments());
                sortDocsByNumber(docs);
                removeUnorderedDoc(docs);
                if (!docs.isEmpty()) {
                    long minNumber = docs.get(0).getNumber();
                    // Numbers below the smallest saved one also count as missing: if the lowest is
                    // 4, requests are made for 1, 2 and 3.
                    fillInterval(resultList, shift, 0, minNumber);
                }
                for (int i = 1; i < docs.size(); i++) {
                    long number1 = docs.get(i - 1).getNumber();
                    long number2 = docs.get(i).getNumber();
                    // Because the list is sorted, number2 is never below number1, so a difference
                    // above 1 is a gap. For example, 2 and 5 yield requests for 3 and 4, while
                    // equal numbers yield none.
                    if (Math.abs(number1 - number2) > 1) {
                        fillInterval(resultList, shift, number1, number2);
                    }
                }
            }
            return resultList;
        } catch (Exception e) {
            log.error(e.toString(), e);
            return Collections.emptyList();
        }
    }

    /**
     * After sorting, only the last, highest-numbered document is checked. If its number equals
     * ODDocumentsSaver.ZREPORT_NUMBER it is removed, so that number is not treated as part of the
     * sequence and no gap up to it is filled.
     */
    private void removeUnorderedDoc(List<ODDocumentEntity> docs) {
        try {
            if (!docs.isEmpty()) {
                int lastDocNumber = docs.size() - 1;
                ODDocumentEntity lastDoc = docs.get(lastDocNumber);
                if (lastDoc.getNumber() == ODDocumentsSaver.ZREPORT_NUMBER) {
                    docs.remove(lastDocNumber);
                }
            }
        } catch (Exception e) {
            log.error(e.toString(), e);
        }
    }

    private void fillInterval(List<CashDocRequestEntity> resultList, ODShiftEntity shift, long number1, long number2) {
        // Both bounds are exclusive: (0, 3) yields documents 1 and 2, and bounds less than two
        // apart yield nothing. Each request carries the shift's cash number, shift number and shop
        // index.
        for (long number = number1 + 1; number < number2; number++) {
            CashDocRequestEntity request = new CashDocRequestEntity();
            request.setDocNum(number);
            request.setCashNum(shift.getCashNum());
            request.setNumShift(shift.getNumShift());
            request.setShopIndex(shift.getShopIndex());
            resultList.add(request);
        }
    }

    private void sortDocsByNumber(List<ODDocumentEntity> docs)
    {
        // Sorts ascending by number; compareTo on the boxed numbers throws if a number is null.
        Collections.sort(docs, new Comparator<ODDocumentEntity>() {
            @Override
            public int compare(ODDocumentEntity d1, ODDocumentEntity d2) {
                return d1.getNumber().compareTo(d2.getNumber());
            }
        });
    }
}
