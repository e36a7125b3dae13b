/*
 * A startup singleton timer re-queues fiscal documents for the ERP integration module whenever the
 * fiscal.info.need.reload property is true. It reads shop, day, cash, shift and document filters
 * from an XML file in the module config directory. It then selects matching registered purchases
 * and Z-reports and persists one OOutErpDocumentEntity per selected id. The five filter fields are
 * shared state: fillFilterParams must succeed before the two find methods read them, and a null
 * field leaves that filter off. After each flagged tick the flag is set back to false, so every
 * request runs once.
 */
package ru.vallera.operday.transport.sending.erpi;

import java.io.File;
import java.util.Date;
import java.util.List;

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
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import ru.vallera.operday.check.ODCheckStatus;
import ru.vallera.operday.check.ODPurchaseEntity;
import ru.vallera.operday.check.ODReportShiftEntity;
import ru.vallera.operday.configuration.OperDayConfigurationManagerLocal;
import ru.vallera.operday.entity.OOutErpDocumentEntity;

@Startup
@Singleton(name = "SET/RequestExistFiscalInfo")
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
@DependsOn(value="SET/OperDayConfigurationManager")
public class ReRequestExistFiscalInfo implements ReRequestExistFiscalInfoLocal {

    private static final Logger log = LoggerFactory.getLogger(ReRequestExistFiscalInfo.class);

    /**
     * Property acting as the one-shot trigger; handleTimeout sets it back to false.
     */
    private static final String FISCAL_INFO_NEED_RELOAD = "fiscal.info.need.reload";
    /**
     * Property naming the filter XML file, resolved relative to the module config path.
     */
    private static final String RELOAD_CONFIG_FILE_NAME = "fiscal.info.reload.config";
    private static final String REASK_INTERVAL_DURATION = "fiscal.info.reload.interval.duration";

    @Resource
    private TimerService timerService;
    @PersistenceContext(unitName = "SETv6-Operday")
    protected EntityManager em; 

    @EJB
    private OperDayConfigurationManagerLocal config;
    
    /**
     * Filter fields filled by fillFilterParams and read by the find methods; null means the filter
     * is not applied.
     */
    private Long shopIndex = null;
    private Date operDay = null;
    private Long cashNumber = null;
    private Long shiftNumber = null;
    private Long docNumber = null;

    @PostConstruct
    public void init() {
    	// Without configuration no interval can be read, so no timer is created and re-requests
    	// never run.
    	if(config != null) {
	        // A missing or non-numeric property counts as 0, so no timer is started; the value is
	        // in milliseconds.
	        Long duration = ParseMethods.parseLongWithDefValue(config.getPropertyByName(REASK_INTERVAL_DURATION), 0L);
	        if(duration > 0) {
	            // Non-persistent timer, created again by init at every startup, using the
	            // configured interval for both the first delay and the period.
	            TimerConfig tc = new TimerConfig("ReRequestExistFiscalInfo", false);
	            timerService.createIntervalTimer(duration, duration, tc);
	            log.info("timer for mechanism re-asking fiscal info started with duration - " + duration);
	        } else
	        	log.error("Not specified duration interval, timer for mechanism re-asking fiscal info  didn`t start, duration interval = 0");
    	} else
    		log.error("Config didn`t load and timer didn`t started");
    }
    
    /**
     * REQUIRES_NEW gives each tick its own transaction, so the queued rows commit when the method
     * returns.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    @Timeout
    public void handleTimeout(Timer timer) {
    	
        String         needReload = config.getPropertyByName(FISCAL_INFO_NEED_RELOAD);
        String       xmlWithFilter  = config.getPropertyByName(RELOAD_CONFIG_FILE_NAME);
        log.debug("needReload [{}], xmlWithFilter [{}]", needReload, xmlWithFilter);
        
        // The flag is compared case-insensitively but untrimmed, so true and True pass while "
        // true" does not. Unflagged ticks return at once and do nothing else.
        if(needReload == null || !"TRUE".equals(needReload.toUpperCase())) {
            return;
        }

        // An empty file name or a failed filter parse skips all queuing, yet the flag is still
        // reset below.
        if(xmlWithFilter != null && xmlWithFilter.length() > 0) 
        if(fillFilterParams(xmlWithFilter)) {
            Runtime runtime   = Runtime.getRuntime();
            // The start time is taken only with info logging on, because only the closing info log
            // uses it.
            long    stopWatch = 0L;
            
            if(log.isInfoEnabled()) {
                stopWatch = System.currentTimeMillis();
                log.info(String.format("About to re-request documents for [shop: %s, day: %s, cashNum: %s, shiftNum: %s, docNum: %s]"
                , shopIndex, (operDay == null ? "(NULL)" : String.format("%tD", operDay)), cashNumber, shiftNumber, docNumber));
            } /*if*/
            
            // Purchases are queued before Z-reports, each in its own batch tagged by entity class
            // name.
            List<Long> documents = findCompatiblePurchases();
            if(documents != null && documents.size() > 0) {
                processEntity(documents, ODPurchaseEntity.class.getSimpleName());
                log.info(String.format("[%s] Purchases placed in queue for re-sending to ERPIntegration module. Free memory left: %.2f Mb/%.2f Mb", documents.size(), (runtime.freeMemory() / 1024.0 / 1024.0), (runtime.totalMemory() / 1024.0 / 1024.0)));
            } /*if purchases*/

            documents = findCompatibleZReports();
            if(documents != null && documents.size() > 0) {
                processEntity(documents, ODReportShiftEntity.class.getSimpleName());
                log.info(String.format("[%s] Z-reports placed in queue for re-sending to ERPIntegration module. Free memory left: %.2f Mb/%.2f Mb", documents.size(), (runtime.freeMemory() / 1024.0 / 1024.0), (runtime.totalMemory() / 1024.0 / 1024.0)));
            } /*if zReport */

            if(log.isInfoEnabled()) {
            	      log.info(String.format("Processing of re-request documents for [shop: %s, day: %s, cashNum: %s, shiftNum: %s, docNum: %s] complete. It took %.2f [sec.]"
                , shopIndex, (operDay == null ? "(NULL)" : String.format("%tD", operDay)), cashNumber, shiftNumber, docNumber
                , ((System.currentTimeMillis() - stopWatch) / 1000.0)
                ));
            } /*if*/
           
        } /*if xmlWithFilter*/        	
        
        // Runs on every flagged tick whatever happened above, so a new re-request needs the
        // property set to true again.
        config.setProperty(FISCAL_INFO_NEED_RELOAD, "false");
        
    }
    
    /**
     * Each id becomes a new queue entity whose data type is the simple class name, such as
     * ODPurchaseEntity. Ids are persisted without looking for earlier entries, so a repeated
     * request queues them again.
     */
    private void processEntity(List<Long> ids, String classOfEntity) {
        for (Long id : ids) {
            OOutErpDocumentEntity erpMessage = new OOutErpDocumentEntity();
            erpMessage.setObjectId(id);
            erpMessage.setDataType(classOfEntity);
            em.persist(erpMessage);
        }
    }
    
    /**
     * This function used to find Z-reports which need to re-request, with specified filters
     *
     * @return List<Long>
     */
    private List<Long> findCompatibleZReports() {
        // Only Z-reports are selected, and each non-null filter appends one AND clause. For
        // example, shopIndex 5 and cashNumber 2 alone give WHERE p.reportZ = true AND
        // p.shift.shopIndex = :shopIndex AND p.shift.cashNum = :cashNum.
        String             queryString = "SELECT p.id FROM ODReportShiftEntity p WHERE p.reportZ = true ";
        
        if(operDay != null) {
        	queryString += " AND p.shift.operDay.date = :operDay";
        }
        
        if(shopIndex != null) {
        	queryString += " AND p.shift.shopIndex = :shopIndex";
        }

        if(cashNumber != null) {
        	queryString += " AND p.shift.cashNum = :cashNum";
        }

        if(shiftNumber != null) {
        	queryString += " AND p.shift.numShift = :shiftNum";
        }

        if(docNumber != null) {
        	queryString += " AND p.number = :docNumber";
        }
        
        // Parameters are bound under the same null checks as the clauses. Binding a parameter
        // whose clause is absent makes JPA throw IllegalArgumentException, so the two blocks must
        // change together.
        Query              query = em.createQuery(queryString);
        
        if(operDay != null) {
        	query.setParameter("operDay", operDay);
        }
        
        if(shopIndex != null) {
        	query.setParameter("shopIndex", shopIndex);
        }

        if(cashNumber != null) {
        	query.setParameter("cashNum", cashNumber);
        }

        if(shiftNumber != null) {
        	query.setParameter("shiftNum", shiftNumber);
        }

        if(docNumber != null) {
        	query.setParameter("docNumber", docNumber);
        }

        return query.getResultList();

    }
    
    /**
     * This function used to find purchases which need to re-request, with specified filters
     *
     * @return List<Long>
     */
    private List<Long> findCompatiblePurchases() {
        // Same filter scheme as findCompatibleZReports, but limited to purchases whose check
        // status is Registered.
        String             queryString = "SELECT p.id FROM ODPurchaseEntity p WHERE p.checkStatus = :status ";
        
        if(operDay != null) {
        	queryString += " AND p.shift.operDay.date = :operDay";
        }
        
        if(shopIndex != null) {
        	queryString += " AND p.shift.shopIndex = :shopIndex";
        }

        if(cashNumber != null) {
        	queryString += " AND p.shift.cashNum = :cashNum";
        }

        if(shiftNumber != null) {
        	queryString += " AND p.shift.numShift = :shiftNum";
        }

        if(docNumber != null) {
        	queryString += " AND p.number = :docNumber";
        }
        
        Query              query = em.createQuery(queryString);
        query.setParameter("status", ODCheckStatus.Registered);
        
        if(operDay != null) {
        	query.setParameter("operDay", operDay);
        }
        
        if(shopIndex != null) {
        	query.setParameter("shopIndex", shopIndex);
        }

        if(cashNumber != null) {
        	query.setParameter("cashNum", cashNumber);
        }

        if(shiftNumber != null) {
        	query.setParameter("shiftNum", shiftNumber);
        }

        if(docNumber != null) {
        	query.setParameter("docNumber", docNumber);
        }

        return query.getResultList();

    }
    
    private boolean fillFilterParams(String xmlWithFilter) {
        boolean result = true;
        try {
                // A missing file or malformed XML throws here and is caught below, making the
                // method return false.
                File  xmlConfigFile = new File(config.getModuleConfigPath() + File.separator + xmlWithFilter);
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                // do not resolve external entities from the filter file
                dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbFactory.setExpandEntityReferences(false);
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                Document doc = dBuilder.parse(xmlConfigFile);
                
                //optional, but recommended
                doc.getDocumentElement().normalize();
                NodeList nodes;
                String   value;
                
                nodes = doc.getElementsByTagName("ShopIndex");
                // Reads the text of the first matching element, and a missing tag or empty element
                // yields "", which parses to null and turns the filter off. For example,
                // <ShopIndex>12</ShopIndex> gives 12 and <ShopIndex/> gives null.
                value = (nodes != null && nodes.getLength() != 0 && nodes.item(0).getChildNodes() != null && nodes.item(0).getChildNodes().getLength() != 0 ? nodes.item(0).getChildNodes().item(0).getNodeValue() : "");
                // Non-numeric text also gives null, dropping that filter without any error.
                shopIndex = ParseMethods.parseLongWithDefValue(value, null);

                nodes = doc.getElementsByTagName("OperDay");
                value = (nodes != null && nodes.getLength() != 0 && nodes.item(0).getChildNodes() != null && nodes.item(0).getChildNodes().getLength() != 0 ? nodes.item(0).getChildNodes().item(0).getNodeValue() : "");
                // Reset first so that a blank or unparsable day in this file never keeps an
                // earlier file's value.
                operDay = null;
                if(value == null || value.trim().length() == 0) {
                } else
                try { 
            		// Parsed as an XML Schema date through ParseMethods.getDate; a failure is
            		// logged and leaves the day filter off.
            		operDay = ParseMethods.getDate(value); 
                } catch (Throwable t) {
            		log.warn(String.format("An exception was caught while trying to transform the day argument %s to Date! So, NULL will be used", value), t);
                	operDay = null;
                }
                
                nodes = doc.getElementsByTagName("CashNumber");
                value = (nodes != null && nodes.getLength() > 0 && nodes.item(0).getChildNodes().getLength() > 0 ? nodes.item(0).getChildNodes().item(0).getNodeValue() : "");
                cashNumber = ParseMethods.parseLongWithDefValue(value, null);

                nodes = doc.getElementsByTagName("ShiftNumber");
                value = (nodes != null && nodes.getLength() > 0 && nodes.item(0).getChildNodes().getLength() > 0 ? nodes.item(0).getChildNodes().item(0).getNodeValue() : "");
                shiftNumber = ParseMethods.parseLongWithDefValue(value, null);

                nodes = doc.getElementsByTagName("DocNumber");
                value = (nodes != null && nodes.getLength() > 0 && nodes.item(0).getChildNodes().getLength() > 0 ? nodes.item(0).getChildNodes().item(0).getNodeValue() : "");
                docNumber = ParseMethods.parseLongWithDefValue(value, null);

                log.info("Settings for reloading ShopIndex=" + shopIndex + " OperDay=" + operDay + " CashNumber=" + cashNumber + " ShiftNumber=" + shiftNumber + " DocNumber=" + docNumber);
                
        } catch (Exception e) {
            // Fields assigned before the failure keep their new values, but handleTimeout reads
            // them only after a successful parse, which assigns all five.
            result = false;
            log.error("ERRORRR!!!", e);
        }
        return result;
    }

}
