/*
 * Sends queued missing-document requests to cash registers. A non-persistent timer created when
 * the bean starts fires every minute. Each run loads the CashDocRequestEntity rows not yet sent,
 * wraps each in a MissedDocumentRequest naming one shift and document number, and hands it to the
 * file transport, addressed to the cash found through the cash manager. Rows whose cash was found
 * are marked sent and merged; the others stay unsent and are retried on the next run.
 */
package ru.vallera.operday.transport.cashrequest;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.EJB;
import javax.ejb.EJBException;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.ejb.Timeout;
import javax.ejb.Timer;
import javax.ejb.TimerConfig;
import javax.ejb.TimerService;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.operday.entity.CashDocRequestEntity;
import ru.vallera.operday.transport.request.cash.DocumentDescription;
import ru.vallera.operday.transport.request.cash.MissedDocumentRequest;
import ru.vallera.setretailx.cash.CashManagerLocal;
import ru.vallera.setretailx.cash.CashVO;
import ru.vallera.setretailx.topology.EnTopologyLevel;
import ru.vallera.setretailx.topology.TopologyAdressVO;
import ru.vallera.setretailx.topology.TopologyRequestVO;
import ru.vallera.transport.api.ITransportFactoryLocal;
import ru.vallera.transport.api.SenderTicket;

@Startup
@Singleton(name = CashDocumentRequest.JNDI_NAME)
@ConcurrencyManagement(value = ConcurrencyManagementType.BEAN)
public class CashDocumentRequest implements CashDocumentRequestLocal {

    private static final Logger log = LoggerFactory.getLogger(CashDocumentRequest.class);

    private static final Serializable TIMER_INFO = CashDocumentRequest.class.getName() + "#TIMER";

    @Resource
    private TimerService timerService;

    @EJB
    private ITransportFactoryLocal trsFactory;

    @EJB
    private CashManagerLocal cashMng;

    @PersistenceContext(unitName = "SETv6-Operday")
    private EntityManager em;

    @PostConstruct
    public void init() {
        long intervalDuration = 1000L*60;
        TimerConfig tc = new TimerConfig(TIMER_INFO, false);
        // The first run comes after one minute and then every 60000 ms. The timer is not
        // persistent, so this startup method creates it anew each time the application starts.
        timerService.createIntervalTimer(intervalDuration, intervalDuration, tc);
    }

    @Timeout
    public void handleTimeout(Timer timer) {
        try {
            List<CashDocRequestEntity> requests = getCashDocRequests();
            for (CashDocRequestEntity request : requests) {
                if (processRequest(translateRequest(request), request)) {
                    // A row is marked only after its packet has been handed to the transport, so a
                    // row whose send throws stays unsent. That exception, however, also stops the
                    // remaining rows of this run.
                    request.setSent(true);
                    em.merge(request);
                }
            }
        } catch (Exception e) {
            log.error("Could not process requests. " + e.getMessage(), e);
            throw new EJBException(e);
        }
    }

    private MissedDocumentRequest translateRequest(CashDocRequestEntity request) {
        MissedDocumentRequest missedRequest = new MissedDocumentRequest();
        missedRequest.setDocuments(Arrays.asList(
                new DocumentDescription[] { new DocumentDescription(request.getNumShift(), request.getDocNum())}
        ));
        return missedRequest;
    }

    private List<CashDocRequestEntity> getCashDocRequests() {
        try {
            // Any query failure is logged and treated as having no pending requests.
            return em.createQuery("select c FROM CashDocRequestEntity c where c.sent = false").getResultList();
        } catch (Exception e) {
            log.error("Error", e);
            return Collections.emptyList();
        }
    }

    private boolean processRequest(MissedDocumentRequest missedRequest, CashDocRequestEntity request) {
        // The cash and shop numbers are unboxed here, so a row with either one null throws and
        // ends the run.
        CashVO cashVO = cashMng.getCashInShop(null, request.getCashNum().intValue(), request.getShopIndex().intValue());
        if (cashVO != null) {
            // Addresses the packet at CASH level by the cash's topology id and tags it with
            // DATA_TYPE, which the interface sets to OPERDAY_TO_CASH.
            SenderTicket ticket = new SenderTicket(ITransportFactoryLocal.EnTransportType.FILE, new TopologyRequestVO(new TopologyAdressVO(EnTopologyLevel.CASH, cashVO.getId().intValue()), Boolean.TRUE), null, DATA_TYPE, null);
            trsFactory.putPacket(ticket, missedRequest);
            // True means only that the packet was passed to putPacket, not that the cash received
            // it.
            return true;
        } else {
            log.error("[processRequest] cash absent in topology; shop #{}, cash #{}", request.getShopIndex(), request.getCashNum());
            return false;
        }
    }

}
