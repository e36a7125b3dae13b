/*
 * Builds one export batch from the queue. The query takes the lowest ids, and each row's dataType
 * picks the entity to load by objectId. A found entity is wrapped in its VO and added to the
 * matching catalog list. Every row read is then removed through the same entity manager.
 */
package ru.vallera.operday.exporter;

import java.util.List;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.operday.check.ODIntroductionEntity;
import ru.vallera.operday.check.ODPurchaseEntity;
import ru.vallera.operday.check.ODReportShiftEntity;
import ru.vallera.operday.check.ODWithdrawalEntity;
import ru.vallera.operday.entity.OOutErpDocumentEntity;
import ru.vallera.operday.exporter.vo.OperdayDocumentsCatalogVO;
import ru.vallera.operday.exporter.vo.cashinout.IntroductionVO;
import ru.vallera.operday.exporter.vo.cashinout.WithdrawalVO;
import ru.vallera.operday.exporter.vo.purchase.PurchaseVO;
import ru.vallera.operday.exporter.vo.zreport.ZReportVO;

/**
 * Reads the ERP export queue oldest first, at most BATCH_SIZE rows a call. A row of a kind the
 * export has no VO for (payment transactions) or of a document that is gone is dropped too.
 */
@Stateless
public class OperdayDocumentsExporterBean implements OperdayDocumentsExporter {

    private static final Logger log = LoggerFactory.getLogger(OperdayDocumentsExporterBean.class);

    /**
     * Upper bound on rows per call: a queue of 1200 rows is drained over three calls taking 500,
     * 500 and 200.
     */
    private static final int BATCH_SIZE = 500;

    @PersistenceContext(unitName = "SETv6-Operday")
    protected EntityManager em;

    @Override
    public OperdayDocumentsCatalogVO getDocumentsForExport() {
        OperdayDocumentsCatalogVO result = new OperdayDocumentsCatalogVO();
        // Ordering by id with setMaxResults takes the lowest ids still in the table. An empty
        // table yields a catalog whose four lists are empty.
        List<OOutErpDocumentEntity> rows = em.createQuery("SELECT o FROM OOutErpDocumentEntity o ORDER BY o.id", OOutErpDocumentEntity.class)
                .setMaxResults(BATCH_SIZE).getResultList();
        for (OOutErpDocumentEntity row : rows) {
            Long id = row.getObjectId();
            String type = row.getDataType();
            // dataType holds the simple class name the sender wrote, so it is compared with each
            // entity's getSimpleName. A name that matches no branch, such as
            // ODPaymentTransactionEntity's, falls through, and only the row removal runs.
            if (ODPurchaseEntity.class.getSimpleName().equals(type)) {
                ODPurchaseEntity doc = em.find(ODPurchaseEntity.class, id);
                // em.find returns null when the document row no longer exists; the queue row is
                // still removed below.
                if (doc != null) {
                    result.getPurchases().add(new PurchaseVO(doc));
                }
            } else if (ODReportShiftEntity.class.getSimpleName().equals(type)) {
                ODReportShiftEntity doc = em.find(ODReportShiftEntity.class, id);
                if (doc != null) {
                    result.getzReports().add(new ZReportVO(doc));
                }
            } else if (ODWithdrawalEntity.class.getSimpleName().equals(type)) {
                ODWithdrawalEntity doc = em.find(ODWithdrawalEntity.class, id);
                if (doc != null) {
                    result.getWithdrawals().add(new WithdrawalVO(doc));
                }
            } else if (ODIntroductionEntity.class.getSimpleName().equals(type)) {
                ODIntroductionEntity doc = em.find(ODIntroductionEntity.class, id);
                if (doc != null) {
                    result.getIntroductions().add(new IntroductionVO(doc));
                }
            }
            // Runs for each row whatever its type or lookup result, so once the transaction
            // commits no row read here stays in the queue.
            em.remove(row);
        }
        log.debug("[{}] queued rows taken for the ERP export", rows.size());
        return result;
    }
}
