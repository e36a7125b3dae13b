/*
 * Stores oper-day documents that arrive from shop cash registers (purchases, payment transactions,
 * shift reports, withdrawals, introductions, corrections and empty documents) through one
 * container-managed EntityManager, with one visit method per document type. Most visit methods
 * first call processDocumentEntity, which swaps the document's user, session and shift for their
 * database counterparts and hands the shift to the oper-day service. They then look up a stored
 * document with the same shift and number. For most types, a stored copy is removed, together with
 * its pending ERP outbound messages, and the new copy is persisted in its place. Purchases also
 * add rows to KM-3 acts, and Z-reports create or update one KM-6 act per shift and day.
 */
package ru.vallera.operday.process.store;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.commons.collections.CollectionUtils;
import org.hibernate.Hibernate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.operday.check.ODBankNoteEntity;
import ru.vallera.operday.check.ODCorrectionDocumentEntity;
import ru.vallera.operday.check.ODCurrencyEntity;
import ru.vallera.operday.check.ODDocumentEntity;
import ru.vallera.operday.check.ODEmptyDocumentEntity;
import ru.vallera.operday.check.ODIntroductionEntity;
import ru.vallera.operday.check.ODInventoryEntity;
import ru.vallera.operday.check.ODMeasureEntity;
import ru.vallera.operday.check.ODPaymentEntity;
import ru.vallera.operday.check.ODPaymentTransactionEntity;
import ru.vallera.operday.check.ODPaymentTransactionSlipEntity;
import ru.vallera.operday.check.ODPositionEntity;
import ru.vallera.operday.check.ODProductEntity;
import ru.vallera.operday.check.ODPurchaseEntity;
import ru.vallera.operday.check.ODReportPaymentTypeEntity;
import ru.vallera.operday.check.ODReportShiftEntity;
import ru.vallera.operday.check.ODSessionEntity;
import ru.vallera.operday.check.ODShiftEntity;
import ru.vallera.operday.check.ODUserEntity;
import ru.vallera.operday.check.ODWithdrawalEntity;
import ru.vallera.operday.entity.Km3Entity;
import ru.vallera.operday.entity.Km3RowEntity;
import ru.vallera.operday.entity.Km6Entity;
import ru.vallera.operday.entity.OOutErpDocumentEntity;
import ru.vallera.operday.process.OperDayServiceLocal;
import ru.vallera.operday.util.OperdayUtil;
import ru.vallera.operday.util.hash.Hash;
import ru.vallera.operday.util.hash.HashSHA1;

/**
 * Stateless bean with container-managed transactions: besides the injected EntityManager and
 * service it keeps no state between calls, so each visit works only on its argument and the
 * database.
 */
@Stateless
@TransactionManagement(TransactionManagementType.CONTAINER)
public class ODDocumentsSaver implements ODDocumentsSaverLocal
{
	//номер для Z-отчета
	public static final long ZREPORT_NUMBER = 9999;

	private final static Logger log = LoggerFactory.getLogger(ODDocumentsSaver.class);

	/**
	 * Receives every shift resolved in processDocumentEntity, with a flag telling whether the
	 * document being stored is a shift report.
	 */
	@EJB
	private OperDayServiceLocal odService;

	/**
	 * Every query, persist, merge and remove in this bean goes through this context, so entities
	 * loaded here stay managed and their changes are written on flush or at the end of the
	 * transaction.
	 */
	@PersistenceContext(unitName = "SETv6-Operday")
	protected EntityManager em;


	@Override
	public void visit(ODPurchaseEntity purchase)
	{
		// Saved first: savePurchaseEntity replaces the purchase's session and shift with the
		// database ones, and the KM-3 step below reads its shop, cash, shift and user from them.
		savePurchaseEntity(purchase);
		// Runs for every purchase, but returns early for sales and for purchases already recorded
		// in a KM-3 act.
		processKm3(purchase);
	}

	private void processKm3(ODPurchaseEntity purchase)
	{
		// Only purchases whose operation type differs from the sale constant get a KM-3 row; sales
		// leave the acts untouched.
		if (ODPurchaseEntity.OPERATION_TYPE_SALE.equals(purchase.getOperationType())) {
			return;
		}
		// A resent purchase is recognised by an existing row with the same purchase number in an
		// act of the same shop, cash, shift and EKLZ number, so it never gets a second row.
		if (isExistingPurchase(purchase)) {
			log.warn("The purchase already exists: {}", purchase.toString());
			return;
		}
		// Rows go into an open act of this shift and day that still has room; a new act is created
		// only when getKm3 finds none.
		Km3Entity km3 = getKm3(purchase);
		if (km3 == null) {
			km3 = createKm3(purchase);
		}
		// One row per purchase, carrying only the purchase number and its closing check sum.
		Km3RowEntity km3Row = new Km3RowEntity();
		km3Row.setDocument(km3);
		km3Row.setCheckSumEnd(purchase.getCheckSumEnd());
		km3Row.setNumber(purchase.getNumber());
		// The row is persisted with its link to the act; the act is then merged, and it is already
		// managed here because it came from a query or was just persisted.
		em.persist(km3Row);
		em.merge(km3);
	}

	private boolean isExistingPurchase(ODPurchaseEntity purchase)
	{
		// The fetch join is filtered on the row number, so any act returned holds a row for this
		// purchase number; an empty list means the purchase is new.
		Query query = em.createQuery(
				"FROM Km3Entity AS km3 LEFT JOIN FETCH km3.positions km3Row WHERE km3.shopIndex = :shopIndex AND km3.cashNum = :cashNum AND km3.numShift = :numShift AND km3.eklzNum = :eklzNum AND km3Row.number = :purchaseNum");
		query.setParameter("shopIndex", purchase.getShift().getShopIndex());
		query.setParameter("cashNum", purchase.getShift().getCashNum());
		query.setParameter("numShift", purchase.getShift().getNumShift());
		query.setParameter("eklzNum", purchase.getShift().getEklzNum());
		query.setParameter("purchaseNum", purchase.getNumber());
		List<Km3Entity> result = query.getResultList();
		return CollectionUtils.isNotEmpty(result);
	}

	/**
	 * Numbers acts across a calendar year: for a purchase committed on 15 March, the window runs
	 * from 1 January 00:00:00 to 31 December 23:59:59 of that year; if the largest number in it is
	 * 41, the new act gets 42.
	 */
	private Km3Entity createKm3(ODPurchaseEntity purchase)
	{
		// Номер нового документа - следующий после максимального номера за год даты чека
		Calendar calendar = Calendar.getInstance();
		// The calendar starts from the commit time, so only the year is kept from it, and the
		// month, day and time fields are overwritten for both ends of the window.
		calendar.setTime(purchase.getDateCommit());
		calendar.set(Calendar.MONTH, Calendar.JANUARY);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		Date purchaseDateCommitStartTime = calendar.getTime();
		calendar.set(Calendar.MONTH, Calendar.DECEMBER);
		calendar.set(Calendar.DAY_OF_MONTH, 31);
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		Date purchaseDateCommitFinishTime = calendar.getTime();

		Query query = em.createQuery(
				"SELECT MAX(km3.docNumber) FROM Km3Entity AS km3 WHERE km3.date BETWEEN :purchaseDateCommitStartTime AND :purchaseDateCommitFinishTime");
		query.setParameter("purchaseDateCommitStartTime", purchaseDateCommitStartTime);
		query.setParameter("purchaseDateCommitFinishTime", purchaseDateCommitFinishTime);
		// MAX over no rows yields null, which starts the year's numbering at 1.
		Long maxNumber = (Long) query.getSingleResult();
		if (null == maxNumber) {
			maxNumber = 1L;
		} else {
			maxNumber++;
		}
		// создание нового документа
		Km3Entity km3 = new Km3Entity();
		km3.setDate(purchase.getDateCommit());
		km3.setDocNumber(maxNumber);
		km3.setShopIndex(purchase.getShift().getShopIndex());
		km3.setCashNum(purchase.getShift().getCashNum());
		km3.setNumShift(purchase.getShift().getNumShift());
		// Reads the tab number through the session's user, so the purchase's session and user must
		// be non-null here.
		km3.setTabNum(purchase.getSession().getUser().getTabNum());
		// A new act starts unprinted; getKm3 looks only at unprinted acts, so later purchases of
		// the same day can join it.
		km3.setIsPrinted(false);
		km3.setFiscalNum(purchase.getShift().getFiscalNum());
		// The EKLZ number stored here is what isExistingPurchase later matches on to spot a resent
		// purchase.
		km3.setEklzNum(purchase.getShift().getEklzNum());
		em.persist(km3);
		return km3;
	}

	/**
	 * Finds an act for the purchase's shop, cash and shift dated on the purchase's commit day
	 * (00:00:00 to 23:59:59). It must be unprinted and hold fewer than 12 rows; the first match
	 * wins, and null means a new act is needed.
	 */
	private Km3Entity getKm3(ODPurchaseEntity purchase)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(purchase.getDateCommit());
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		Date purchaseDateCommitStartTime = calendar.getTime();
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		Date purchaseDateCommitFinishTime = calendar.getTime();

		// Ищем неотпечатанный акт КМ-3 этой смены за день чека, в котором меньше 12 строк
		Query query = em.createQuery("FROM Km3Entity AS km3 WHERE km3.shopIndex = :shopIndex AND km3.cashNum = :cashNum AND km3.numShift = :numShift AND km3.date BETWEEN :purchaseDateCommitStartTime AND :purchaseDateCommitFinishTime AND km3.isPrinted = FALSE AND (SELECT COUNT(*) FROM Km3RowEntity AS km3Row WHERE km3Row.document = km3.id) < 12");
		query.setParameter("shopIndex", purchase.getShift().getShopIndex());
		query.setParameter("cashNum", purchase.getShift().getCashNum());
		query.setParameter("numShift", purchase.getShift().getNumShift());
		query.setParameter("purchaseDateCommitStartTime", purchaseDateCommitStartTime);
		query.setParameter("purchaseDateCommitFinishTime", purchaseDateCommitFinishTime);
		List<Km3Entity> result = query.getResultList();
		if (CollectionUtils.isNotEmpty(result)) {
			return result.get(0);
		}
		return null;
	}

	/**
	 * Deletes every ERP outbound message queued for one stored object, matched by its id and by
	 * the simple class name passed as dataType.
	 */
	private void removeERPoutboundMessage(long objectId, String dataType)
	{
		// Any failure is only logged, so a stored duplicate is still replaced even if its queued
		// messages could not be deleted.
		try {
			Query query = em.createQuery("from OOutErpDocumentEntity as erpMessage where " +
					"erpMessage.objectId = :objectId and erpMessage.dataType = :dataType");
			query.setParameter("objectId", objectId);
			query.setParameter("dataType", dataType);

			List<OOutErpDocumentEntity> erpOutboundMessages = query.getResultList();
			if (erpOutboundMessages == null || erpOutboundMessages.isEmpty())
				return;

			for (OOutErpDocumentEntity outboundMessage : erpOutboundMessages) {
				if (log.isDebugEnabled())
					log.debug(String.format("Removing ERPOutboundMessage for %s with id = %d", dataType, objectId));

				// Each message is deleted by id with a bulk JPQL DELETE, which writes straight to
				// the database and does not go through the persistence context.
				Query q = em.createQuery("DELETE FROM OOutErpDocumentEntity WHERE id = :id");
				q.setParameter("id", outboundMessage.getId());
				q.executeUpdate();
			}
		}
		catch (Exception e) {
			log.error(String.format("Can't remove OOutboundERPMessage for dublicate object %s with id = %d", dataType, objectId));
		}
	}

	/**
	 * Сохраняет операцию по транзакции (оплате), заменяя уже имеющуюся в БД.
	 *
	 * @param trans элемент - результат работы парсера с БД бэк-офиса магазина
	 */
	@Override
	public void savePaymentTransactionEntity(ODPaymentTransactionEntity trans)
	{
		// findDbCounterpart returns the stored transaction with the same shop, cash, shift number
		// and cash GUID; if there is none, or a key is missing, it returns the argument itself.
		ODPaymentTransactionEntity mySelf = findDbCounterpart(trans);
		// A non-null id marks a stored copy: its ERP messages and its row are removed before the
		// new transaction and its slips are inserted.
		if (mySelf.getId() != null) {
			removeERPoutboundMessage(mySelf.getId(), mySelf.getClass().getSimpleName());
			em.remove(mySelf);
		}
		savePurchasePaymentTransaction(trans);
		// The flush sends the delete and the inserts to the database within this call, so
		// constraint errors show up here and not at commit.
		em.flush();	
	}

	private ODPurchaseEntity savePurchaseEntity(ODPurchaseEntity doc)
	{
		// Must run before the duplicate lookup: findDbCounterpart needs a shift with an id, and
		// processDocumentEntity is what puts the database shift on the document.
		processDocumentEntity(doc);
		ODDocumentEntity mySelf = findDbCounterpart(doc);
		// An identity check: findDbCounterpart hands back the very same object when no stored
		// document has this shift and number.
		if (mySelf != doc) {
			if (mySelf instanceof ODPurchaseEntity) {
				ODPurchaseEntity dbDoc = (ODPurchaseEntity) mySelf;
				log.debug("This purchase is already in DB!");

				// Queued ERP messages of the old purchase and of each of its transactions are
				// deleted before their rows are removed.
				removeERPoutboundMessage(dbDoc.getId(), dbDoc.getClass().getSimpleName());
				if (dbDoc.getTransactions() != null) {
					for (ODPaymentTransactionEntity t : dbDoc.getTransactions()) {
						removeERPoutboundMessage(t.getId(), t.getClass().getSimpleName());
					}
				}

				removeOldPurchase(doc, dbDoc);
			} else {
				log.error("FindMySelf method returned " + mySelf.getClass().getCanonicalName() + " for class "
						+ ODPurchaseEntity.class.getCanonicalName());
				// A stored document of another type under the same shift and number is treated as
				// an error and stops the save.
				throw new RuntimeException("Couldn't cast " + mySelf.getClass().getCanonicalName() + " to "
						+ ODPurchaseEntity.class.getCanonicalName());
			}
		}
		// Called recursively for super- and sub-purchases, so each of them also gets the full
		// duplicate handling.
		persistPurchase(doc);
		return doc;
	}

	/**
	 * Detaches the old purchase from its shift's loaded document set, then removes its
	 * transactions and finally the purchase itself. Any failure becomes a RuntimeException, which
	 * aborts the save and marks the container transaction for rollback.
	 */
	private void removeOldPurchase(ODPurchaseEntity doc, ODPurchaseEntity dbDoc)
	{
		log.info("Trying to rewrite purchase: {}", dbDoc);
		try {
			freeTheShiftFromTheDocumentScheduledForRemoval(doc, dbDoc);
			log.info("Remove purchase: {}", dbDoc);

			if (dbDoc.getTransactions() != null) {
				for (ODPaymentTransactionEntity t : dbDoc.getTransactions()) {
					em.remove(t);
				}
			}

			log.info("Remove purchase transactions OK: {}", dbDoc);

			em.remove(dbDoc);
			log.info("Remove OK: {}", dbDoc);
		} catch (Exception e) {
			log.error("Can't remove document: {}", doc);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Removes the old document from the documents of the new document's shift, if Hibernate has already loaded
	 * all documents of that shift; otherwise nothing is done, so as not to pull all of them from the DB.
	 */
	private void freeTheShiftFromTheDocumentScheduledForRemoval(ODDocumentEntity doc, ODDocumentEntity dbDoc)
	{
		// Start time, used only for the duration written by the trace log on exit.
		long stopWatch = System.currentTimeMillis();
		if(log.isTraceEnabled()){
			log.trace("entering freeTheShiftFromTheDocumentScheduledForRemoval(ODDocumentEntity, ODDocumentEntity)."
					+ " The arguments are: new-doc [{}, its shift: {}], old-doc [{}, its shift: {}]",
					doc == null ? "(NULL)" : doc.toString(), 
					(doc != null && doc.getShift() != null ? doc.getShift().toString() : "(NULL)"),
					dbDoc == null ? "(NULL)" : dbDoc.toString(),
					(dbDoc != null && dbDoc.getShift() != null ? dbDoc.getShift().toString() : "(NULL)")
					);
		}
		if(doc == null || dbDoc == null){
			log.error("freeTheShiftFromTheDocumentScheduledForRemoval: at least one of the arguments is NULL -> so, nothing will be done!");
		} else if (doc.getShift() == null || !Hibernate.isInitialized(doc.getShift().getDocuments())){
			log.trace("Superfluous work (of pulling ALL documents of the shift [{}]) was not done yet - good!", doc.getShift() == null ? "(NULL)" : doc.getShift().toString());
		} else {
			log.warn("the superfluous work (bad!) of pulling ALL documents of the shift [{}] was done already... trying to alleviate the pain...", doc.getShift().toString());
			if (doc.getShift().getDocuments() != null) {
				// Once the collection is loaded, the old document is removed from it so the
				// in-memory shift no longer holds the entity that is about to be deleted.
				doc.getShift().getDocuments().remove(dbDoc);
			}
		}
		
		log.trace("leaving freeTheShiftFromTheDocumentScheduledForRemoval(ODDocumentEntity, ODDocumentEntity). It took {} [ms] to process the request", 
				(System.currentTimeMillis() - stopWatch));
	}
	
	/**
	 * Steps run in a fixed order: resolve the user, look up products, resolve or save the
	 * super-purchase, insert the purchase, save sub-purchases, then positions, payments and
	 * transactions, and finally flush.
	 */
	private void persistPurchase(ODPurchaseEntity doc)
	{
		try {
			log.info("Trying to save purchase: {}", doc);
			// The session's user is swapped for the stored user with the same tab number and shop
			// when one exists; otherwise the incoming user is kept.
			if (null != doc.getSession().getUser() && null != doc.getSession().getUser().getTabNum()) {
				ODUserEntity userFromDB = getUserByTabNumber(doc.getSession().getUser().getTabNum(), doc.getSession().getUser().getShop());
				if (null != userFromDB)
					doc.getSession().setUser(userFromDB);
			}
			// Products are looked up before anything is persisted; the list holds one entry per
			// position, in the set's iteration order, with null where no stored product matches.
			List<ODProductEntity> productInDatabase = productsInDatabase(doc);
			
			// Clearing the id makes persist insert a new row, even when the copy came in with an
			// id from the shop side.
			doc.setId(null);

			ODPurchaseEntity superPurchase = doc.getSuperPurchase();
			if (superPurchase != null) {
				// A stored super-purchase is reused only when exactly one purchase matches its
				// number, cash, shift, shop and creation date; otherwise the super-purchase goes
				// through savePurchaseEntity first.
				ODPurchaseEntity serverSuperPurchase = findServerSuperPurchase(superPurchase);
				if (serverSuperPurchase != null) {
					doc.setSuperPurchase(serverSuperPurchase);
				} else {
					superPurchase = savePurchaseEntity(superPurchase);
					doc.setSuperPurchase(superPurchase);
				}
			}

			// Persisted before its sub-purchases, so that each one looking up its super-purchase
			// finds this one and does not save it again.
			em.persist(doc);
			// Each sub-purchase goes through savePurchaseEntity, including duplicate replacement,
			// and at that point its super-purchase lookup can find this purchase.
			saveSubPurchases(doc);

			Set<ODPositionEntity> positions = savePositions(doc, productInDatabase);
			doc.setPositions(positions);

			Set<ODPaymentEntity> payments = doc.getPayments();
			if (payments != null) {
				for (ODPaymentEntity payment : payments) {
					// Each payment is linked back to this purchase before it is persisted on its
					// own.
					payment.setPurchase(doc);
					em.persist(payment);
				}
			}

			savePurchaseTransactions(doc);
			ODPurchaseEntity merged = null;

			if (merged != null && doc.getPositions() != null) {
				for (ODPositionEntity position : doc.getPositions()) {
					if (position != null) {
						position.setPurchase(merged);
					}
				}
			}
			// The flush writes all inserts within this call; a failure is logged and rethrown as a
			// RuntimeException.
			em.flush();
			log.info("Save purchase OK: {}", doc);
		} catch (Exception e) {
			log.error("Can't save purchase: {}", doc, e);
			throw new RuntimeException(e);
		}
	}

	private void savePurchaseTransactions(ODPurchaseEntity doc)
	{
		List<ODPaymentTransactionEntity> transactions = doc.getTransactions();
		if (transactions != null) {
			for (ODPaymentTransactionEntity transaction : transactions) {
				savePurchasePaymentTransaction(transaction);
			}
		}
	}

	/**
	 * Persists the transaction and then each of its slips, copying the transaction's id into each
	 * slip's composite key; this relies on persist having assigned that id.
	 */
	private void savePurchasePaymentTransaction(ODPaymentTransactionEntity transaction)
	{
		em.persist(transaction);

		if (transaction.getSlips() != null) {
			for (ODPaymentTransactionSlipEntity slip : transaction.getSlips()) {
				slip.getPaymentTransactionSlipEntityPK().setTransactionId(transaction.getId());
				em.persist(slip);
			}
		}
	}

	/**
	 * Does nothing when the purchase has no sub-purchase collection.
	 */
	private void saveSubPurchases(ODPurchaseEntity doc)
	{
		log.info("Saving subPurchases");
		if (doc.getSubPurchases() != null) {
			for (ODPurchaseEntity subPurchase : doc.getSubPurchases())
				savePurchaseEntity(subPurchase);
		}
	}

	/**
	 * Returns the stored purchase only when exactly one row matches; none or several give null,
	 * and the caller then saves the super-purchase itself.
	 */
	private ODPurchaseEntity findServerSuperPurchase(ODPurchaseEntity doc)
	{
		Query q = em.createQuery(
				"select p from ODPurchaseEntity p where p.number = :number and p.shift.cashNum = :cash and p.shift.numShift = :shift and p.dateCreate = :date and p.shift.shopIndex = :shop");
		q.setParameter("number", doc.getNumber());
		q.setParameter("cash", doc.getShift().getCashNum());
		q.setParameter("shop", doc.getShift().getShopIndex());
		q.setParameter("shift", doc.getShift().getNumShift());
		q.setParameter("date", doc.getDateCreate());

		List<ODPurchaseEntity> list = q.getResultList();
		if (list != null && list.size() == 1) {
			return list.get(0);
		}
		return null;
	}

	/**
	 * Pairs positions with the stored-product list by counter. The third position uses
	 * productFromDatabase.get(2), and the counter also moves for positions without a product, so
	 * the two stay in step with the order productsInDatabase used.
	 */
	private Set<ODPositionEntity> savePositions(ODPurchaseEntity doc, List<ODProductEntity> productFromDatabase)
	{
		Set<ODPositionEntity> positions = doc.getPositions();
		if (positions != null) {
			int positionNumber = 0;
			for (ODPositionEntity position : positions) {
				position.setPurchase(doc);

				ODProductEntity product = position.getProduct();
				log.info("Product in position: {}", product);
				if (product == null) {
					log.error("Product in purchase us NULL");
				}

				if (product != null) {
					ODProductEntity existingProduct = productFromDatabase.get(positionNumber);
					// No stored product matched this product's hash, so the incoming product is
					// saved; otherwise the position points to the stored one.
					if (existingProduct == null) {
						position.setProduct(saveProduct(product));
					} else {
						position.setProduct(existingProduct);
					}
				}
				// The id is cleared so each position is inserted as a new row under the newly
				// persisted purchase.
				position.setId(null);
				em.persist(position);
				positionNumber++;
			}
		}
		return positions;
	}

	/**
	 * Stamps the product with its content hash and stores it, merging when a product is already
	 * found under that hash as key and persisting it otherwise.
	 */
	private ODProductEntity saveProduct(ODProductEntity product)
	{
		product.setHash(productHash(product));
		try {
			if (product.getMeasure() != null) {
				// The measure is merged first, so the product refers to a managed measure before
				// the product itself is stored.
				ODMeasureEntity m = em.merge(product.getMeasure());
				product.setMeasure(m);
			}

			if (product.getHash() != null && em.find(product.getClass(), product.getHash()) != null)
				product = em.merge(product);
			else
				em.persist(product);

		} catch (Exception e) {
			log.error("Can't save product: ", e);
			throw new RuntimeException(e);
		}
		return product;
	}
	
	/**
	 * Builds the per-position lookup list used by savePositions; a purchase without positions
	 * gives an empty list.
	 */
	private List<ODProductEntity> productsInDatabase(ODPurchaseEntity doc)
	{
		Set<ODPositionEntity> positions = doc.getPositions();
		List<ODProductEntity> posProductInDatabase = new ArrayList<ODProductEntity>();
		if (positions != null) {
			for (ODPositionEntity position : positions) {
				posProductInDatabase.add(loadProductFromDatabase(position.getProduct()));
			} 
		}
		return posProductInDatabase;
	}
	

	/**
	 * Named-query lookup by tab number and shop; an empty result or any error gives null, and the
	 * caller then keeps the incoming user.
	 */
	private ODUserEntity getUserByTabNumber(String tabNumber, Long shop)
	{
		try {
			Query q = em.createNamedQuery("get-user-by-tabnum");
			q.setParameter("tabNum", tabNumber);
			q.setParameter("shop", shop);
			List<ODUserEntity> users = q.getResultList();
			if (users.isEmpty())
				return null;
			return users.get(0);
		} catch (Exception e) {
			log.error(e.toString(), e);
			return null;
		}
	}

	/**
	 * Finds stored products by content hash; several matches are logged and the first is returned,
	 * and an error or no match gives null.
	 */
	private ODProductEntity loadProductFromDatabase(ODProductEntity product)
	{
		try {
			String productHash = productHash(product);
			Query q = em.createQuery("from ODProductEntity where hash = ?1");
			q.setParameter(1, productHash);
			List<ODProductEntity> products = q.getResultList();
			if (products == null || products.isEmpty()) {
				log.debug("Product  {} not found in database", product);
				return null;
			}
			if (products.size() > 1) {
				log.error("There are a few products {} in database with hash: {}", product, productHash);
				return products.get(0);
			}
			log.debug("Product {} already exists in database", product);
			return products.get(0);
		} catch (Exception e) {
			log.error(e.toString(), e);
			return null;
		}
	}

	/**
	 * SHA-1 digest of productString; if hashing fails the error is logged and a fixed fallback is
	 * returned instead of throwing.
	 */
	private String productHash(ODProductEntity product)
	{
		try {
			String productString = productString(product);
			Hash h = new HashSHA1();
			return h.digest(productString);
		} catch (Exception e) {
			log.error("Can't build digest for product: " + product, e);
			return "";
		}
	}

	/**
	 * Field order and field choice define product identity: changing either changes every hash,
	 * and then stored products stop matching.
	 */
	private String productString(ODProductEntity product)
	{
		StringBuilder sb = new StringBuilder();
		try {
			// StringBuilder writes null fields as the text "null", so a missing field still leaves
			// a mark in the hashed string.
			sb.append(product.getItem());
			sb.append(product.getName());
			sb.append(product.getBarCode());
			sb.append(product.getPriceStart());
			sb.append(product.getDiscriminator());
			sb.append(product.getTypePriceNumber());
			sb.append(product.getNds());
			sb.append(product.getDepartNumber());
			sb.append(product.getNdsClass());
			// The measure adds only its code, so measures with the same code give the same hash.
			sb.append(product.getMeasure() == null ? product.getMeasure() : product.getMeasure().getCode());
			sb.append(product.getPrecision());
			// A zero category mask adds nothing to the string.
			if (product.getCategoryMask() != 0) {
				sb.append(product.getCategoryMask());
			}
		} catch (Exception e) {
			log.error("Can't build string for product" + product.toString() + ": ", e.toString());
		}
		return sb.toString();
	}

	/**
	 * Preprocesses the DB counterparts of the entities involved - user, session, shift etc.: replaces them in the
	 * document with the ones found in the DB (merged) and passes the shift to the oper-day service.
	 * <br/><strong>NOTE:</strong> the incoming parameter is NOT required to be already persisted*/
	private void processDocumentEntity(ODDocumentEntity doc)
	{	
		long stopWatch = System.currentTimeMillis();
		// This debug call reads the shift's open time, so the document must have a shift; the
		// lines below also need a session with a user.
		log.debug("entering processDocumentEntity(ODDocumentEntity). The arguments are: doc [fiscal-number: {}, number: {}, session : {}, shift: {}, shiftOpen: {}]",
				doc.getFiscalDocNum(), doc.getNumber(), doc.getSession(), doc.getShift(), doc.getShift().getShiftOpen()
		);
		
		ODSessionEntity session = doc.getSession();
		ODUserEntity user = session.getUser();
		ODShiftEntity shift = doc.getShift();

		// Each lookup returns its argument when no stored match is found; findShift falls back to
		// the document's own shift.
		ODUserEntity dbUser = findDbCounterpart(user);
		ODSessionEntity dbSession = findDbCounterpart(session);
		ODShiftEntity dbShift = findShift(doc, shift);
		
		// A non-blank incoming name overwrites the stored user's name fields; a blank one keeps
		// whatever the database has.
		if(user.getLastnameFirstnameMiddleName().trim().length() != 0){
			log.debug("The user name got from the argument is not empty, so adjusting name-fields of the user in the DB with the values provided...");
			dbUser.setFirstName(user.getFirstName());
			dbUser.setLastName(user.getLastName());
			dbUser.setMiddleName(user.getMiddleName());
		} else {
			log.warn("The name of the user was not provided with the document! The one found in the DB (if any) will be used!");
		}
		
		// merge returns the managed copy, so the session is linked to that copy before the session
		// is merged in turn.
		dbUser = em.merge(dbUser);
		dbSession.setUser(dbUser);
		dbSession = em.merge(dbSession);
		
		// Open and close times are only filled in when the stored shift lacks them; a stored value
		// is never overwritten.
		if (shift.getShiftOpen() != null && dbShift.getShiftOpen() == null) {
			log.debug("Update shift open for shift id = {}", dbShift.getId());
			dbShift.setShiftOpen(shift.getShiftOpen());
		}

		if (shift.getShiftClose() != null && dbShift.getShiftClose() == null) {
			log.debug("Update shift close for shift id = {}", dbShift.getId());
			dbShift.setShiftClose(shift.getShiftClose());
		}

		// The shift's starting session is replaced with its stored counterpart only when the
		// lookup returns a session.
		ODSessionEntity dbSessionStart = findDbCounterpart(shift.getSessionStart());
		if (dbSessionStart != null){
			dbSessionStart = em.merge(dbSessionStart);
			dbShift.setSessionStart(dbSessionStart);
		}

		// Pending changes are flushed before the shift is handed to the oper-day service.
		em.flush();
		odService.processShift(dbShift, doc instanceof ODReportShiftEntity);

		try {
			// Finds other sessions of the same user on the same cash that began earlier and still
			// have no end date.
			Query q = em.createQuery("SELECT s FROM ODSessionEntity s WHERE s.dateEnd is null and s.cashNum = :cashnum and s.dateBegin < :date and s.user = :user");
			q.setParameter("cashnum", dbSession.getCashNum());
			q.setParameter("user", dbSession.getUser());
			q.setParameter("date", dbSession.getDateBegin());
			List<ODSessionEntity> res = q.getResultList();
			for (ODSessionEntity element : res) {
				log.warn(String.format("NOT EXPECTED: merging session [cash-num: %s, begin-date: %s] 'cause it is considered to be closed already, but its end_date is NULL still!!!",
						element.getCashNum(),
						element.getDateBegin() == null ? "(NULL)" : String.format("%tD %<tT", element.getDateBegin())
					)
				);
				// Each such session is closed at this session's start. For example, a session
				// opened at 08:00 and never closed gets 14:00 as its end when a new session of
				// that user begins at 14:00.
				element.setDateEnd(dbSession.getDateBegin());
				em.merge(element);
			}
		} catch (Throwable th) {
			th.printStackTrace();
		}
		
		log.debug("merged session: {}", dbSession);
		log.debug("merged shift: {}", dbShift);
		// From here on the document points to the merged session and the database shift, whose id
		// the later findDbCounterpart lookup uses.
		doc.setSession(dbSession);
		doc.setShift(dbShift);
		
		log.debug(String.format("leaving processDocumentEntity(ODDocumentEntity). It took %.2f [sec.] to process the method", (System.currentTimeMillis() - stopWatch) / 1000.0));
	}
	
	private ODPaymentTransactionEntity findDbCounterpart(ODPaymentTransactionEntity trans)
	{
		ODPaymentTransactionEntity result = trans;
		// The lookup runs only when cash GUID, shop, cash number and shift number are all set;
		// otherwise the argument itself is returned.
		if(trans != null && trans.getCashGuid() != null && trans.getShopIndex() != null && trans.getCashNum() != null && trans.getNumShift() != null){
			Query query = em.createNamedQuery("findODPaymentTransactionEntity");
			query.setParameter("numShift", trans.getNumShift());
			query.setParameter("cashGuid", trans.getCashGuid());
			query.setParameter("cashNum", trans.getCashNum());
			query.setParameter("shopIndex", trans.getShopIndex());

			List<ODPaymentTransactionEntity> docs = query.getResultList();
			if (docs != null && !docs.isEmpty()){
				if(docs.size() > 1){
					log.error("The DB is inconsistent! Several [{}] payment transactions having same UNIQUE field sets  [shiftNum: {}, cashGuid: {}] were detected in the DB! The first (arbitrary!) one will be returned now as the result, though...",
							docs.size(), trans.getNumShift(), trans.getCashGuid()
							);
				}
				result = docs.get(0);
			}
		}

		return result;
	}

	private ODDocumentEntity findDbCounterpart(ODDocumentEntity doc)
	{
		ODDocumentEntity result = doc;
		// Needs a shift with a database id and a document number; otherwise, or when nothing is
		// found, the argument itself is returned.
		if(doc != null && doc.getShift() != null && doc.getShift().getId() != null && doc.getNumber() != null){
			Query query = em.createNamedQuery("findODDocumentEntity");
			query.setParameter("shift_id", doc.getShift().getId());
			query.setParameter("number", doc.getNumber());
			
			List<ODDocumentEntity> docs = query.getResultList();
			if (docs != null && docs.size() != 0){
				if(docs.size() > 1){
					log.error("The DB is inconsistent! Several [{}] documentss having same UNIQUE field sets  [shift-id: {}, number: {}] were detected in the DB! The first (arbitrary!) one will be returned now as the result, though...",
							docs.size(), doc.getShift().getId(), doc.getNumber()
							);
				}
				result = docs.get(0);
			}
		}
		return result;
	}
	
	private ODSessionEntity findDbCounterpart(ODSessionEntity session)
	{
		ODSessionEntity result = session;
		// Matches on begin date, cash number and user; if any of them is missing the argument is
		// returned unchanged.
		if(session != null && session.getCashNum() != null && session.getDateBegin() != null && session.getUser() != null){
			Query query = em.createQuery("SELECT s FROM ODSessionEntity s WHERE s.dateBegin = :beginDate AND s.cashNum = :cashnum AND s.user = :user");
			query.setParameter("beginDate", session.getDateBegin());
			query.setParameter("cashnum", session.getCashNum());
			query.setParameter("user", session.getUser());
			
			List<ODSessionEntity> sessions = query.getResultList();
			if (sessions != null && !sessions.isEmpty()){
				if(sessions.size() > 1){
					log.error("The DB is inconsistent! Several [{}] sessions having same UNIQUE field sets  [date-begin: {}, cash-num: {}] were detected in the DB! The first (arbitrary!) one will be returned now as the result, though...",
							sessions.size(), String.format("%tD %<tT", session.getDateBegin()), session.getCashNum()
							);
				}
				result = sessions.get(0);
			}
		}
		return result;
	}
	
	private ODUserEntity findDbCounterpart(ODUserEntity user)
	{
		ODUserEntity result = user;
		// Matches on tab number and shop; a user without a tab number is returned as is.
		if(user != null && user.getTabNum() != null){
			Query query = em.createNamedQuery("get-user-by-tabnum");
			query.setParameter("tabNum", user.getTabNum());
			query.setParameter("shop", user.getShop());
			
			List<ODUserEntity> users = query.getResultList();
			if (users != null && !users.isEmpty()){
				if(users.size() > 1){
					log.error("The DB is inconsistent! Several [{}] users having the same UNIQUE field  [tab-num: {}] were detected in the DB! The first (arbitrary!) one will be returned now as the result, though...",
							users.size(), user.getTabNum()
							);
				}
				result = users.get(0);
			}
		}
		return result;
	}
	
	/**
	 * Looks up the stored shift by fiscal number, shift number, shop, cash and creation time. One
	 * match is used; several are logged and the first is taken; none, or a missing fiscal or shift
	 * number, falls back to the document's own shift.
	 */
	private ODShiftEntity findShift(ODDocumentEntity doc, ODShiftEntity shift)
	{
		ODShiftEntity dbShift = null;
		if (shift != null && shift.getFiscalNum() != null && shift.getNumShift() != null) {
			Query query = em.createNamedQuery("get-shift-by-number-and-fiscal-num");
			query.setParameter("fiscalNum", shift.getFiscalNum());
			query.setParameter("numShift", shift.getNumShift());
			query.setParameter("shopnum", shift.getShopIndex());
			query.setParameter("cashNum", shift.getCashNum());
			query.setParameter("shiftCreate", shift.getShiftCreate());
			List<ODShiftEntity> shifts = query.getResultList();

			if (shifts.size() == 1){
				dbShift = shifts.get(0);
			} else if(shifts.size() > 1){
				log.error("Try find shift error: shopnum = {}, cashNum = {}, shiftCreate = {}, fiscalNum = {}, numShift = {}",
						shift.getShopIndex(), shift.getCashNum(), shift.getShiftCreate(), shift.getFiscalNum(), shift.getNumShift()
					);
				dbShift = shifts.get(0);
			}
		}

		if (dbShift == null) {
			dbShift = doc.getShift();
		}

		return dbShift;
	}

	@Override
	public void visit(ODReportShiftEntity doc)
	{
		processDocumentEntity(doc);

		// A Z-report numbered 1 clashes when a non-Z document already has number 1 in this shift.
		// It is then stored as 9999 with fiscal sums and skips KM-6, duplicate handling
		// and the shift sum update.
		if (OperdayUtil.isZReport(doc)) {			
			// Every Z-report numbered other than 1 goes straight to KM-6 processing.
			if (doc.getNumber() == 1) {
				ODDocumentEntity docInDatabase = findDoc(1, doc.getShift());
				// Null also covers the case of several documents numbered 1, because findDoc
				// returns null unless exactly one matches.
				if (docInDatabase == null || OperdayUtil.isZReport(docInDatabase)) {
					// процессим Km6, если документ с номером 1 не найден или он сам является Z-отчетом
					processKm6(doc);
				} else {
					// сохраняем документ с номером 9999
					doc.setId(null);
					doc.setNumber(ZREPORT_NUMBER);
					doc.setSumPurchase(doc.getSumPurchaseFiscal());
					doc.setSumReturn(doc.getSumReturnFiscal());
					em.persist(doc);
					return;
				}
			} else {
				processKm6(doc);
			}
		}
		
		// Returns either the argument itself or the stored document with the same shift and
		// number.
		Object mySelf = findDbCounterpart(doc);
		if (mySelf instanceof ODReportShiftEntity) {
			ODReportShiftEntity dbDoc = (ODReportShiftEntity) mySelf;
			// isNewDoc is true when the lookup returned the argument itself, or a row with the
			// same id; only a different stored row triggers the rewrite.
			boolean isNewDoc = dbDoc.getId() == null || dbDoc.getId().equals(doc.getId());
			if (!isNewDoc) {
				removeERPoutboundMessage(dbDoc.getId(), dbDoc.getClass().getSimpleName());
				rewriteReport(doc, dbDoc);
			} else {
				doc.setId(null);
				// The report is persisted with an empty payment-type set first, then the
				// remembered payment types are pointed at it, put back and merged.
				Set<ODReportPaymentTypeEntity> remember = doc.getPaymentsTypes();
				doc.setPaymentsTypes(new HashSet<ODReportPaymentTypeEntity>());
				em.persist(doc);
				if (remember != null) {
					for (ODReportPaymentTypeEntity p : remember) {
						p.setReportShift(doc);
					}
					doc.setPaymentsTypes(remember);
					em.merge(doc);
				}
			}
			// Runs after both the rewrite and the insert; it only acts on Z-reports.
			updateAmountPerShift(doc);
		} else {
			log.error("FindMySelf method returned " + mySelf.getClass().getCanonicalName() + " for class "
					+ ODReportShiftEntity.class.getCanonicalName());
			throw new RuntimeException("Couldn't cast " + mySelf.getClass().getCanonicalName() + " to "
					+ ODReportShiftEntity.class.getCanonicalName());
		}
	}

	/**
	 * At most one KM-6 act per shift and day: an existing act is overwritten from the report,
	 * otherwise a new one is created.
	 */
	private void processKm6(ODReportShiftEntity doc)
	{
		Km6Entity km6 = getKm6(doc);
		if (km6 == null) {
			createKm6(doc);
		} else {
			updateKm6(km6, doc);
		}
	}

	/**
	 * Matches on shop, cash and shift number, with the act's start date inside the calendar day of
	 * the shift's open time (00:00:00 to 23:59:59). A shift without an open time gives null, and a
	 * new act is then created.
	 */
	private Km6Entity getKm6(ODReportShiftEntity doc)
	{
		if (doc == null || doc.getShift() == null || doc.getShift().getShiftOpen() == null) {
			return null;
		}
		Long shopNumber = doc.getShift().getShopIndex();
		Long cashNumber = doc.getShift().getCashNum();
		Long shiftNumber = doc.getShift().getNumShift();
		Date operDay = doc.getShift().getShiftOpen();

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(operDay);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		Date shiftOpenDayStartTime = calendar.getTime();
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		Date shiftOpenDayFinishTime = calendar.getTime();

		// Ищем акт КМ-6 этой смены за день открытия смены
		Query query = em.createQuery("FROM Km6Entity AS km6 WHERE km6.shopIndex = :shopIndex AND km6.cashNum = :cashNum AND km6.numShift = :numShift AND km6.shiftStartDate BETWEEN :shiftOpenDayStartTime AND :shiftOpenDayFinishTime");
		query.setParameter("shopIndex", shopNumber);
		query.setParameter("cashNum", cashNumber);
		query.setParameter("numShift", shiftNumber);
		query.setParameter("shiftOpenDayStartTime", shiftOpenDayStartTime);
		query.setParameter("shiftOpenDayFinishTime", shiftOpenDayFinishTime);
		List<Km6Entity> result = query.getResultList();
		if (CollectionUtils.isNotEmpty(result)) {
			return result.get(0);
		}
		return null;
	}

	private void createKm6(ODReportShiftEntity doc)
	{
		Km6Entity km6 = new Km6Entity();
		km6.setShopIndex(doc.getShift().getShopIndex());
		km6.setCashNum(doc.getShift().getCashNum());
		km6.setNumShift(doc.getShift().getNumShift());
		km6.setTabNum(doc.getSession().getUser().getTabNum());
		// The act date is the shift close time, or the report's commit time while the shift is
		// still open.
		if (null != doc.getShift().getShiftClose()) {
			km6.setDate(doc.getShift().getShiftClose());
		} else {
			km6.setDate(doc.getDateCommit());
		}
		km6.setShiftStartDate(doc.getShift().getShiftOpen());
		km6.setStartSum(doc.getIncresentTotalStart());
		km6.setEndSum(doc.getIncresentTotalFinish());
		// Day and refund sums come from the fiscal sums, and the cash sum from the report's cash
		// purchases.
		km6.setDebitDaySum(doc.getSumPurchaseFiscal());
		km6.setRefundSum(doc.getSumReturnFiscal());
		km6.setCashSum(doc.getSumCashPurchase());
		km6.setIsPrinted(false);
		em.persist(km6);
	}

	/**
	 * Overwrites the user, dates and every sum of the found act with the values from this report;
	 * shop, cash and shift number stay as stored.
	 */
	private void updateKm6(Km6Entity km6, ODReportShiftEntity doc)
	{
		Long shopNumber = km6.getShopIndex();
		Long cashNumber = km6.getCashNum();
		Long shiftNumber = km6.getNumShift();
		Date operDay = km6.getDate();
		log.error("The Act KM3 for shop [{}], cash [{}], shift [{}] and operDay [{}] already exists: updated",
				shopNumber, cashNumber, shiftNumber, operDay);

		km6.setTabNum(doc.getSession().getUser().getTabNum());
		// As in createKm6, the act date is the close time, or the report commit time when the shift
		// is not closed yet.
		km6.setDate(null != doc.getShift().getShiftClose() ? doc.getShift().getShiftClose() : doc.getDateCommit());
		km6.setShiftStartDate(doc.getShift().getShiftOpen());
		km6.setStartSum(doc.getIncresentTotalStart());
		km6.setEndSum(doc.getIncresentTotalFinish());
		km6.setDebitDaySum(doc.getSumPurchaseFiscal());
		km6.setRefundSum(doc.getSumReturnFiscal());
		km6.setCashSum(doc.getSumCashPurchase());

		em.merge(km6);
	}



	/**
	 * Matches by number within the given shift. Anything other than exactly one hit, or an error,
	 * gives null.
	 */
	private ODDocumentEntity findDoc(long number, ODShiftEntity shift)
	{
		try {
			Query q = em.createQuery("from ODDocumentEntity o where o.number = ?1 and o.shift = ?2");
			q.setParameter(1, number);
			q.setParameter(2, shift);
			List result = q.getResultList();
			return result == null || result.size() != 1 ? null : (ODDocumentEntity) result.get(0);
		} catch (Exception e) {
			log.error("1 report search error", e);
			return null;
		}
	}

	/**
	 * Only Z-reports write to the shift: its fiscal sum becomes the report's purchase sum. Errors
	 * are logged and not rethrown, so the stored report is kept.
	 */
	private void updateAmountPerShift(ODReportShiftEntity doc)
	{
		try {
			if (OperdayUtil.isZReport(doc)) {
				ODShiftEntity shift = doc.getShift();
				shift.setFiscalSum(doc.getSumPurchase());
				shift = em.merge(shift);
			}
		} catch (Exception e) {
			log.error("Amount per shift", e);
		}
	}

	/**
	 * Removes the stored report and merges the new one, with its payment types attached in a
	 * second merge. The resulting id is copied back onto the argument. Any error is rethrown as a
	 * RuntimeException.
	 */
	private void rewriteReport(ODReportShiftEntity doc, ODReportShiftEntity dbDoc)
	{
		try {
			log.info("Duplicate ODReportShiftEntity Document arrived! {}", doc);
			log.info("Rewriting report: {}", doc);
			freeTheShiftFromTheDocumentScheduledForRemoval(doc, dbDoc);
			em.remove(dbDoc);
			Set<ODReportPaymentTypeEntity> remember = doc.getPaymentsTypes();
			doc.setPaymentsTypes(new HashSet<ODReportPaymentTypeEntity>());
			// The merge runs with an empty payment-type set, so the new report row exists before
			// its payment types are pointed at it.
			ODReportShiftEntity newDoc = em.merge(doc);
			
			if (remember != null) {
				for (ODReportPaymentTypeEntity p : remember) {
					p.setReportShift(newDoc);
				}
				newDoc.setPaymentsTypes(remember);
				newDoc = em.merge(newDoc);
			} 
			doc.setId(newDoc.getId());
			log.info("Rewriting report OK: {}", doc);
		} catch (Exception e) {
			log.error("Can't rewrite report: " + doc, e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public void visit(ODWithdrawalEntity doc)
	{
		processDocumentEntity(doc);

		Object mySelf = findDbCounterpart(doc);
		// The same duplicate rule as reports. Inventories are stored with a DB currency and fresh
		// ids after the withdrawal they link to.
		if (mySelf instanceof ODWithdrawalEntity) {
			ODWithdrawalEntity dbDoc = (ODWithdrawalEntity) mySelf;
			boolean isNewDoc = dbDoc.getId() == null || dbDoc.getId().equals(doc.getId());
			if (!isNewDoc) {
				removeERPoutboundMessage(dbDoc.getId(), dbDoc.getClass().getSimpleName());
				rewriteWithdrawal(doc, dbDoc);
			} else {
				// New withdrawal: the id is cleared, the withdrawal is inserted, and its
				// inventories are linked to it and stored.
				doc.setId(null);
				em.persist(doc);
				List<ODInventoryEntity> inventories = doc.getInventories();
				if (inventories != null) {
					List<ODInventoryEntity> newInventories = new LinkedList<ODInventoryEntity>();
					for (ODInventoryEntity inventory : inventories) {
						inventory.setWithdrawal(doc);
						ODBankNoteEntity bankNote = inventory.getBankNote();
						ODCurrencyEntity currency = bankNote.getCurrency();
						// The currency is swapped for its counterpart found through findMySelf and
						// then merged, so every bank note refers to a managed currency.
						currency = (ODCurrencyEntity) currency.findMySelf(em);
						currency = em.merge(currency);
						bankNote.setCurrency(currency);
						// Generated keys of the bank note and the inventory are cleared before
						// their merges, and the managed copies returned by merge replace the
						// withdrawal's inventory list.
						bankNote.clearGeneratedPK();
						bankNote = em.merge(bankNote);
						inventory.setBankNote(bankNote);
						inventory.clearGeneratedPK();
						inventory = em.merge(inventory);
						newInventories.add(inventory);
					}
					doc.setInventories(newInventories);
				}
			}
		} else {
			log.error("FindMySelf method returned " + mySelf.getClass().getCanonicalName() + " for class "
					+ ODWithdrawalEntity.class.getCanonicalName());
			throw new RuntimeException("Couldn't cast " + mySelf.getClass().getCanonicalName() + " to "
					+ ODWithdrawalEntity.class.getCanonicalName());
		}
	}

	/**
	 * The stored withdrawal is removed with its inventories. The new copy's inventories are merged
	 * first without a withdrawal link. After the new withdrawal has an id, the merged copies are
	 * linked to it.
	 */
	private void rewriteWithdrawal(ODWithdrawalEntity doc, ODWithdrawalEntity dbDoc)
	{
		try {
			log.info("Duplicate ODWithdrawalEntity Document arrived! Rewriting:\n\t{}", doc);
			freeTheShiftFromTheDocumentScheduledForRemoval(doc, dbDoc);
			// Old inventories are removed before the old withdrawal they belong to.
			if (dbDoc.getInventories() != null) {
				for (ODInventoryEntity inventory : dbDoc.getInventories()) {
					em.remove(inventory);
				}
			}
			em.remove(dbDoc);
			List<ODInventoryEntity> inventories = doc.getInventories();
			List<ODInventoryEntity> newInventories = new LinkedList<ODInventoryEntity>();
			
			if (inventories != null) {
				for (ODInventoryEntity inventory : inventories) {
					ODBankNoteEntity bankNote = inventory.getBankNote();
					ODCurrencyEntity currency = bankNote.getCurrency();
					currency = (ODCurrencyEntity) currency.findMySelf(em);
					currency = em.merge(currency);
					bankNote.setCurrency(currency);
					bankNote.clearGeneratedPK();
					bankNote = em.merge(bankNote);
					inventory.setBankNote(bankNote);
					inventory.clearGeneratedPK();
					// Merged without a link because the new withdrawal has no id yet; the link is
					// set after persist.
					inventory.setWithdrawal(null);
					inventory = em.merge(inventory);
					newInventories.add(inventory);
				}
			}

			doc.setInventories(newInventories);

			doc.setId(null);
			em.persist(doc);

			for (ODInventoryEntity inventory : newInventories) {
				inventory.setWithdrawal(doc);
				em.merge(inventory);
			}

			// A final merge of the withdrawal after its inventories have been linked to it.
			em.merge(doc);

			log.info("Rewriting withdrawal OK:\n\t{}", doc);
		} catch (Exception e) {
			log.error("Can't rewrite withdrawal", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public void visit(ODIntroductionEntity doc)
	{
		processDocumentEntity(doc);

		Object mySelf = findDbCounterpart(doc);
		if (mySelf instanceof ODIntroductionEntity) {
			ODIntroductionEntity dbDoc = (ODIntroductionEntity) mySelf;
			// Same duplicate rule as reports and withdrawals: a different stored row is rewritten;
			// otherwise the introduction is inserted with a cleared id.
			boolean isNewDoc = dbDoc.getId() == null || dbDoc.getId().equals(doc.getId());
			if (!isNewDoc) {
				removeERPoutboundMessage(dbDoc.getId(), dbDoc.getClass().getSimpleName());
				rewriteIntroduction(doc, dbDoc);
			} else {
				doc.setId(null);
				em.persist(doc);
			}
		} else {
			log.error("FindMySelf method returned " + mySelf.getClass().getCanonicalName() + " for class "
					+ ODIntroductionEntity.class.getCanonicalName());
			throw new RuntimeException("Couldn't cast " + mySelf.getClass().getCanonicalName() + " to "
					+ ODIntroductionEntity.class.getCanonicalName());
		}
	}

	/**
	 * Removes the stored introduction and persists the new one with a cleared id; any error is
	 * rethrown as a RuntimeException.
	 */
	private void rewriteIntroduction(ODIntroductionEntity doc, ODIntroductionEntity dbDoc)
	{
		try {
			log.info("Duplicate Introduction Document arrived! {}", doc);
			log.info("Rewriting introduction: {}", doc);
			freeTheShiftFromTheDocumentScheduledForRemoval(doc, dbDoc);
			doc.setId(dbDoc.getId());
			em.remove(dbDoc);
			doc.setId(null);
			em.persist(doc);
			log.info("Rewriting introduction OK: {}", doc);
		} catch (Exception e) {
			log.error("Rewriting introduction ERROR", doc);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Plain replacement: remove the stored document, then merge the new one. Unlike the other
	 * types, no ERP messages are removed on this path.
	 */
	private void rewriteDocumentEntity(ODDocumentEntity doc, ODDocumentEntity dbDoc)
	{
		try {
			log.info("Dublicate document arriver: {}", doc);
			log.info("Rewriting document entity: {}", doc);
			freeTheShiftFromTheDocumentScheduledForRemoval(doc, dbDoc);
			em.remove(dbDoc);
			em.merge(doc);
		} catch (Exception e) {
			log.error("Can't rewrite document", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public void visit(ODCorrectionDocumentEntity doc)
	{
		processDocumentEntity(doc);

		Object mySelf = findDbCounterpart(doc);
		if (mySelf instanceof ODCorrectionDocumentEntity) {
			ODCorrectionDocumentEntity dbDoc = (ODCorrectionDocumentEntity) mySelf;
			// A different stored row is replaced through rewriteDocumentEntity; otherwise the
			// correction is inserted with a cleared id.
			boolean isNewDoc = dbDoc.getId() == null || dbDoc.getId().equals(doc.getId());
			if (!isNewDoc) {
				rewriteDocumentEntity(doc, dbDoc);
			} else {
				doc.setId(null);
				em.persist(doc);
			}
		} else {
			log.error("FindMySelf method returned " + mySelf.getClass().getCanonicalName() + " for class "
					+ ODCorrectionDocumentEntity.class.getCanonicalName());
			throw new RuntimeException("Couldn't cast " + mySelf.getClass().getCanonicalName() + " to "
					+ ODCorrectionDocumentEntity.class.getCanonicalName());
		}
	}

	@Override
	public void visit(ODEmptyDocumentEntity doc)
	{
		log.info("Receiver empty document: {}", doc);
		// Empty documents skip processDocumentEntity; their shift must already be stored and is
		// found by shift number, cash and shop alone.
		ODShiftEntity shift = searchShiftForEmptyDocument(doc);
		doc.setShift(shift);
		// Without a stored shift the document is logged and dropped, not saved.
		if(shift == null){
			log.error("Shift for emptyDocument not found in server BD: {}", doc);
			return;
		}

		Object mySelf = findDbCounterpart(doc);
		if(mySelf instanceof ODEmptyDocumentEntity){
			ODEmptyDocumentEntity dbDoc = (ODEmptyDocumentEntity)mySelf;
			boolean isNewDoc = dbDoc.getId() == null || dbDoc.getId().equals(doc.getId());
			// Only a new empty document is inserted; when a different stored copy exists, the
			// incoming one is ignored and the stored one is kept.
			if (isNewDoc) {
				doc.setId(null);
				em.persist(doc);
			}
		}else{
			log.error("FindMySelf method returned " + mySelf.getClass().getCanonicalName() + " for class " + ODEmptyDocumentEntity.class.getCanonicalName());
			throw new RuntimeException("Couldn't cast " + mySelf.getClass().getCanonicalName() + " to " + ODEmptyDocumentEntity.class.getCanonicalName());
		}
	}

	/**
	 * Returns the shift only when exactly one row matches; none, several, or a query error give
	 * null.
	 */
	private ODShiftEntity searchShiftForEmptyDocument(ODEmptyDocumentEntity doc)
	{
		ODShiftEntity shift = null;
		try {
			Query q = em.createQuery("select t from ODShiftEntity t where t.numShift = :numShift and t.cashNum = :cashNum and t.shopIndex = :shopNum");
			q.setParameter("numShift", doc.getShift().getNumShift());
			q.setParameter("cashNum", doc.getShift().getCashNum());
			q.setParameter("shopNum", doc.getShift().getShopIndex());
			List<ODShiftEntity> list = q.getResultList();
			if (list.size() == 1) {
				shift = list.get(0);
			}
		} catch (Exception ex) {
			log.error("Can't find shift for empty document: " + ex, ex);
		}
		return shift;
	}
}
