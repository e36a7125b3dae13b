/*
 * Closes an operational-day shift once a document arrives and the shift then passes validation,
 * and clears the shift's repair flag when a Z-report arrives. Each visit except the one for shift
 * reports passes its document to tryToCloseShift, which reads the document's shift, asks
 * DocumentValidatorLocal to validate it and merges any state change through the entity manager.
 * Shift reports split by kind: a non-Z report tries to close its shift, while a Z-report only goes
 * through repairFalse. Failures are logged, never thrown to the caller.
 */
package ru.vallera.operday.process.shifts;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.log4j.Logger;

import ru.vallera.operday.check.ODCorrectionDocumentEntity;
import ru.vallera.operday.check.ODDocumentEntity;
import ru.vallera.operday.check.ODEmptyDocumentEntity;
import ru.vallera.operday.check.ODIntroductionEntity;
import ru.vallera.operday.check.ODPurchaseEntity;
import ru.vallera.operday.check.ODReportShiftEntity;
import ru.vallera.operday.check.ODShiftEntity;
import ru.vallera.operday.check.ODWithdrawalEntity;
import ru.vallera.operday.process.validation.DocumentValidatorLocal;
import ru.vallera.operday.util.OperdayUtil;

/**
 * Класс отслеживающий что получают процессоры для определения закрыта ли смена.
 */
@Stateless(name = "OperDayShiftsManager")
public class OperDayShiftsManager implements OperDayShiftsManagerLocal {

    private static final Logger log = Logger.getLogger(OperDayShiftsManager.class);

    @PersistenceContext(unitName = "SETv6-Operday")
    private EntityManager em;

    @EJB
    private DocumentValidatorLocal docValidator;

    @Override
    public void visit(ODIntroductionEntity e) {
        tryToCloseShift(e);
    }

    @Override
    public void visit(ODPurchaseEntity e) {
        tryToCloseShift(e);
    }

    /**
     * Only a shift whose state is 3 is revalidated; any other state leaves the shift untouched. If
     * the validator accepts it, the state becomes 1 and the shift is merged. Any exception,
     * including one from a document with no shift, is logged and swallowed.
     */
    public void tryToCloseShift(ODDocumentEntity document) {
        try {
            ODShiftEntity shift = document.getShift();
            if (3 == shift.getState()) {
                log.info("Shift revalidation: " + shift);
                 if (docValidator.validShift(shift)) {
                     // 1 - смена закрыта
                     shift.setState(1);
                     em.merge(shift);
                     log.info(shift + " shift state changed to: STATE_CLOSED");
                }
            }
        } catch (Exception e) {
           log.error("TryToCloseShift", e);
        }
    }

    @Override
    public void visit(ODReportShiftEntity report) {
        // A Z-report never tries to close its shift; repairFalse below acts only on Z-reports, so
        // each report takes exactly one of the two paths.
        if (!OperdayUtil.isZReport(report)) {
        tryToCloseShift(report);
        }
        repairFalse(report);
    }

    /**
     * Выставляет признак repair в false у ODShiftEntity к которой принадлежит данный Z-отчет
     * @param report
     */
    private void repairFalse(ODReportShiftEntity report) {
        try {
            if(OperdayUtil.isZReport(report)) {
                ODShiftEntity shift = report.getShift();
                // A null repair flag counts as false, and the shift is merged only when the flag
                // actually changes from true.
                if (shift.getRepair() != null && shift.getRepair()) {
                    shift.setRepair(false);
                    em.merge(shift);
                }
            }
        } catch (Exception e) {
            log.error("Z-Report receiver. Can't set repair 'FALSE'", e);
        }

    }

    @Override
    public void visit(ODWithdrawalEntity e) {
        tryToCloseShift(e);
    }

    @Override
    public void visit(ODCorrectionDocumentEntity e) {
        tryToCloseShift(e);
    }

    @Override
    public void visit(ODEmptyDocumentEntity e) {
        // An empty document carries no data of its own but still triggers the same revalidation of
        // its shift.
        log.info("Received empty document: " + e + ". Trying to close shift");
        tryToCloseShift(e);
    }

}
