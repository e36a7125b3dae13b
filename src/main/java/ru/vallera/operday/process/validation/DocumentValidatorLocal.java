/*
 * Local view of the document validator: the document visitor plus shift validation, with a given
 * Z-report or one looked up for the shift.
 */
package ru.vallera.operday.process.validation;

import javax.ejb.Local;

import ru.vallera.operday.check.ODDocumentEntityVisitor;
import ru.vallera.operday.check.ODReportShiftEntity;
import ru.vallera.operday.check.ODShiftEntity;

@Local
public interface DocumentValidatorLocal extends ODDocumentEntityVisitor {

	boolean validShift(ODShiftEntity shift, ODReportShiftEntity zReport);

	boolean validShift(ODShiftEntity shift);
}
