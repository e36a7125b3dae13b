/*
 * Implements the document visitor. Each visit method for an exported kind, and
 * sendTransactionToERPI, hands the entity to queue; empty and correction documents are ignored. As
 * a stateless bean with the default transaction attribute it persists rows in the caller's
 * transaction, so they appear only when that commits.
 */
package ru.vallera.operday.process.sender;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import ru.vallera.operday.check.ODCorrectionDocumentEntity;
import ru.vallera.operday.check.ODEmptyDocumentEntity;
import ru.vallera.operday.check.ODIntroductionEntity;
import ru.vallera.operday.check.ODPaymentTransactionEntity;
import ru.vallera.operday.check.ODPurchaseEntity;
import ru.vallera.operday.check.ODReportShiftEntity;
import ru.vallera.operday.check.ODWithdrawalEntity;
import ru.vallera.operday.entity.OOutErpDocumentEntity;

/**
 * Puts a row in the ERP export queue for each saved purchase, Z-report, withdrawal, introduction
 * and payment transaction: the object's id and its entity's simple class name.
 */
@Stateless
public class ODDocumentsSender implements ODDocumentsSenderLocal {

	@PersistenceContext(unitName = "SETv6-Operday")
	protected EntityManager em;

	private void queue(Long objectId, Object object) {
		// An entity whose id is null is skipped without a queue row, rather than queued with a
		// null objectId.
		if (objectId != null) {
			OOutErpDocumentEntity message = new OOutErpDocumentEntity();
			message.setObjectId(objectId);
			// The exporter matches this simple class name, so renaming an entity class makes rows
			// queued under the old name match no branch there.
			message.setDataType(object.getClass().getSimpleName());
			em.persist(message);
		}
	}

	@Override
	public void visit(ODPurchaseEntity entity) {
		queue(entity.getId(), entity);
	}

	@Override
	public void visit(ODReportShiftEntity entity) {
		// Only Z-reports are queued; other shift reports are not exported.
		if (entity.getReportZ()) {
			queue(entity.getId(), entity);
		}
	}

	@Override
	public void visit(ODWithdrawalEntity entity) {
		queue(entity.getId(), entity);
	}

	@Override
	public void visit(ODIntroductionEntity entity) {
		queue(entity.getId(), entity);
	}

	@Override
	public void visit(ODEmptyDocumentEntity entity) {
	}

	@Override
	public void visit(ODCorrectionDocumentEntity entity) {
	}

	@Override
	public void sendTransactionToERPI(ODPaymentTransactionEntity transaction) {
		queue(transaction.getId(), transaction);
	}
}
