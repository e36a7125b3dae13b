/*
 * Integration test of the documents pipeline, run inside the server. Each test builds documents as
 * ASObject graphs with the CashDocuments helpers and sends them as inbound files for shop 7. It
 * then polls the file's ODInboundFileEntity until its status leaves NEW_FILE and checks the stored
 * rows with JPQL. Every test uses cash numbers no other test uses, so queries filtered by cash see
 * only its own documents. Tests that walk entity relationships do so inside a UserTransaction,
 * which they roll back because they only read.
 */
package ru.vallera.operday.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.vallera.operday.it.CashDocuments.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.transaction.UserTransaction;

import org.jboss.arquillian.container.test.api.Deployment;
import org.jboss.arquillian.junit.Arquillian;
import org.jboss.shrinkwrap.api.spec.WebArchive;
import org.junit.Test;
import org.junit.runner.RunWith;

import flex.messaging.io.amf.ASObject;
import ru.vallera.cards.transport.BonusCardOfflineUsage;
import ru.vallera.cards.transport.PresentCardOfflineUsage;
import ru.vallera.operday.check.ODBankCardPaymentEntity;
import ru.vallera.operday.check.ODInventoryEntity;
import ru.vallera.operday.check.ODPaymentEntity;
import ru.vallera.operday.check.ODPaymentTransactionEntity;
import ru.vallera.operday.check.ODPurchaseEntity;
import ru.vallera.operday.check.ODShiftEntity;
import ru.vallera.operday.check.ODWithdrawalEntity;
import ru.vallera.operday.entity.Km6Entity;
import ru.vallera.operday.entity.ODInboundFileEntity;
import ru.vallera.operday.entity.OperDayEntity;
import ru.vallera.operday.entity.ShiftValidationStatusEntity;
import ru.vallera.operday.transport.OPurchaseToCardsMessage;
import ru.vallera.operday.util.OperdayUtil;
import ru.vallera.transport.DataTypesEnum;
import ru.vallera.transport.TransferObject;

/**
 * Documents files written by a "cash register" in the documents store and registered as it does
 * them, taken by the processor's timer and run through the pipeline.
 */
@RunWith(Arquillian.class)
public class DocumentsPipelineIT {

    /**
     * Shop index for every file sent; it is cast to int where the transport helpers take it.
     */
    private static final long SHOP = 7;

    @Deployment
    public static WebArchive deployment() {
        // CashDocuments is packed with the test class because its builders and senders run inside
        // the server with the test.
        return Deployments.operday(DocumentsPipelineIT.class, CashDocuments.class);
    }

    @PersistenceContext(unitName = "SETv6-Operday")
    private EntityManager em;

    @Resource
    private UserTransaction tx;

    /** 10:00 of the day that many days ago. */
    private static Date day(int daysAgo) {
        // Example: daysAgo 1 gives yesterday at 10:00:00.000 in the server's default time zone.
        // The fixed hour keeps later offsets of a few hours on the same calendar day.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, 10);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    private static Date later(Date time, int minutes) {
        // The 60000L literal makes the multiplication long. For example, 16 * 60 minutes adds
        // 57,600,000 ms.
        return new Date(time.getTime() + minutes * 60000L);
    }

    /** Sends the file as the cash does and waits until the processor has taken it: its status. */
    private int send(long cash, TransferObject... objects) throws Exception {
        // Sends through the helper, which returns the registered inbound file id, then blocks
        // until the processor has picked the file up.
        return await(CashDocuments.send((int) SHOP, (int) cash, objects));
    }

    private int await(Long inboundId) throws InterruptedException {
        // Polls up to 300 times at 100 ms intervals, about 30 seconds. It returns the first status
        // other than NEW_FILE, which may be OK or an error code, and throws if the file is never
        // taken.
        for (int i = 0; i < 300; i++) {
            int status = em.find(ODInboundFileEntity.class, inboundId).getStatus();
            if (status != ODInboundFileEntity.InboundFileStatus.NEW_FILE.getCode()) {
                return status;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the file is not taken");
    }

    private List<?> find(String jpql, Object... namesAndValues) {
        Query q = em.createQuery(jpql);
        // Arguments are read as name, value pairs. An odd count makes the last name lack a value
        // and throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            q.setParameter((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return q.getResultList();
    }

    private ODShiftEntity shiftOf(long cash) {
        // get(0) throws if the cash has no shift in this shop; if several match, the first one
        // returned is used.
        return (ODShiftEntity) find("select s from ODShiftEntity s where s.shopIndex = :shop and s.cashNum = :cash", "shop", SHOP, "cash", cash).get(0);
    }

    private long queued(Long objectId, String dataType) {
        // Counts the ERP outbound rows for one object id under one data type name, so 1 means the
        // document was queued exactly once.
        return (Long) find("select count(o) from OOutErpDocumentEntity o where o.objectId = :id and o.dataType = :type",
                "id", objectId, "type", dataType).get(0);
    }

    private static final int OK = ODInboundFileEntity.InboundFileStatus.FILE_TRANSACTION_OK.getCode();

    @Test
    public void saleIsStoredWithItsShiftSessionAndDayAndQueuedForTheErp() throws Exception {
        // Worked totals: positions of 10000 and 5000 make 15000, paid as 6000 cash plus a 9000
        // bank card payment. The card transaction with id 501 carries the same 9000, which ties it
        // to that payment.
        Date opened = day(1);
        ASObject shift = shift(SHOP, 1, 11, opened);
        ASObject sale = add(purchase(shift, 1, true, "Registered", later(opened, 5)), "positions",
                position(1, "A-1", 2000, 10000), position(2, "B-2", 1000, 5000));
        add(sale, "payments", payment("CashPaymentEntity", 6000), bankCardPayment(9000, 501));
        add(sale, "transactions", bankCardTransaction(501, 9000, later(opened, 5)));

        assertEquals(OK, send(1, transfer(DataTypesEnum.PURCHASE_TYPE, sale)));

        tx.begin();
        try {
            // The transaction keeps the purchase managed, so its positions, payments and shift can
            // be navigated below.
            ODPurchaseEntity p = (ODPurchaseEntity) find("select p from ODPurchaseEntity p where p.shift.cashNum = 1 and p.number = 1").get(0);
            assertEquals(2, p.getPositions().size());
            assertEquals(2, p.getPayments().size());
            // Only the bank card payment is checked: its first transaction must hold the 9000 sum
            // and exactly one slip.
            for (ODPaymentEntity payment : p.getPayments()) {
                if (payment instanceof ODBankCardPaymentEntity) {
                    ODPaymentTransactionEntity t = payment.getTransactions().iterator().next();
                    assertEquals(Long.valueOf(9000), t.getSumPay());
                    assertEquals(1, t.getSlips().size());
                }
            }
            ODShiftEntity s = p.getShift();
            assertEquals(Long.valueOf(11), s.getNumShift());
            assertEquals("42", s.getSessionStart().getUser().getTabNum());
            // The purchase's session must be the very session that opened its shift, not a
            // separate copy.
            assertEquals(s.getSessionStart(), p.getSession());
            assertEquals("Ivanova", p.getSession().getUser().getLastName());
            OperDayEntity od = s.getOperDay();
            // The operating day is the one OperdayUtil derives from the shift's opening time, and
            // a fresh document leaves it open.
            assertEquals(OperdayUtil.getStartDate(opened), od.getDate());
            assertTrue(od.isOpen());
            // The purchase must be queued for the ERP exactly once.
            assertEquals(1, queued(p.getId(), "ODPurchaseEntity"));
        } finally {
            tx.rollback();
        }
    }
    @Test
    public void refundGetsItsKm3AndZReportsCloseTheirShiftsAsValidOrMismatched() throws Exception {
        // Cash 2 sends a 10000 sale, a 3000 refund linked to it, and a Z report carrying 10000 and
        // 3000, all in one file in that order. Cash 3 sends a 5000 sale with a Z report claiming
        // 9000, so its totals disagree.
        Date opened = day(2);
        ASObject matching = shift(SHOP, 2, 21, opened);
        ASObject sale = add(purchase(matching, 1, true, "Registered", later(opened, 10)), "payments", payment("CashPaymentEntity", 10000));
        ASObject refund = add(purchase(matching, 2, false, "Registered", later(opened, 20)), "payments", payment("CashPaymentEntity", 3000));
        // superPurchase points at the sale's own object graph, which is how the refund names the
        // receipt it returns.
        refund.put("checkSumEnd", 3000L);
        refund.put("superPurchase", sale);
        assertEquals(OK, send(2, transfer(DataTypesEnum.PURCHASE_TYPE, sale), transfer(DataTypesEnum.PURCHASE_TYPE, refund),
                transfer(DataTypesEnum.REPORT_TYPE, zReport(matching, 3, later(opened, 60), 10000, 3000))));
        ASObject other = shift(SHOP, 3, 31, opened);
        assertEquals(OK, send(3, transfer(DataTypesEnum.PURCHASE_TYPE, add(purchase(other, 1, true, "Registered", later(opened, 10)),
                "payments", payment("CashPaymentEntity", 5000))), transfer(DataTypesEnum.REPORT_TYPE, zReport(other, 2, later(opened, 60), 9000, 0))));

        // The Km3RowEntity row of shift 21 takes the refund's number 2, and the stored refund
        // links to sale number 1.
        assertEquals(2L, find("select r.number from Km3RowEntity r where r.document.cashNum = 2 and r.document.numShift = 21").get(0));
        assertEquals(1L, find("select p.superPurchase.number from ODPurchaseEntity p where p.shift.cashNum = 2 and p.number = 2").get(0));
        // The shift whose Z report matches its documents ends in state 1; the mismatched one ends
        // in state 3.
        assertEquals(1, shiftOf(2).getState());
        assertEquals(3, shiftOf(3).getState());
        // For each cash, the Km6Entity takes the shift's opening time. The validation status holds
        // the sum of the stored purchases, 10000 and 5000, not the 9000 from cash 3's Z report.
        for (long cash = 2; cash <= 3; cash++) {
            Km6Entity km6 = (Km6Entity) find("select k from Km6Entity k where k.cashNum = :cash", "cash", cash).get(0);
            assertEquals(shiftOf(cash).getShiftOpen(), km6.getShiftStartDate());
            ShiftValidationStatusEntity status = (ShiftValidationStatusEntity) find(
                    "select v from ShiftValidationStatusEntity v where v.shift.cashNum = :cash", "cash", cash).get(0);
            assertEquals(cash == 2 ? Long.valueOf(10000) : Long.valueOf(5000), status.getCashSumPurchase());
        }
        // Only cash 2 has a refund, so its return sum is the refund's 3000.
        assertEquals(Long.valueOf(3000), ((ShiftValidationStatusEntity) find(
                "select v from ShiftValidationStatusEntity v where v.shift.cashNum = 2").get(0)).getCashSumReturn());
    }

    @Test
    public void saleNotStoredBeforeListingItsRefundAmongItsSubPurchasesIsStoredWithItOnce() throws Exception {
        Date opened = day(2);
        ASObject shift = shift(SHOP, 13, 131, opened);
        // The refund (number 2) is sent only inside the sale's subPurchases list, with
        // superPurchase pointing back at the sale. The sale itself is not stored before the refund
        // names it.
        ASObject sale = purchase(shift, 1, true, "Registered", later(opened, 10));
        sale.put("subPurchases", list(purchase(shift, 2, false, "Registered", later(opened, 20), "superPurchase", sale)));

        assertEquals(OK, send(13, transfer(DataTypesEnum.PURCHASE_TYPE, sale)));

        // Exactly one purchase without a superPurchase, number 1, proves the sale was not stored
        // twice while the refund was being resolved.
        assertEquals(Arrays.asList(1L), find("select p.number from ODPurchaseEntity p where p.shift.cashNum = 13 and p.superPurchase is null"));
        assertEquals(Arrays.asList(1L), find("select p.superPurchase.number from ODPurchaseEntity p where p.shift.cashNum = 13 and p.number = 2"));
    }

    @Test
    public void zReportNumberOneClosingAfterMidnightSentAgainKeepsOneKm6OfItsOwnShift() throws Exception {
        // Day 10 at 10:00 plus 16 hours gives a Z report at 02:00 the next day. Cash 29 first
        // stores a shift with the same number 2329 under another cash. The identical Z report from
        // cash 23 is then sent twice.
        Date opened = day(10);
        assertEquals(OK, send(29, transfer(DataTypesEnum.PURCHASE_TYPE, purchase(shift(SHOP, 29, 2329, opened), 1, true, "Registered", later(opened, 5)))));
        ASObject z = zReport(shift(SHOP, 23, 2329, opened), 1, later(opened, 16 * 60), 0, 0);
        assertEquals(OK, send(23, transfer(DataTypesEnum.REPORT_TYPE, z)));
        assertEquals(OK, send(23, transfer(DataTypesEnum.REPORT_TYPE, z)));

        // Despite the repeat and the shared shift number, cash 23 ends with one Z report, number
        // 1, and one Km6Entity.
        assertEquals(Arrays.asList(1L), find("select r.number from ODReportShiftEntity r where r.shift.cashNum = 23"));
        assertEquals(1, find("select k from Km6Entity k where k.cashNum = 23").size());
    }

    @Test
    public void withdrawalIntroductionAndStandaloneTransactionAreStored() throws Exception {
        // Worked check: inventories of 2 notes of 5000 and 5 of 1000 make 10000 + 5000 = 15000,
        // the withdrawal's amount. The same file adds a 5000 introduction and a standalone 7000
        // payment transaction with guid 900.
        Date opened = day(3);
        ASObject shift = shift(SHOP, 4, 41, opened);

        assertEquals(OK, send(4, transfer(DataTypesEnum.WITHDRAWAL_TYPE, withdrawal(shift, 1, later(opened, 30), 15000, inventory(2, 5000), inventory(5, 1000))),
                transfer(DataTypesEnum.INTRODUCTION_TYPE, introduction(shift, 2, later(opened, 40), 5000)),
                transfer(DataTypesEnum.PAYMENT_TRANSACTION_TYPE, paymentTransaction(shift, 900, 7000, later(opened, 50)))));

        tx.begin();
        try {
            ODWithdrawalEntity w = (ODWithdrawalEntity) find("select w from ODWithdrawalEntity w where w.shift.cashNum = 4").get(0);
            assertEquals(Long.valueOf(15000), w.getValueBaseCurrency());
            long notes = 0;
            for (ODInventoryEntity inventory : w.getInventories()) {
                // Adds count × banknote value over the inventories, so the stored banknotes must
                // rebuild the 15000 total in RUB.
                notes += inventory.getCount() * inventory.getBankNote().getValue();
                assertEquals("RUB", inventory.getBankNote().getCurrency().getName());
            }
            assertEquals(15000, notes);
            assertEquals(5000L, find("select i.valueBaseCurrency from ODIntroductionEntity i where i.shift.cashNum = 4").get(0));
            ODPaymentTransactionEntity t = (ODPaymentTransactionEntity) find(
                    "select t from ODPaymentTransactionEntity t where t.cashNum = 4 and t.cashGuid = 900").get(0);
            assertEquals(Long.valueOf(7000), t.getSumPay());
            // The standalone transaction is queued for the ERP under its own type name, exactly
            // once.
            assertEquals(1, queued(t.getId(), "ODBankCardPaymentTransactionEntity"));
        } finally {
            tx.rollback();
        }
    }

    @Test
    public void receiptSentAgainWithoutLoadIsRemovedWithItsTransactions() throws Exception {
        // A 4000 receipt paid with 1000 cash and a 3000 card payment whose transaction has guid
        // 502. It is first stored normally.
        Date opened = day(4);
        ASObject sale = add(add(purchase(shift(SHOP, 5, 51, opened), 1, true, "Registered", later(opened, 5)),
                "positions", position(1, "C-3", 1000, 4000)), "payments", payment("CashPaymentEntity", 1000), bankCardPayment(3000, 502));
        add(sale, "transactions", bankCardTransaction(502, 3000, later(opened, 5)));
        assertEquals(OK, send(5, transfer(DataTypesEnum.PURCHASE_TYPE, sale)));
        assertEquals(1, find("select p from ODPurchaseEntity p where p.shift.cashNum = 5").size());

        TransferObject removal = transfer(DataTypesEnum.PURCHASE_TYPE, sale);
        // The same receipt with load set to false is sent as the second copy, and the asserts
        // below require it to delete the receipt and its card transaction.
        removal.load = false;
        assertEquals(OK, send(5, removal));

        assertTrue(find("select p from ODPurchaseEntity p where p.shift.cashNum = 5").isEmpty());
        assertTrue(find("select t from ODPaymentTransactionEntity t where t.cashGuid = 502").isEmpty());
    }

    @Test
    public void withdrawalSentAgainIsStoredOnceWithTheInventoriesOfTheLastCopy() throws Exception {
        // Withdrawal number 1 of the same shift is sent twice: first 21 × 100 = 2100, then 23 ×
        // 100 + 4 × 100 = 2700.
        Date opened = day(9);
        ASObject shift = shift(SHOP, 12, 121, opened);
        assertEquals(OK, send(12, transfer(DataTypesEnum.WITHDRAWAL_TYPE, withdrawal(shift, 1, later(opened, 30), 2100, inventory(21, 100)))));
        assertEquals(OK, send(12, transfer(DataTypesEnum.WITHDRAWAL_TYPE,
                withdrawal(shift, 1, later(opened, 30), 2700, inventory(23, 100), inventory(4, 100)))));

        tx.begin();
        try {
            List<?> stored = find("select w from ODWithdrawalEntity w where w.shift.cashNum = 12");
            assertEquals(1, stored.size());
            List<Long> counts = new ArrayList<>();
            for (ODInventoryEntity inventory : ((ODWithdrawalEntity) stored.get(0)).getInventories()) {
                counts.add(inventory.getCount());
            }
            // Sorting with null uses natural order, so the comparison does not depend on the
            // collection's iteration order.
            counts.sort(null);
            assertEquals(Arrays.asList(4L, 23L), counts);
            // Counts across all stored withdrawals: an inventory from the replaced first copy must
            // not remain without its withdrawal.
            assertEquals(0L, find("select count(i) from ODInventoryEntity i where i.withdrawal is null").get(0));
        } finally {
            tx.rollback();
        }
    }

    @Test
    public void lateShiftStaysOnTheNextDayWhenMoreOfItsDocumentsArrive() throws Exception {
        // Cash 10 stores a shift at 10:00 on day 8. Cash 11 opens a shift 13 h 50 min later, at
        // 23:50, and sends purchases at 23:55 and, in a second file, at 00:10.
        Date morning = day(8);
        assertEquals(OK, send(10, transfer(DataTypesEnum.PURCHASE_TYPE, purchase(shift(SHOP, 10, 101, morning), 1, true, "Registered", later(morning, 5)))));
        Date lateOpen = later(morning, 13 * 60 + 50);
        ASObject late = shift(SHOP, 11, 111, lateOpen);
        assertEquals(OK, send(11, transfer(DataTypesEnum.PURCHASE_TYPE, purchase(late, 1, true, "Registered", later(lateOpen, 5)))));
        assertEquals(OK, send(11, transfer(DataTypesEnum.PURCHASE_TYPE, purchase(late, 2, true, "Registered", later(lateOpen, 20)))));

        // Expected day is OperdayUtil's start date for 10:00 of the next calendar day. The late
        // shift must still be on it after its second file arrives.
        assertEquals(OperdayUtil.getStartDate(later(morning, 24 * 60)), find(
                "select s.operDay.date from ODShiftEntity s where s.shopIndex = :shop and s.cashNum = 11", "shop", SHOP).get(0));
    }

    @Test
    public void cancelledSaleByGiftAndBonusCardsAndCancelledGiftCardMessageTheCardsModule() throws Exception {
        Date opened = day(5);
        // A cancelled sale paid with a 1000 gift card GC-PAY and a 500 bonus card BC-PAY, which
        // also sells a gift card GC-SOLD for 1500. Each of the three cards is expected to yield a
        // message for the cards module.
        ASObject sale = add(purchase(shift(SHOP, 6, 61, opened), 1, true, "Cancelled", later(opened, 5)), "payments",
                payment("GiftCardPaymentEntity", 1000, "cardNumber", "GC-PAY"), payment("BonusCardPaymentEntity", 500, "cardNumber", "BC-PAY"));
        add(sale, "positions", giftCardPosition(1, "GC-SOLD", 1500));

        // Sends without waiting for processing, so polling for the messages can start while the
        // file is still being handled.
        Long inbound = CashDocuments.send((int) SHOP, 6, transfer(DataTypesEnum.PURCHASE_TYPE, sale));

        // the sender to the cards module removes the rows once sent: they are looked for often
        List<String> expected = Arrays.asList("gift GC-PAY", "bonus BC-PAY", "gift GC-SOLD");
        List<String> usages = new ArrayList<>();
        // Polls up to 3000 times at 10 ms intervals, about 30 seconds. The list is rebuilt from
        // the rows present at each pass, and the loop stops once one pass holds all three.
        for (int i = 0; i < 3000 && !usages.containsAll(expected); i++) {
            Thread.sleep(10);
            usages.clear();
            for (Object m : find("select m from OPurchaseToCardsMessage m")) {
                Object usage = ((OPurchaseToCardsMessage) m).getSerializable();
                // Any payload that is not a BonusCardOfflineUsage is cast to
                // PresentCardOfflineUsage and labelled gift.
                usages.add(usage instanceof BonusCardOfflineUsage ? "bonus " + ((BonusCardOfflineUsage) usage).getCardNumber()
                        : "gift " + ((PresentCardOfflineUsage) usage).getCardNumber());
            }
        }
        assertTrue(usages.toString(), usages.containsAll(expected));
        // After the messages appear, the file itself must still finish with the OK status.
        assertEquals(OK, await(inbound));
    }

    @Test
    public void documentForAClosedDayReopensIt() throws Exception {
        Date opened = day(6);
        ASObject shift = shift(SHOP, 8, 81, opened);
        assertEquals(OK, send(8, transfer(DataTypesEnum.INTRODUCTION_TYPE, introduction(shift, 1, later(opened, 5), 1000))));
        // The bulk update marks the day closed and must hit exactly one row. It is committed so
        // the processor sees the closed day before the second introduction arrives.
        tx.begin();
        assertEquals(1, em.createQuery("update OperDayEntity d set d.isOpen = false where d.date = :day")
                .setParameter("day", OperdayUtil.getStartDate(opened)).executeUpdate());
        tx.commit();

        assertEquals(OK, send(8, transfer(DataTypesEnum.INTRODUCTION_TYPE, introduction(shift, 2, later(opened, 10), 2000))));

        assertTrue(((OperDayEntity) find("select d from OperDayEntity d where d.date = :day", "day", OperdayUtil.getStartDate(opened)).get(0)).isOpen());
    }

    @Test
    public void documentThatIsNoAmfObjectIsSkippedAndTheNextOneStored() throws Exception {
        Date opened = day(20);
        // The first object is an empty byte payload under the purchase type code. The file's
        // resulting status is not asserted; only the effect on the objects is checked.
        send(20, new TransferObject(new byte[0], DataTypesEnum.PURCHASE_TYPE.code),
                transfer(DataTypesEnum.INTRODUCTION_TYPE, introduction(shift(SHOP, 20, 201, opened), 1, later(opened, 5), 1300)));

        // The introduction after the bad object is still stored with its 1300.
        assertEquals(1300L, find("select i.valueBaseCurrency from ODIntroductionEntity i where i.shift.cashNum = 20").get(0));
        // Checks all stored purchases: the empty payload must not have produced a purchase without
        // a shift.
        assertEquals(0L, find("select count(p) from ODPurchaseEntity p where p.shift is null").get(0));
    }

    @Test
    public void unreadableFileIsLeftNotProcessedAndOldProcessedFilesAreRemoved() throws Exception {
        // A nanoTime suffix gives each run its own file name in the store, so it is registered as
        // a new file.
        File garbage = new File(STORE, "garbage-" + System.nanoTime() + ".dat");
        Files.write(garbage.toPath(), "not a documents file".getBytes("UTF-8"));
        Long unreadable = transport().registerDocument(garbage.getName(), (int) SHOP, 9, 1);
        // nor is a file holding an object of a class a documents file does not hold
        Long foreign = transport().registerDocument(writeFile(garbage), (int) SHOP, 9, 1);
        // Inserts the record of a processed file whose receive date is 73 hours ago, past the 72
        // that operday.properties holds for documents.files.live.hours.count. It is committed so
        // the processor can see and remove it.
        tx.begin();
        String oldPath = writeFile(transfer(DataTypesEnum.INTRODUCTION_TYPE, introduction(shift(SHOP, 9, 91, day(7)), 1, day(7), 100)));
        ODInboundFileEntity old = new ODInboundFileEntity(9, 1, oldPath);
        old.setInboundFileStatus(ODInboundFileEntity.InboundFileStatus.FILE_TRANSACTION_OK);
        old.setReceiveDate(new Date(System.currentTimeMillis() - 73 * 3600000L));
        em.persist(old);
        tx.commit();

        // Both bad files end in FILE_TRANSACTION_ERROR. The unreadable one is also recorded under
        // the same id with its file name as the path.
        assertEquals(ODInboundFileEntity.InboundFileStatus.FILE_TRANSACTION_ERROR.getCode(), await(unreadable));
        assertEquals(ODInboundFileEntity.InboundFileStatus.FILE_TRANSACTION_ERROR.getCode(), await(foreign));
        assertEquals(garbage.getName(), find("select n.filePath from ODNotProcessedInboundFileEntity n where n.id = :id", "id", unreadable).get(0));
        // Waits up to 50 times at 100 ms intervals, about 5 seconds, for the old record to be
        // deleted. Its file must then be gone from the store, while the unreadable file stays.
        for (int i = 0; i < 50 && em.find(ODInboundFileEntity.class, old.getId()) != null; i++) {
            Thread.sleep(100);
        }
        assertNull(em.find(ODInboundFileEntity.class, old.getId()));
        assertFalse(new File(STORE, oldPath).exists());
        assertTrue(garbage.exists());
    }
}
