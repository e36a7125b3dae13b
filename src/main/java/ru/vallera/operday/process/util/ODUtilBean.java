/*
 * Stateless EJB helper for inbound operday file processing, with all persistence going through one
 * injected EntityManager for the SETv6-Operday unit. It records whether an inbound file was
 * processed and looks up an entity's id by guid and version. It also creates, checks, deletes and
 * flags CashDocRequestEntity rows, matched by shift number, document number, shop index and cash
 * number. The three REQUIRES_NEW methods commit in their own transaction, independent of the
 * caller's.
 */
package ru.vallera.operday.process.util;

import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.operday.check.ODDocumentEntity;
import ru.vallera.operday.entity.CashDocRequestEntity;
import ru.vallera.operday.entity.ODInboundFileEntity;
import ru.vallera.operday.entity.ODNotProcessedInboundFileEntity;
import ru.vallera.operday.transport.processing.OperDayMessageProcessor;
import ru.vallera.pos.PKGeneratedGuidVersion;

@Stateless
public class ODUtilBean implements ODUtilBeanLocal {
    
    private static final Logger log = LoggerFactory.getLogger(ODUtilBean.class);
    
    @PersistenceContext(unitName = "SETv6-Operday")
    protected EntityManager em;
    
    /**
     * Only OK and ERROR change anything; every other status falls to the default branch and leaves
     * the message as it is. Both branches use merge, which inserts or updates by id.
     */
    @Override
    public void changeMessageStatus(ODInboundFileEntity message, OperDayMessageProcessor.Status status) {
        switch (status) {
            case OK:
                log.debug("[OperDay] ODInboundFileEntity with id={} from cash number {} processed successfully.", 
                    message.getId(),
                    message.getCashNumber());
                message.setInboundFileStatus(ODInboundFileEntity.InboundFileStatus.FILE_TRANSACTION_OK);
                em.merge(message);
        
                break;

            case ERROR:
                log.error("[OperDay] Couldn't process ODInboundFileEntity with id={} from shop number{} cash number {}", 
                    message.getId(),
                    message.getShopNumber(),
                    message.getCashNumber());
        
                // ERROR also saves the file's id, shop and cash numbers, document count and path
                // as a not-processed record with the same id, so merging again for that id updates
                // one record instead of adding another.
                ODNotProcessedInboundFileEntity notProcessedFile = new ODNotProcessedInboundFileEntity();
                notProcessedFile.setId(message.getId());
                notProcessedFile.setCashNumber(message.getCashNumber());
                notProcessedFile.setDocsCount(message.getDocsCount());
                notProcessedFile.setFilePath(message.getFilePath());
                notProcessedFile.setShopNumber(message.getShopNumber());
                em.merge(notProcessedFile);
                
                message.setInboundFileStatus(ODInboundFileEntity.InboundFileStatus.FILE_TRANSACTION_ERROR);
                em.merge(message);
                break;

            default:
                break;
        }
        
    }

    /**
     * The JPQL entity name is taken from the runtime class's simple name, which relies on the JPA
     * default entity name. Returns the first id among rows with that guid and version, or null
     * when none match.
     */
    @Override
    public Long getId(PKGeneratedGuidVersion entity) {
        
        String name = entity.getClass().getSimpleName();
        String queryString = "SELECT t.id FROM " + name + " AS t WHERE t.guid = :guid AND t.version = :version";
        Query query = em.createQuery(queryString);
        query.setParameter("guid", entity.getGuid());
        query.setParameter("version", entity.getVersion());
        List<Long> result = query.getResultList();
        if (result != null && !result.isEmpty()) {
            return result.get(0);
        }
        return null;
    }

    /**
     * Runs in a new transaction, so the deletions commit on their own. Matches on the document's
     * shift number, shop index and cash number plus its number, logs the first match and removes
     * every match. Any exception, including a null shift, is logged and swallowed.
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void checkRequestedDocument(ODDocumentEntity doc) {
        try {
            Query q = em.createQuery("select r from CashDocRequestEntity r where r.numShift = :numShift and r.docNum = :docNum and r.shopIndex = :shop and r.cashNum = :cash");
            q.setParameter("numShift", doc.getShift().getNumShift());
            q.setParameter("docNum", doc.getNumber());
            q.setParameter("shop", doc.getShift().getShopIndex());
            q.setParameter("cash", doc.getShift().getCashNum());
            List<CashDocRequestEntity> list = q.getResultList();
            if (!list.isEmpty() && log.isInfoEnabled()) {
                log.info("Received requested document");
                log.info("Document: {}", doc);
                log.info("Request: {}", list.get(0));
            }
            for (CashDocRequestEntity request : list) {
                em.remove(request);
            }
        } catch (Exception e) {
            log.error("Can't check requested document", e);
        }
    }
    
    /**
     * Same four-field match, read from the request itself; one row is enough to prove existence. A
     * failure returns false, which reads the same as no request.
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public boolean requestAlreadyExists(CashDocRequestEntity doc) {
        try {
            Query q = em.createQuery("select r from CashDocRequestEntity r where r.numShift = :numShift and r.docNum = :docNum and r.shopIndex = :shop and r.cashNum = :cash");
            q.setParameter("numShift", doc.getNumShift());
            q.setParameter("docNum", doc.getDocNum());
            q.setParameter("shop", doc.getShopIndex());
            q.setParameter("cash", doc.getCashNum());
            q.setMaxResults(1);
            List<CashDocRequestEntity> list = q.getResultList();
            return !list.isEmpty();
        } catch (Exception e) {
            log.error("Can't check requested document", e);
            return false;
        }
    }

    /**
     * Exceptions from persist are printed and swallowed; the row is written when the new
     * transaction commits after the method returns.
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void createRequest(CashDocRequestEntity request) {
        try {
            em.persist(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * No transaction attribute, so it joins the caller's transaction under the EJB default. The
     * bulk update bypasses the persistence context, so an already loaded managed request keeps its
     * old sent value until refreshed.
     */
    @Override
    public void setCashDocRequestSent(CashDocRequestEntity request) {
        try {
            Query q = em.createQuery("update CashDocRequestEntity as r set r.sent = true where r = :request");
            q.setParameter("request", request);
            q.executeUpdate();
        } catch (Exception e) {
            log.error(e.toString(), e);
        }
    }
    
}
