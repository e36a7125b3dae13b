/*
 * Declares one visit overload per concrete document type, so each subclass's acceptVisitor picks
 * its handler at compile time.
 */
package ru.vallera.operday.check;

public interface ODDocumentEntityVisitor {

	public void visit(ODPurchaseEntity entity);

	public void visit(ODReportShiftEntity entity);

	public void visit(ODWithdrawalEntity entity);

	public void visit(ODIntroductionEntity entity);

	public void visit(ODEmptyDocumentEntity entity);

	public void visit(ODCorrectionDocumentEntity entity);
	
}
