/*
 * Processes one document received from a cash register as a serialized transfer object, in its own
 * new transaction. The payload bytes are deserialized into an ASObject. The object type code then
 * maps it to a purchase, shift report, withdrawal or introduction entity. Payment transactions
 * take a separate path, and cash-online objects are acknowledged without further work. For load
 * messages, a mapped document passes in a fixed order through the check, save, card, validation,
 * shift and sender beans via acceptVisitor, and the operational day of its shift is reopened if
 * closed; otherwise the document goes to the remover.
 */
package ru.vallera.operday.process.documents;

import flex.messaging.io.amf.ASObject;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.commons.amf.io.Utils;
import ru.vallera.operday.check.ODDocumentEntity;
import ru.vallera.operday.check.ODPaymentTransactionEntity;
import ru.vallera.operday.check.ODShiftEntity;
import ru.vallera.operday.check.amf.IntroductionEntityDeserializer;
import ru.vallera.operday.check.amf.PaymentTransactionEntityDeserializer;
import ru.vallera.operday.check.amf.PurchaseEntityDeserializer;
import ru.vallera.operday.check.amf.ReportShiftEntityDeserializer;
import ru.vallera.operday.check.amf.WithdrawalEntityDeserializer;
import ru.vallera.operday.entity.OperDayEntity;
import ru.vallera.operday.process.OperDayServiceLocal;
import ru.vallera.operday.process.sender.ODDocumentsSenderLocal;
import ru.vallera.operday.process.shifts.OperDayShiftsManagerLocal;
import ru.vallera.operday.process.store.ODDocumentsRemoverLocal;
import ru.vallera.operday.process.store.ODDocumentsSaverLocal;
import ru.vallera.operday.process.store.PurchaseToCardsSaverLocal;
import ru.vallera.operday.process.util.ODUtilBeanLocal;
import ru.vallera.operday.process.validation.DocumentValidatorLocal;
import ru.vallera.transport.DataTypesEnum;
import ru.vallera.transport.TransferObject;

/**
 * Stateless bean whose injected beans are the visitors and services of the processing path;
 * docSaver serves both as a document visitor and for saving payment transactions.
 */
@Stateless
public class DocumentManager implements DocumentManagerLocal {

    private static final Logger log = LoggerFactory.getLogger(DocumentManager.class);

    @EJB
    private DocumentValidatorLocal docValidator;

    @EJB
    private OperDayShiftsManagerLocal operDayShiftsManager;

    @EJB
    private OperDayServiceLocal odService;

    @EJB
    private ODDocumentsSaverLocal docSaver;

    @EJB
    private PurchaseToCardsSaverLocal purchaseToCards;

    @EJB
    private ODUtilBeanLocal odUtilBean;

    @EJB
    private ODDocumentsRemoverLocal docRemover;

    @EJB
    private ODDocumentsSenderLocal docSender;

    @PersistenceContext(unitName = "SETv6-Operday")
    protected EntityManager em;

    /**
     * REQUIRES_NEW gives each document its own transaction, separate from the caller's, so a
     * RuntimeException thrown here, such as the one for an unknown type, rolls back only this
     * document's work.
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public DocumentProcessingStatus processDocument(TransferObject object) {
        ASObject docAsObject = null;

        try {
            // A RuntimeException during deserialization is taken to mean the server is shutting
            // down, so SHUTDOWN is returned without touching the document; any other exception is
            // logged and ERROR is returned without processing the document.
            docAsObject = Utils.deserialize((byte[]) object.serializableObject);
        } catch (RuntimeException rte) {
            log.error("WFLY-1247 work-around procedure activated: seems that the server is being shut down!", rte);
            return DocumentProcessingStatus.SHUTDOWN;
        } catch (Exception e) {
            log.error("Couldn't deserialize document.", e);
            return DocumentProcessingStatus.ERROR;
        }

        // extractDoc returns null for every type code it does not map, including cash-online and
        // payment transactions; those cases are sorted out below.
        ODDocumentEntity doc = extractDoc(object, docAsObject);
        if (null == doc) {
            // Cash-online objects are acknowledged with OK and nothing else is done with them.
            if (object.objectType == DataTypesEnum.CASHONLINE_TYPE.code) {
                return DocumentProcessingStatus.OK;
            } else if (object.objectType == DataTypesEnum.PAYMENT_TRANSACTION_TYPE.code) {
                log.info("DocumentManager - processDocument ODPaymentTransactionEntity");
                processPaymentTransaction(docAsObject);
            } else {
                // Any other unmapped code throws instead of returning a status, so the caller gets
                // an exception rather than ERROR.
                throw new RuntimeException("С кассы пришел документ неизвестного типа " + object.objectType);
            }
        } else {
            // object.load chooses between saving the document (true) and removing it (false).
            processODDocumentEntity(object.load, doc);
        }
        return DocumentProcessingStatus.OK;
    }

    /**
     * The ASObject is mapped by the payment-transaction deserializer rather than by extractDoc.
     */
    private void processPaymentTransaction(ASObject docAsObject) {
        ODPaymentTransactionEntity transaction = PaymentTransactionEntityDeserializer.process(docAsObject);
        /* persists the transaction, then sends it to ERPI */
        docSaver.savePaymentTransactionEntity(transaction);
        docSender.sendTransactionToERPI(transaction);
    }

    /**
     * Timing is taken only when debug logging is on; otherwise stopWatch stays 0 and the closing
     * debug line is skipped.
     */
    private void processODDocumentEntity(boolean load, ODDocumentEntity doc) {
        long stopWatch = 0;
        if (log.isDebugEnabled()) {
            stopWatch = System.currentTimeMillis();
            log.debug("entering processDocument(TransferObject)....");
        }

        // On load the steps run in order: prepare, save, card data, validation, shift handling,
        // sending, then the OD check, so every later visitor sees the document after the saver has
        // handled it.
        if (load) {
            if (log.isInfoEnabled()) {
                log.info(logDocument(doc));
            }
            /* 1. Let's prepare the Doc */
            odUtilBean.checkRequestedDocument(doc);

            /* 2. Let's persist it */
            doc.acceptVisitor(docSaver);

            // Сохраняет информацию по карточке в базу
            doc.acceptVisitor(purchaseToCards);

            // Проверяет документ
            doc.acceptVisitor(docValidator);

            // Передает документ менеджеру смен
            ODShiftEntity shift = doc.getShift();
            // The shift is read before the shifts manager visits the document, so the OD lookup
            // below uses the shift reference the document held at that point.
            doc.acceptVisitor(operDayShiftsManager);

            /* 3. Send the ODDocumentEntity to ERP Interface (ERPI) */
            doc.acceptVisitor(docSender);

            /* 4. reopen the OD of the shift, should it be closed */
            OperDayEntity od = odService.getODByShift(shift);
            // A found OD with a date is reopened by that date only when it is closed; a missing OD
            // or date is only logged as a warning, and processing still reports OK.
            if (od != null && od.getDate() != null) {
                if (!od.isOpen()) {
                    odService.reopenOD(od.getDate());
                }
            } else {
                if (log.isWarnEnabled()) {
                    log.warn(String.format("The OD was not found for this document [fiscal-doc-num: %s, shift [fiscal-num: %s, num-shift: %s]]. "
                            + "Though? maybe this is the first document of the day - so, do not warry... yet.",
                            doc.getFiscalDocNum(),
                            (doc.getShift() == null ? "(null)" : doc.getShift().getFiscalNum()),
                            (doc.getShift() == null ? "(null)" : doc.getShift().getNumShift())
                    ));
                }
            }
        } else {
            // When load is false, only the remover runs; none of the saving, validation, sending
            // or OD steps happen.
            doc.acceptVisitor(docRemover);
        }

        if (log.isDebugEnabled()) {
            // For example, with stopWatch at 1000 ms and the current time at 3500 ms, the log
            // shows 2.50 seconds.
            log.debug(String.format("leaving processDocument(TransferObject). It took %.2f [sec.] to process the request", ((System.currentTimeMillis() - stopWatch) / 1000.0)));
        }
    }

    /**
     * Compares objectType with four type codes in separate ifs; with distinct codes at most one
     * deserializer runs, and any other code leaves doc null.
     */
    private ODDocumentEntity extractDoc(TransferObject object, ASObject docASObject) {
        ODDocumentEntity doc = null;
        if (log.isDebugEnabled()) {
            log.debug(String.format("entering extractDoc(TransferObject, ASObject). The arguments are: object [type: %s]",
                    (object == null ? "(NULL)" : object.objectType)));
        }

        if (object.objectType == DataTypesEnum.PURCHASE_TYPE.code) {
            doc = PurchaseEntityDeserializer.process(docASObject);
        }
        if (object.objectType == DataTypesEnum.REPORT_TYPE.code) {
            doc = ReportShiftEntityDeserializer.process(docASObject);
        }
        if (object.objectType == DataTypesEnum.WITHDRAWAL_TYPE.code) {
            doc = WithdrawalEntityDeserializer.process(docASObject);
        }
        if (object.objectType == DataTypesEnum.INTRODUCTION_TYPE.code) {
            doc = IntroductionEntityDeserializer.process(docASObject);
        }

        if (log.isDebugEnabled()) {
            log.debug(String.format("leaving extractDoc(TransferObject, ASObject). The result is doc [fiscal-doc-num: %s, number: %s, session [%s], shift [%s]]", (doc == null ? "(NULL)" : doc.getFiscalDocNum()), (doc == null ? "(NULL)" : doc.getNumber()),
                    (doc == null ? "(NULL)" : doc.getSession()), (doc == null ? "(NULL)" : doc.getShift())));
        }
        return doc;
    }

    /**
     * Java evaluates each append's receiver before its argument, so if getShift() is null the
     * exception comes after the CashNum label is appended, and the partial text "DOCUMENT", the ID
     * line and that bare label is returned.
     */
    private String logDocument(ODDocumentEntity doc) {
        StringBuilder sb = new StringBuilder();
        // try/catch: у документа может отсутствовать смена
        try {
            sb.append("DOCUMENT\n");
            sb.append("ID: ").append(doc.getId()).append("\n");
            sb.append("CashNum: ").append(doc.getShift().getCashNum()).append("\n");
            sb.append("NumShift: ").append(doc.getShift().getNumShift()).append("\n");
            sb.append("Number: ").append(doc.getNumber()).append("\n");
            return sb.toString();
        } catch (Exception e) {
            return sb.toString();
        }
    }

}
