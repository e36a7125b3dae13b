/*
 * Computes per-shift money totals and a numbering check with database queries. Each public sum
 * method picks an operation type (sale or return) and payment classes 0, 1 or both, and hands them
 * to calcSumPurchase. calcSumPurchase loads the shift's purchase ids of that type, then loads
 * matching payments in batches of ids and adds up their final sums. isNumerationSequent separately
 * loads every document number of the shift and reports whether any gap exists. Between calls the
 * bean holds only the injected EntityManager.
 */
package ru.vallera.operday.process.validation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.operday.check.ODPaymentEntity;
import ru.vallera.operday.check.ODPurchaseEntity;
import ru.vallera.operday.check.ODShiftEntity;
import ru.vallera.operday.process.store.ODDocumentsSaver;

/**
 * This class provides and groups all counters calculation methods using DB queries
 */
@Stateless
public class CountersCalculator implements CountersCalculatorLocal {
	private static final Logger log = LoggerFactory.getLogger(CountersCalculator.class);
	private static final long INVALID_SUM = -1L;
	private static final String PURCHASE = "purchase";
	private static final String SHIFT = "shift";
	private static final String OPERATION_TYPE = "operationType";
	private static final String COMMITED = "commited";
	private static final String SUMPAY = "sumPayBaseCurrency";
	private static final String CHANGE = "change";
	private static final String DOC_NUMBER = "number";
	private static final String CASH_IN_SUM = "valueBaseCurrency";
	private static final String CASH_OUT_SUM = "valueBaseCurrency";

	@PersistenceContext(unitName = "SETv6-Operday")
	private EntityManager em;

	/**
	 * Returns 0, never null, when the shift or its id is missing or no payment classes are given.
	 * Payments with a null final sum are skipped: final sums 100, null and 250 give 350.
	 */
	private Long calcSumPurchase(ODShiftEntity shift, boolean operationType, final List<Integer> paymentClasses) {
		long result = 0;
		long stopWatch = System.currentTimeMillis();

		if (log.isTraceEnabled())
			log.trace("entering calcSumPurchase(ODShiftEntity, boolean, List<Integer>). The arguments are: shift [id: {}], operationType [{}], paymentClasses [{}]", new Object[] {
					shift == null ? "(NULL)" : shift.getId(), operationType, paymentClasses == null ? "(NULL)" : paymentClasses.toString() });

		if (shift == null || shift.getId() == null || paymentClasses == null || paymentClasses.isEmpty()) {
			log.error("calcSumPurchase: either the shift argument is INVALID, or payment classes is EMPTY -> so, 0L will be returned!");
		} else {
			Collection<Long> purchaseIds = getPurchaseIdsByShiftIdAndOperationType(shift.getId(), operationType);
			Collection<ODPaymentEntity> payments = getPaymentsByPurchaseIdsAndPaymentClasses(purchaseIds, paymentClasses);

			for (ODPaymentEntity p : payments)
				if (p != null && p.getFinalSum() != null)
					result += p.getFinalSum();
		}

		log.trace("leaving calcSumPurchase(ODShiftEntity, boolean, List<Integer>). The result size is: {}; It took {} [ms] to process the request", result, (System.currentTimeMillis() - stopWatch));
		return result;
	}

	/**
	 * Maximum number of purchase ids bound into one query's IN list; the id list is cut into
	 * slices of this size and one query runs per slice.
	 */
	private static int portionSize = 2500;

	/**
	 * Never returns null: empty or null arguments give an immutable empty list, otherwise a
	 * LinkedList filled slice by slice.
	 */
	private Collection<ODPaymentEntity> getPaymentsByPurchaseIdsAndPaymentClasses(Collection<Long> purchaseIds, Collection<Integer> paymentClasses) {
		Collection<ODPaymentEntity> result = null;
		long stopWatch = System.currentTimeMillis();

		log.trace(
				"entering getPaymentsByPurchaseIdsAndPaymentClasses(Collection<Long> purchaseIds, Collection<Integer>). The arguments are: purchaseIds [size: {}], paymentClasses [size: {}]",
				purchaseIds == null ? "(NULL)" : purchaseIds.size(), paymentClasses == null ? "(NULL)" : paymentClasses.size());

		if (purchaseIds == null || purchaseIds.size() == 0 || paymentClasses == null || paymentClasses.size() == 0) {
			log.trace("getPaymentsByPurchaseIdsAndPaymentClasses: at least one of the arguments is EMPTY -> so, an EMPTY collection will be returned!");
		} else {
			result = new LinkedList<ODPaymentEntity>();

			// One query object is reused; the payment classes stay bound and only purchaseIds is
			// rebound for each slice.
			Query q = em.createNamedQuery("get-payments-by-purchase-ids-and-payment-classes");
			q.setParameter("paymentClasses", paymentClasses);

			// Copying into a list allows slicing by index. With 6000 ids the slices are [0,2500),
			// [2500,5000) and [5000,6000), so three queries run and their rows are appended in
			// slice order.
			List<Long> ids = new ArrayList<Long>(purchaseIds);
			int position = 0;

			while (position < ids.size()) {
				List<Long> currentIds = ids.subList(position, Math.min(position + portionSize, ids.size()));
				position += portionSize;
				q.setParameter("purchaseIds", currentIds);
				Collection<ODPaymentEntity> extracted = q.getResultList();

				if (extracted != null)
					result.addAll(extracted);
			}
		}

		if (result == null)
			result = Collections.emptyList();

		log.trace(
				"leaving getPaymentsByPurchaseIdsAndPaymentClasses(Collection<Long> purchaseIds, Collection<Integer>). The result size is: {}; it took {} [ms] to process the request",
				result.size(), (System.currentTimeMillis() - stopWatch));

		return result;
	}

	/**
	 * The HashSet drops duplicate ids returned by the query, so no purchase's payments are fetched
	 * or counted twice across slices. A null shift id or no rows gives an immutable empty set.
	 */
	private Set<Long> getPurchaseIdsByShiftIdAndOperationType(Long shiftId, boolean operationType) {
		Set<Long> result = null;
		long stopWatch = System.currentTimeMillis();

		log.trace("entering getPurchaseIdsByShiftIdAndOperationType(Long, boolean). The arguments are: shiftId [{}], operationType [{}]", shiftId, operationType);

		if (shiftId == null)
			log.error("getPurchaseIdsByShiftIdAndOperationType: NULL shiftId was passed! EMPTY collection will be returned!");
		else {
			Query q = em.createNamedQuery("get-purchase-ids-by-shift-id-and-operation-type");
			q.setParameter("shiftId", shiftId);
			q.setParameter("operationType", operationType);
			Collection<Long> extracted = q.getResultList();

			if (extracted != null && extracted.size() != 0)
				result = new HashSet<Long>(extracted);
		}

		if (result == null)
			result = Collections.emptySet();

		log.trace("leaving getPurchaseIdsByShiftIdAndOperationType(Long, boolean). The result size is: {}; it took {} [ms] to process the request", result.size(), (System.currentTimeMillis() - stopWatch));
		return result;
	}

	/**
	 * Sale operations over payment classes 0 and 1; the five methods below differ only in
	 * operation type and in which of these two classes they pass.
	 */
	@Override
	public Long getSumPurchase(ODShiftEntity shift) {
		List<Integer> paymentClasses = new ArrayList<Integer>();

		paymentClasses.add(0);
		paymentClasses.add(1);

		return calcSumPurchase(shift, ODPurchaseEntity.OPERATION_TYPE_SALE, paymentClasses);
	}

	@Override
	public Long getSumCashPurchase(ODShiftEntity shift) {
		List<Integer> paymentClasses = new ArrayList<Integer>();

		paymentClasses.add(0);

		return calcSumPurchase(shift, ODPurchaseEntity.OPERATION_TYPE_SALE, paymentClasses);
	}

	@Override
	public Long getSumCashlessPurchase(ODShiftEntity shift) {
		List<Integer> paymentClasses = new ArrayList<Integer>();

		paymentClasses.add(1);

		return calcSumPurchase(shift, ODPurchaseEntity.OPERATION_TYPE_SALE, paymentClasses);
	}

	@Override
	public Long getSumReturn(ODShiftEntity shift) {
		List<Integer> paymentClasses = new ArrayList<Integer>();

		paymentClasses.add(0);
		paymentClasses.add(1);

		return calcSumPurchase(shift, ODPurchaseEntity.OPERATION_TYPE_RETURN, paymentClasses);
	}

	@Override
	public Long getSumCashReturn(ODShiftEntity shift) {
		List<Integer> paymentClasses = new ArrayList<Integer>();

		paymentClasses.add(0);

		return calcSumPurchase(shift, ODPurchaseEntity.OPERATION_TYPE_RETURN, paymentClasses);
	}

	@Override
	public Long getSumCashlessReturn(ODShiftEntity shift) {
		List<Integer> paymentClasses = new ArrayList<Integer>();

		paymentClasses.add(1);

		return calcSumPurchase(shift, ODPurchaseEntity.OPERATION_TYPE_RETURN, paymentClasses);
	}

	/**
	 * Numbers need not start at 1; only gaps between neighbouring numbers count, and repeated
	 * numbers pass since their difference is 0. No numbers or a single number gives true, and any
	 * exception gives false.
	 */
	@Override
	public boolean isNumerationSequent(ODShiftEntity shift) {
		boolean res = false;
		try {
			Query query = em.createQuery("select number from ODDocumentEntity where shift = ?1");
			query.setParameter(1, shift);
			@SuppressWarnings("unchecked")
			List<Long> result = query.getResultList();
			// Nulls and the Z-report number are removed so they are not treated as part of the
			// sequence.
			result.removeAll(Collections.singleton(null));
			result.removeAll(Collections.singleton(ODDocumentsSaver.ZREPORT_NUMBER));
			Collections.sort(result);

			log.trace("Documents sequence : {}", result.toString());
			List<Long> missingDocuments = new LinkedList<Long>();
			// Each number that follows a gap is recorded: sorted numbers 1, 2, 5, 6, 9 give 5 and
			// 9, meaning documents before each of them are missing.
			for (int i = 1; i < result.size(); i++) {
				if (result.get(i) - result.get(i - 1) > 1)
					missingDocuments.add(result.get(i));
			}

			if (missingDocuments.isEmpty())
				res = true;
			else {
				log.error("isNumerationSequent: unknown amount of documents [of the shift: {}] preceding (by number) these ones: {} ARE MISSING!",
						shift == null ? "(NULL)" : shift.toString(), missingDocuments.toString());
				res = false;
			}
		} catch (Exception e) {
			log.error("e", e);
			res = false;
		}

		return res;
	}
}
