/*
 * Deletes stored documents that match an incoming one, acting as a document visitor. Only
 * purchases are handled: the matching stored purchases are looked up by purchase number and the
 * shift's number, cash, shop and fiscal number, then removed together with their payment
 * transactions. Visits for all other document types do nothing.
 */
package ru.vallera.operday.process.store;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import ru.vallera.operday.check.ODCorrectionDocumentEntity;
import ru.vallera.operday.check.ODEmptyDocumentEntity;
import ru.vallera.operday.check.ODIntroductionEntity;
import ru.vallera.operday.check.ODPaymentTransactionEntity;
import ru.vallera.operday.check.ODPurchaseEntity;
import ru.vallera.operday.check.ODReportShiftEntity;
import ru.vallera.operday.check.ODWithdrawalEntity;

@Stateless
public class ODDocumentsRemover implements ODDocumentsRemoverLocal {

	@PersistenceContext(unitName = "SETv6-Operday")
	protected EntityManager em;

	@Override
	public void visit(ODPurchaseEntity purchase) {
		// The purchase from the cash has no server id: the stored one is found by its shift and
		// number; a purchase already gone is skipped. Its transactions go first: they reference
		// its payments.
		Query q = em.createQuery("select p from ODPurchaseEntity p where p.number = :number and p.shift.numShift = :numShift"
				+ " and p.shift.cashNum = :cashNum and p.shift.shopIndex = :shop and p.shift.fiscalNum = :fiscalNum");
		q.setParameter("number", purchase.getNumber());
		q.setParameter("numShift", purchase.getShift().getNumShift());
		q.setParameter("cashNum", purchase.getShift().getCashNum());
		q.setParameter("shop", purchase.getShift().getShopIndex());
		q.setParameter("fiscalNum", purchase.getShift().getFiscalNum());
		// Every match is removed, so duplicates stored under the same key all go; with no match
		// the loop simply does nothing.
		for (Object stored : q.getResultList()) {
			for (ODPaymentTransactionEntity t : ((ODPurchaseEntity) stored).getTransactions()) {
				em.remove(t);
			}
			em.remove(stored);
		}
	}

	/**
	 * Shift reports, withdrawals, introductions, corrections and empty documents are left in
	 * storage.
	 */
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
