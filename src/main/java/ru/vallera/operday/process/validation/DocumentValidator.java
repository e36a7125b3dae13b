/*
 * Validates operday documents as a visitor: only Z-reports trigger work, while withdrawals and
 * introductions are just logged. For a Z-report it fills a missing shift close time and compares
 * the report's fiscal sale and return sums with the sums from CountersCalculatorLocal, which a
 * single correction document may override. It also checks document numbering and stores the
 * outcome in a ShiftValidationStatusEntity. It then sets the shift state to 1 when valid or 3 when
 * not.
 */
package ru.vallera.operday.process.validation;

import java.util.Date;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.log4j.Logger;

import ru.vallera.operday.check.ODCorrectionDocumentEntity;
import ru.vallera.operday.check.ODEmptyDocumentEntity;
import ru.vallera.operday.check.ODIntroductionEntity;
import ru.vallera.operday.check.ODPurchaseEntity;
import ru.vallera.operday.check.ODReportShiftEntity;
import ru.vallera.operday.check.ODShiftEntity;
import ru.vallera.operday.check.ODWithdrawalEntity;
import ru.vallera.operday.entity.ShiftValidationStatusEntity;
import ru.vallera.operday.util.OperdayUtil;

@Stateless
public class DocumentValidator implements DocumentValidatorLocal {

	private static final Logger log = Logger.getLogger(DocumentValidator.class);

	@PersistenceContext(unitName = "SETv6-Operday")
	private EntityManager em;

	@EJB
	private CountersCalculatorLocal calculator;

	@Override
	public void visit(ODCorrectionDocumentEntity e) {
	}

	@Override
	public void visit(ODPurchaseEntity e) {
	}

	/**
	 * Non-Z reports are only logged. Any exception is rethrown as a RuntimeException, which makes
	 * the container roll back the current transaction, so the new state and close time are not
	 * kept.
	 */
	@Override
	public void visit(ODReportShiftEntity report) {
		log.info("Validate report: " + report);
		if (OperdayUtil.isZReport(report)) {
			try {
				ODShiftEntity shift = report.getShift();
				log.info("Received Z-Report: " + report);
				// shift without shiftClose - setting it from report document
				if (shift.getShiftClose() == null)
					shift.setShiftClose(report.getDateCommit());

				if (validShift(shift, report)) {
					log.info("Setting STATE_CLOSE status for shift: " + shift);
					shift.setState(1);
				} else {
					log.info("Setting STATE_CLOSED_NONVALID status for shift: " + shift);
					shift.setState(3);
				}

				em.merge(shift);
			} catch (Exception e) {
				log.error("validation Exception", e);
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Starts as valid and each failed check sets it false; all checks still run so the status
	 * record gets every sum. A null fiscal sum skips that comparison. An exception gives false and
	 * skips saving the status.
	 */
	@Override
	public boolean validShift(ODShiftEntity shift, ODReportShiftEntity zReport) {
		boolean result = true;
		try {
			boolean invalidNumberation = false;
			log.info("Trying to validate shift: " + shift);
			if (zReport == null) {
				log.error("Can't find zReport for shift: " + shift);
				result = false;
				return result;
			}
			Long fiscalSumPurchase = zReport.getSumPurchaseFiscal();
			Long fiscalSumReturn = zReport.getSumReturnFiscal();
			Long cashSumPurchase = calculator.getSumPurchase(shift);
			Long cashSumReturn = calculator.getSumReturn(shift);
			ODCorrectionDocumentEntity correction = loadCorrectionDocument(shift);
			// A correction with true fiscal data replaces the calculated sums with its fiscal sums
			// only when the calculated sale and return sums both equal the correction's own sums.
			// Example: Z-report sale 1000, calculated sale 950, correction sale 950 and fiscal
			// sale 1000, returns matching too: the calculated sale becomes 1000 and the sale check
			// passes.
			if (correction != null) {
				if (correction.isFiscalDataTrue()) {
					if (isOnlyFiscalFail(cashSumPurchase, cashSumReturn, correction)) { // only Fiscal Fail was
						cashSumPurchase = correction.getSumPurchaseFiscal();
						cashSumReturn = correction.getSumReturnFiscal();
					}
				} else {
					// ignore value from z-report, because fiscal data of the correction document is not true
					fiscalSumPurchase = correction.getSumPurchase();
					fiscalSumReturn = correction.getSumReturn();
				}
			}
			log.debug("fiscalSumPurchase = " + fiscalSumPurchase + ", cashSumPurchase = " + cashSumPurchase);
			log.debug("fiscalSumReturn = " + fiscalSumReturn + ", cashSumReturn = " + cashSumReturn);
			if (fiscalSumPurchase != null && !fiscalSumPurchase.equals(cashSumPurchase)) {
				log.debug("Shift invalid. fiscalSumPurchase <> cashSumPurchase");
				result = false;
			}
			if (fiscalSumReturn != null && !fiscalSumReturn.equals(cashSumReturn)) {
				log.debug("Shift invalid. fiscalSumReturn <> cashSumReturn");
				result = false;
			}
			// Numbering is checked even when the sums already failed, so invalidNumberation is
			// recorded on its own.
			if (!calculator.isNumerationSequent(shift)) {
				log.debug("Shift invalid. numeration problem. Shift: " + shift);
				invalidNumberation = true;
				result = false;
			}

			saveValidationStatus(shift, fiscalSumPurchase, fiscalSumReturn, cashSumPurchase, cashSumReturn, invalidNumberation);

		} catch (Exception e) {
			log.error("Can't validate shift", e);
			result = false;
		}
		log.info("Shift is valid: " + shift);
		return result;
	}

	/**
	 * Updates the first existing status row for the shift or creates a new one, overwriting every
	 * field and setting the validation time to now. Failures are only logged, so they never change
	 * the validation result.
	 */
	private void saveValidationStatus(ODShiftEntity shift, Long fiscalSumPurchase, Long fiscalSumReturn, Long cashSumPurchase, Long cashSumReturn, Boolean invalidNumberation) {
		try {
			Query q = em.createQuery("from ShiftValidationStatusEntity t where t.shift = :shift");
			q.setParameter("shift", shift);
			List<ShiftValidationStatusEntity> list = q.getResultList();
			ShiftValidationStatusEntity status;
			if (!list.isEmpty()) {
				status = list.get(0);
			} else {
				status = new ShiftValidationStatusEntity();
			}

			status.setShift(shift);
			status.setCashSumPurchase(cashSumPurchase);
			status.setFiscalSumPurchase(fiscalSumPurchase);
			status.setValidateDate(new Date());
			status.setCashSumReturn(cashSumReturn);
			status.setFiscalSumReturn(fiscalSumReturn);
			status.setInvalidNumeration(invalidNumberation);

			em.merge(status);
		} catch (Exception e) {
			log.error("Can't save text representation of shift validation status", e);
		}
	}

	private boolean isOnlyFiscalFail(Long cashSumPurchase, Long cashSumReturn, ODCorrectionDocumentEntity correction) {
		return cashSumPurchase.equals(correction.getSumPurchase()) && cashSumReturn.equals(correction.getSumReturn());
	}

	/**
	 * Returns a correction only when the shift has exactly one; none, several or a query error
	 * give null, which validShift treats as no correction.
	 */
	public ODCorrectionDocumentEntity loadCorrectionDocument(ODShiftEntity shift) {
		try {
			Query q = em.createQuery("from ODCorrectionDocumentEntity where shift = ?1");
			q.setParameter(1, shift);
			@SuppressWarnings("unchecked")
			List<ODCorrectionDocumentEntity> list = q.getResultList();
			if (list != null && list.size() == 1) {
				return list.get(0);
			} else {
				return null;
			}
		} catch (Exception e) {
			log.error(e, e);
			return null;
		}
	}

	/**
	 * Looks up the Z-report through OperdayUtil; without one it returns false and stores no
	 * validation status.
	 */
	@Override
	public boolean validShift(ODShiftEntity shift) {
		ODReportShiftEntity zReport = OperdayUtil.getZReport(shift);
		if (zReport == null) {
			log.error("zReport is null");
			return false;
		}
		return validShift(shift, zReport);
	}

	@Override
	public void visit(ODEmptyDocumentEntity e) {
	}

	@Override
	public void visit(ODWithdrawalEntity e) {
		log.info("Validate withdrawal: " + e);
	}

	@Override
	public void visit(ODIntroductionEntity e) {
		log.info("Validate introduction: " + e);
	}

}
