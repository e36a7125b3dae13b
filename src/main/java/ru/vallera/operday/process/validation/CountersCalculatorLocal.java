/*
 * Local EJB view of the shift counters: sale and return sums over payment classes 0, 1 or both,
 * plus the document numbering check.
 */
package ru.vallera.operday.process.validation;

import javax.ejb.Local;

import ru.vallera.operday.check.ODShiftEntity;

@Local
public interface CountersCalculatorLocal {
	Long getSumPurchase(ODShiftEntity shift);

	Long getSumCashPurchase(ODShiftEntity shift);

	Long getSumCashlessPurchase(ODShiftEntity shift);

	Long getSumReturn(ODShiftEntity shift);

	Long getSumCashReturn(ODShiftEntity shift);

	Long getSumCashlessReturn(ODShiftEntity shift);

	boolean isNumerationSequent(ODShiftEntity shift);
}
