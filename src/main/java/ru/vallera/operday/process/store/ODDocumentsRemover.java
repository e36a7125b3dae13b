package ru.vallera.operday.process.store;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import ru.vallera.operday.check.ODCorrectionDocumentEntity;
import ru.vallera.operday.check.ODEmptyDocumentEntity;
import ru.vallera.operday.check.ODIntroductionEntity;
import ru.vallera.operday.check.ODPurchaseEntity;
import ru.vallera.operday.check.ODReportShiftEntity;
import ru.vallera.operday.check.ODWithdrawalEntity;

/**
 * Only purchases are removed; every other document type is ignored.
 */
@Stateless
public class ODDocumentsRemover implements ODDocumentsRemoverLocal {

	@PersistenceContext(unitName = "SETv6-Operday")
	protected EntityManager em;

	@Override
	public void visit(ODPurchaseEntity pe) {
		// Reloads by id so that a detached instance can be removed; a purchase already gone is
		// skipped.
		pe = em.find(ODPurchaseEntity.class, pe.getId());
		if (pe != null) {
			em.remove(pe);
		}
	}

	@Override
	public void visit(ODReportShiftEntity e) {		
	}

	@Override
	public void visit(ODWithdrawalEntity e) {		
	}

	@Override
	public void visit(ODIntroductionEntity e) {		
	}

	@Override
	public void visit(ODCorrectionDocumentEntity e) {
		
	}

	@Override
	public void visit(ODEmptyDocumentEntity e) {
		
		
	}


}
