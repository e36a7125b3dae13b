/*
 * Tests that run inside the deployed application, feed documents from the cash registers into the
 * inbound pipeline as files, and check what the cash-desk manager bean reports for them. The
 * reports checked are the day overview, the day's info sections, the per-shift tabs, problem
 * shifts, closing the day, messages to cashiers, cache-backed shift sums and the active-cash
 * lists. The static helpers build AMF documents whose timestamps come from the shift's open time,
 * so a document's number is also its minute offset into the shift. `send` then writes the
 * documents as one file and polls the inbound-file row until the pipeline has processed it. All
 * tests share one database, so each test keeps to its own day and cash numbers, and shared lists
 * are filtered to those cashes. The last test runs as a client and reaches the same bean over AMF.
 */
package ru.vallera.operday.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static ru.vallera.operday.it.CashDocuments.add;
import static ru.vallera.operday.it.CashDocuments.amf;
import static ru.vallera.operday.it.CashDocuments.introduction;
import static ru.vallera.operday.it.CashDocuments.list;
import static ru.vallera.operday.it.CashDocuments.obj;
import static ru.vallera.operday.it.CashDocuments.payment;
import static ru.vallera.operday.it.CashDocuments.position;
import static ru.vallera.operday.it.CashDocuments.purchase;
import static ru.vallera.operday.it.CashDocuments.put;
import static ru.vallera.operday.it.CashDocuments.transfer;
import static ru.vallera.operday.it.CashDocuments.transport;
import static ru.vallera.operday.it.CashDocuments.withdrawal;

import java.io.File;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.EJBException;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

import org.jboss.arquillian.container.test.api.Deployment;
import org.jboss.arquillian.container.test.api.RunAsClient;
import org.jboss.arquillian.junit.Arquillian;
import org.jboss.arquillian.test.api.ArquillianResource;
import org.jboss.shrinkwrap.api.spec.WebArchive;
import org.junit.Test;
import org.junit.runner.RunWith;

import flex.messaging.io.ArrayCollection;
import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.ASObject;
import flex.messaging.io.amf.client.AMFConnection;
import flex.messaging.validators.ClassDeserializationValidator;
import ru.vallera.httpclient.HttpClient;
import ru.vallera.operday.check.ODShiftEntity;
import ru.vallera.operday.entity.ODInboundFileEntity;
import ru.vallera.operday.external.CashActivityService;
import ru.vallera.operday.external.CashActivityVO;
import ru.vallera.operday.gui.cache.CashDeskCache;
import ru.vallera.operday.gui.datastructs.InfoSection;
import ru.vallera.operday.gui.datastructs.KeyValue;
import ru.vallera.operday.gui.datastructs.KeyValueCurrency;
import ru.vallera.operday.gui.datastructs.OperDayInfo;
import ru.vallera.operday.gui.datastructs.cashdesk.CashDesk;
import ru.vallera.operday.gui.datastructs.check.Tab;
import ru.vallera.operday.gui.datastructs.operday.OperDay;
import ru.vallera.operday.gui.datastructs.operday.Shift;
import ru.vallera.operday.gui.flexendpoints.cashdesk.CashDeskManagerLocal;
import ru.vallera.operday.resources.ResourceBundleWorker;
import ru.vallera.operday.util.FormatHelper;
import ru.vallera.transport.DataTypesEnum;
import ru.vallera.transport.TransferObject;

/**
 * The back-office's operating-day and cash-desk screens (CashDeskManager) and the active-cash
 * service, on documents the cash registers send through the pipeline and pings sent through the
 * HTTP transport. Each test has its own day of March 2024 and its own cashes of shop 1; the cash
 * module's stand-in knows cashes 1-3 of shop 1 (cash 3 takes cash and bank cards).
 */
@RunWith(Arquillian.class)
public class CashDeskManagerIT {

    @Deployment
    public static WebArchive deployment() {
        // Puts this class and CashDocuments into the operday web archive, so their document
        // builders are available to the tests running in the container.
        return Deployments.operday(CashDeskManagerIT.class, CashDocuments.class);
    }

    @EJB
    private CashDeskManagerLocal manager;

    @EJB
    private CashActivityService activity;

    @EJB
    private CashDeskCache cache;

    /**
     * Used to poll the status of inbound files, to look up shift entities and to run the bulk
     * update in agePing.
     */
    @PersistenceContext(unitName = "SETv6-Operday")
    private EntityManager em;

    /**
     * Needed because a JPQL bulk UPDATE must run inside an active transaction, and agePing begins
     * and commits one around it.
     */
    @Resource
    private UserTransaction tx;

    /**
     * The deployed application's root URL; only the client-side AMF test uses it, to build the
     * messagebroker/amf endpoint.
     */
    @ArquillianResource
    private URL base;

    private static Date day(int day, int hour) {
        // clear() zeroes every field first, so the Date is exact to the hour. Assertions such as
        // overview.date == day(4, 0) depend on this, because the manager returns midnight of the
        // day it is asked about.
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, Calendar.MARCH, day, hour, 0);
        return c.getTime();
    }

    /** Shift 1 of the cash of shop 1, opened at 9:00 of that day of March 2024. */
    private static ASObject shift(long cash, int day) {
        // Every test shift is shift number 1 of shop 1, so a day and a cash number are enough to
        // tell the tests' shifts apart.
        return CashDocuments.shift(1, cash, 1, day(day, 9));
    }

    /** Document {@code number} of a shift is made {@code number} minutes after the shift opened. */
    private static Date at(ASObject shift, long number) {
        // Document 4 of a shift that opened at 9:00 is dated 9:00 plus 4 × 60000 ms, which is
        // 09.04.00; this is why a Z-report numbered 4 shows that closing time.
        return new Date(((Date) shift.get("shiftOpen")).getTime() + number * 60000L);
    }

    private static ASObject cash(long sum) {
        return payment("CashPaymentEntity", sum);
    }

    private static ASObject card(long sum) {
        return payment("BankCardPaymentEntity", sum);
    }

    /** A registered sale or refund of one position taxed at {@code nds} %, paid by the payments. */
    private static ASObject receipt(ASObject shift, long number, boolean sale, double nds, long ndsSum, ASObject... payments) {
        // The position's sum is the total of all payments, so a receipt always balances. For
        // example, cash(20000) plus card(10000) gives one position of 30000. Each sumPay must be a
        // Long or the cast fails.
        long sum = 0;
        for (ASObject p : payments) {
            sum += (Long) p.get("sumPay");
        }
        // add appends the position and the payments to the document's list fields, so the receipt
        // carries exactly one position.
        return add(add(purchase(shift, number, sale, "Registered", at(shift, number)), "positions",
                position(1, "A-1", 1000, sum, "nds", nds, "ndsSum", ndsSum)), "payments", payments);
    }

    private static ASObject cancelled(ASObject shift, long number, long sum) {
        // A cancelled sale has a position but no payments, so it only counts in the cancelled
        // totals, never in turnover or payment types.
        return add(purchase(shift, number, true, "Cancelled", at(shift, number)), "positions", position(1, "A-1", 1000, sum));
    }

    /**
     * The Z-report closing the shift with the fiscal registrar's sums and the cash-in; its payment
     * rows as (operation type, payment type, sum), by default a cash sale of the fiscal sum.
     */
    private static ASObject zReport(ASObject shift, long number, long fiscalPurchase, long fiscalReturn, long cashIn, Object... rows) {
        // sumCashOut is always 0 here, so in the tests any cash out comes only from withdrawal
        // documents.
        ASObject z = put(CashDocuments.zReport(shift, number, at(shift, number), fiscalPurchase, fiscalReturn), "sumCashIn", cashIn, "sumCashOut", 0L);
        if (rows.length > 0) {
            ArrayCollection payments = list();
            // The rows are read in triples (operation type, payment type, sum). A count that is
            // not a multiple of 3 throws ArrayIndexOutOfBoundsException, and each third item must
            // be a Long.
            for (int i = 0; i < rows.length; i += 3) {
                payments.add(obj("ru.vallera.pos.check.ReportsShiftPayments", "PSumm", ((Long) rows[i + 2]).doubleValue(), "chReportsshiftPaymentsPK",
                        obj("ru.vallera.pos.check.ReportsShiftPaymentsPK", "operationType", rows[i], "paymentType", rows[i + 1])));
            }
            z.put("paymentsTypesList", payments);
        }
        return z;
    }

    private static DataTypesEnum type(ASObject document) {
        // Matches on the simple class name after the last dot. Any type other than the three
        // listed, a withdrawal included, is sent as WITHDRAWAL_TYPE.
        switch (document.getType().substring(document.getType().lastIndexOf('.') + 1)) {
        case "PurchaseEntity":
            return DataTypesEnum.PURCHASE_TYPE;
        case "ReportShiftEntity":
            return DataTypesEnum.REPORT_TYPE;
        case "IntroductionEntity":
            return DataTypesEnum.INTRODUCTION_TYPE;
        default:
            return DataTypesEnum.WITHDRAWAL_TYPE;
        }
    }

    /** Sends a cash's documents in one file as the cash register does; waits until the pipeline stored them. */
    private void send(ASObject... documents) throws Exception {
        TransferObject[] objects = new TransferObject[documents.length];
        for (int i = 0; i < documents.length; i++) {
            objects[i] = transfer(type(documents[i]), documents[i]);
        }
        // The cash number is taken from the first document's shift, so every document passed in
        // must belong to that cash. An empty call throws, and a shift without cashNum throws on
        // intValue().
        Long cash = (Long) ((ASObject) documents[0].get("shift")).get("cashNum");
        Long inbound = CashDocuments.send(1, cash.intValue(), objects);
        // Polls while the file is still NEW_FILE, at most 100 times at 100 ms, which is about ten
        // seconds. The following assertion then requires FILE_TRANSACTION_OK, so a file the
        // pipeline rejected fails the test here.
        for (int i = 0; em.find(ODInboundFileEntity.class, inbound).getStatus() == ODInboundFileEntity.InboundFileStatus.NEW_FILE.getCode(); i++) {
            assertTrue("the file is not taken", i < 100);
            Thread.sleep(100L);
        }
        assertEquals(ODInboundFileEntity.InboundFileStatus.FILE_TRANSACTION_OK.getCode(), em.find(ODInboundFileEntity.class, inbound).getStatus());
    }

    private void ping(int shop, int cash, String lastName, String firstName, double cashInDrawer) throws Exception {
        // fiscalSum carries the cash in the drawer. In the overview test a ping with 150000.0
        // becomes cashSum money(150000), and the last and first names become "Petrova O.".
        ASObject user = obj("ru.vallera.pos.user.UserEntity", "tabNum", "7", "lastName", lastName, "firstName", firstName);
        assertTrue(transport().savePingMessage(shop, cash, amf(obj("ru.vallera.pos.CashOnlineMessage", "user", user, "fiscalSum", cashInDrawer))));
    }

    /** Moves the cash's last ping {@code minutes} into the past. */
    private void agePing(int shop, int cash, int minutes) throws Exception {
        tx.begin();
        // minutes is widened to long by the 60000L factor before multiplying. Moving lastActivity
        // back makes the cash count as offline in problem shifts and drop out of the active list
        // when the window is shorter.
        em.createQuery("UPDATE CashStatusEntity c SET c.lastActivity = :time WHERE c.shopNum = :shop AND c.cashNum = :cash")
                .setParameter("time", new Date(System.currentTimeMillis() - minutes * 60000L)).setParameter("shop", (long) shop)
                .setParameter("cash", (long) cash).executeUpdate();
        tx.commit();
    }

    private static String money(long sum) {
        return FormatHelper.formatCurrency(sum);
    }

    private static CashDesk desk(OperDay day, long cash) {
        // getNumber() is a Long unboxed for the comparison, so a desk without a number would throw
        // NullPointerException rather than be skipped.
        for (CashDesk d : day.cashDesks) {
            if (d.getNumber() == cash) {
                return d;
            }
        }
        throw new AssertionError("no cash desk " + cash);
    }

    private static Map<String, String> rows(InfoSection section) {
        // If two rows share a key, the later value wins. Map.equals ignores order, so comparing
        // these maps checks only keys and values, not the order of the rows.
        Map<String, String> rows = new LinkedHashMap<>();
        for (KeyValueCurrency row : section.getKeyValueCurrency()) {
            rows.put(row.key, row.value);
        }
        return rows;
    }

    private static Map<String, String> rows(Tab tab) {
        Map<String, String> rows = new LinkedHashMap<>();
        for (KeyValue row : tab.data) {
            rows.put(row.key, row.value);
        }
        return rows;
    }

    private static Map<String, String> map(String... keysAndValues) {
        Map<String, String> map = new LinkedHashMap<>();
        // The arguments must come in key/value pairs; an odd count throws at the missing value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Test
    public void overviewListsEveryCashOfTheShopWithItsPingShiftsAndTotals() throws Exception {
        ping(1, 1, "Petrova", "Olga", 150000.0);
        ping(1, 3, "Sidorov", "Petr", 0.0);
        ASObject one = shift(1, 4);
        // Cash 1 takes a sale of 20000 and a return of 5000, which leaves an open shift with
        // 15000.
        send(receipt(one, 1, true, 20.0, 3333L, cash(20000L)), receipt(one, 2, false, 20.0, 833L, cash(5000L)));
        ASObject two = shift(2, 4);
        send(receipt(two, 1, true, 20.0, 5000L, cash(30000L)), zReport(two, 2, 30000L, 0L, 0L));

        // Asked at 15:00, the manager answers with the date at midnight. The day is OPEN because
        // cash 1's shift has no Z-report.
        OperDay overview = manager.findCashDesks(null, day(4, 15));
        assertEquals(day(4, 0), overview.date);
        assertEquals(OperDay.OperDayStatus.OPEN, overview.status);
        // Total 45000 = 15000 from cash 1 + 30000 from cash 2's closed shift.
        assertEquals(money(45000), overview.totalSum);
        assertEquals(3, overview.cashDesks.size());
        Iterator<CashDesk> desks = overview.cashDesks.iterator();

        CashDesk first = desks.next();
        // Desks come in ascending cash number. The shop amount 45000 is the whole shop's, not only
        // this desk's 15000.
        assertEquals(Long.valueOf(1), first.getNumber());
        assertEquals(CashDesk.CashDeskStatus.ONLINE, first.getStatus());
        assertEquals(money(150000), first.getCashSum());
        assertEquals("Petrova O.", first.getFIO());
        assertEquals("Магазин №1 (Центральный)", first.getShopName());
        assertEquals(Long.valueOf(45000), first.getAmountPerShopL());
        Shift open = first.getShifts().get(0);
        assertEquals(Shift.ShiftStatus.OPEN, open.getStatus());
        assertEquals(Long.valueOf(15000), open.getAmountPerShiftL());

        CashDesk second = desks.next();
        assertEquals(Long.valueOf(2), second.getNumber());
        // Cash 2 never pinged, so it is OFFLINE even though its shift closed normally.
        assertEquals(CashDesk.CashDeskStatus.OFFLINE, second.getStatus());
        assertEquals("Ivanova A.", second.getFIO());
        assertEquals(Shift.ShiftStatus.CLOSED, second.getShifts().get(0).getStatus());
        assertEquals(Long.valueOf(30000), second.getShifts().get(0).getAmountPerShiftL());

        // a cash of the shop without shifts that day, online from its ping
        CashDesk third = desks.next();
        // Cash 3 is listed only because the cash module knows it.
        assertEquals(Long.valueOf(3), third.getNumber());
        assertTrue(third.getShifts().isEmpty());
        assertEquals(CashDesk.CashDeskStatus.ONLINE, third.getStatus());
        assertEquals("Sidorov P.", third.getFIO());

        // a day nothing was sold on: the cash module's cashes, closed, nothing taken
        OperDay empty = manager.findCashDesks(null, day(1, 12), "en");
        // With no shift that day the status is CLOSED, yet the three cashes the cash module knows
        // are still listed.
        assertEquals(OperDay.OperDayStatus.CLOSED, empty.status);
        assertEquals(money(0), empty.totalSum);
        assertEquals(3, empty.cashDesks.size());
    }

    @Test
    public void operDayInfoSumsTheDayByDatabaseZReportsPaymentTypesAndTaxes() throws Exception {
        // cash 3: an open shift
        ASObject three = shift(3, 5);
        // Cash 3's open shift has a sale of 30000 (20000 cash, 10000 card), a return of 5000, a
        // cancelled receipt of 7000, an introduction of 100000 and a withdrawal of 40000.
        send(receipt(three, 1, true, 20.0, 5000L, cash(20000L), card(10000L)), receipt(three, 2, false, 20.0, 833L, cash(5000L)),
                cancelled(three, 3, 7000L), introduction(three, 4, at(three, 4), 100000L), withdrawal(three, 5, at(three, 5), 40000L));
        // cash 5 (no template): a shift closed by its Z-report
        ASObject five = shift(5, 5);
        send(receipt(five, 1, true, 10.0, 4545L, cash(50000L)), zReport(five, 2, 50000L, 0L, 2000L));

        OperDayInfo info = manager.getOperDayInfo(null, day(5, 0), "en");
        // Turnover 75000 = (30000 − 5000) from cash 3 + 50000 from cash 5; the cancelled 7000 is
        // left out.
        assertEquals(money(75000), info.getInfoBySection("Turnover of the day").getValue());
        assertEquals(map("Sales", "2", "Returns", "1", "Cancelled", "1"), rows(info.getInfoBySection("Number of receipts")));
        // Database sales 80000 = 30000 + 50000. Fiscal sales are 50000 because only cash 5 has a
        // Z-report. Cash in 102000 = the introduction's 100000 + the Z-report's 2000.
        assertEquals(map("Sales according to the database", money(80000), "Sales according to the fiscal registrar", money(50000),
                "Returns according to the database", money(5000), "Returns according to the fiscal registrar", money(0),
                "Sum of cancelled receipts", money(7000), "Cash in", money(102000), "Cash out", money(40000)),
                rows(info.getInfoBySection("Totals of the day")));
        assertEquals("RUB", info.getInfoBySection("Totals of the day").getKeyValueCurrency().get(0).currency);
        // types with no money only where a cash's template takes them
        assertEquals(map("Cash", money(65000), "Bank card", money(10000)), rows(info.getInfoBySection("Turnover of the day by payment types")));
        // Cash turnover 65000 = 20000 − 5000 + 50000, and cash sales 70000 = 20000 + 50000. Bank
        // card appears in returns with 0 only because cash 3's template takes cards.
        assertEquals(map("Cash", money(70000), "Bank card", money(10000)), rows(info.getInfoBySection("Sales of the day by payment types")));
        assertEquals(map("Cash", money(5000), "Bank card", money(0)), rows(info.getInfoBySection("Returns of the day by payment types")));
        // 20 % gives 4167 = 5000 − 833, sale tax minus return tax; 10 % gives cash 5's 4545.
        assertEquals(map("20.0 %", money(4167), "10.0 %", money(4545)), rows(info.getInfoBySection("Taxes by rates")));
    }

    @Test
    public void summariesAtTheSameTimeKeepTheTemplatesOfTheirOwnCashes() throws Exception {
        // cash 3 takes bank cards by its template, cash 4 has none
        send(receipt(shift(3, 10), 1, true, 20.0, 167L, cash(1000L)));
        send(receipt(shift(4, 11), 1, true, 20.0, 167L, cash(1000L)));
        // Thirty requests for day 10 (cash 3, which takes cards) are interleaved with thirty for
        // day 11 (cash 4) on two threads. Every day-10 answer must still show the Bank card row,
        // so one call's template must not leak into another's. Future.get rethrows a failed call's
        // exception wrapped in ExecutionException.
        ExecutorService threads = Executors.newFixedThreadPool(2);
        try {
            List<Future<OperDayInfo>> withBankCards = new ArrayList<>();
            for (int i = 0; i < 30; i++) {
                withBankCards.add(threads.submit(() -> manager.getOperDayInfo(null, day(10, 0), "en")));
                // The day-11 results are not checked; these calls exist only to run alongside the
                // day-10 ones.
                threads.submit(() -> manager.getOperDayInfo(null, day(11, 0), "en"));
            }
            for (Future<OperDayInfo> info : withBankCards) {
                assertEquals(map("Cash", money(0), "Bank card", money(0)), rows(info.get().getInfoBySection("Returns of the day by payment types")));
            }
        } finally {
            threads.shutdown();
        }
    }

    @Test
    public void cashDeskInfoGivesEachShiftItsThreeTabs() throws Exception {
        // Z-report 4 gives fiscal returns of 4000 against 5000 in the database, which makes the
        // shift CLOSED_NONVALID, and it closes the shift at 09.04.00.
        ASObject eight = shift(8, 7);
        // the fiscal registrar counted 40.00 of returns, the receipts 50.00
        send(receipt(eight, 1, true, 20.0, 5000L, cash(20000L), card(10000L)), receipt(eight, 2, false, 20.0, 833L, cash(5000L)),
                cancelled(eight, 3, 7000L), zReport(eight, 4, 30000L, 4000L, 0L,
                        "P", "CashPaymentEntity", 20000L, "P", "BankCardPaymentEntity", 10000L, "R", "CashPaymentEntity", 5000L));

        CashDesk desk = manager.getCashDeskInfo(null, desk(manager.findCashDesks(null, day(7, 0)), 8), "en");
        assertEquals(CashDesk.CashDeskStatus.OFFLINE, desk.getStatus());
        assertEquals("Ivanova A.", desk.getFIO());
        Shift shift = desk.getShifts().get(0);
        assertEquals(Shift.ShiftStatus.CLOSED_NONVALID, shift.getStatus());
        Iterator<Tab> tabs = shift.getTabs().iterator();

        Tab data = tabs.next();
        assertEquals("title_shift_data", data.key);
        assertEquals("The shift was closed with a mismatch between the database and the fiscal registrar", data.description);
        // Turnover 25000 = 30000 sales − 5000 returns. The row with the empty key holds the
        // multi-line comparison of the Z-report with the database.
        assertEquals(map("Turnover of the shift", money(25000), "Number of sale receipts", "1",
                "Sales of the shift according to the database", money(30000), "Sales of the shift according to the fiscal registrar", money(30000),
                "Number of return receipts", "1", "Returns of the shift according to the database", money(5000),
                "Cash in", money(0), "Cash out", money(0), "Shift opened at", "2024.03.07 09.00.00", "Shift closed at", "2024.03.07 09.04.00",
                "Cashier who closed the shift", "Ivanova Anna",
                "", "Sales according to the Z report: " + money(30000) + "\nSales according to the database: " + money(30000)
                        + "\nReturns according to the Z report: " + money(4000) + "\nReturns according to the database: " + money(5000)
                        + "\nReturns according to the Z report and to the database do not match\n"),
                rows(data));

        Tab cancelled = tabs.next();
        assertEquals("title_cancel_checks", cancelled.key);
        assertEquals(map("Number of cancelled receipts", "1", "Sum of cancelled receipts", money(7000)), rows(cancelled));

        Tab taxes = tabs.next();
        assertEquals("title_taxes_and_payments", taxes.key);
        // The payment rows come from the Z-report's triples. The tax of 4167 is 5000 − 833, as in
        // the day info.
        assertEquals(map("Sales: Cash", money(20000), "Sales: Bank card", money(10000), "Returns: Cash", money(5000),
                "Tax at the rate of 20.0 %", money(4167)), rows(taxes));
        assertFalse(tabs.hasNext());

        // the same, Java-serialized through the HTTP transport
        CashDeskManagerLocal overHttp = new HttpClient().setUrl(Deployments.TRANSPORT_URL).find(CashDeskManagerLocal.class,
                "java:global/operday/SET/CashDeskManager!ru.vallera.operday.gui.flexendpoints.cashdesk.CashDeskManagerLocal");
        // A proxy found by JNDI name through the HTTP transport has to carry the result by Java
        // serialization; getting three tabs back shows that the CashDesk, Shift and Tab graph
        // survives it.
        assertEquals(3, overHttp.getCashDeskInfo(null, desk(manager.findCashDesks(null, day(7, 0)), 8), "en").getShifts().get(0).getTabs().size());
    }

    @Test
    public void overviewLeavesOutAShiftSentWithoutItsCashNumber() throws Exception {
        ASObject noCash = shift(15, 13);
        // Without cashNum the `send` helper cannot read the cash number, so the file is sent
        // directly and is not polled on its own.
        noCash.remove("cashNum");
        Long inbound = CashDocuments.send(1, 15, transfer(DataTypesEnum.PURCHASE_TYPE, receipt(noCash, 1, true, 20.0, 1667L, cash(10000L))));
        send(receipt(shift(14, 13), 1, true, 20.0, 1667L, cash(10000L)));
        // The first file's status is checked only after the second file has been processed.
        assertEquals(ODInboundFileEntity.InboundFileStatus.FILE_TRANSACTION_OK.getCode(), em.find(ODInboundFileEntity.class, inbound).getStatus());

        // cash 14 and the cash module's cashes
        OperDay overview = manager.findCashDesks(null, day(13, 0));
        // Four desks: cash 14 and the three cashes the cash module knows. The shift without a cash
        // number adds no desk, although its file was accepted.
        assertEquals(4, overview.cashDesks.size());
        assertEquals(Long.valueOf(10000), desk(overview, 14).getShifts().get(0).getAmountPerShiftL());
    }

    @Test
    public void problemShiftsAreTheMismatchedAndThoseOfCashesOfflineTooLong() throws Exception {
        ASObject nine = shift(9, 8);
        // Cash 9's Z-report claims 12000 of sales against 10000 of receipts, which is the
        // mismatched case.
        send(receipt(nine, 1, true, 20.0, 1667L, cash(10000L)), zReport(nine, 2, 12000L, 0L, 0L));
        send(receipt(shift(10, 8), 1, true, 20.0, 1667L, cash(10000L)));
        ping(1, 10, "Petrova", "Olga", 0.0);
        // Cash 10's ping is aged 10 minutes, which makes it offline too long. Cash 11 keeps a
        // fresh ping and its open shift must not be reported.
        agePing(1, 10, 10);
        send(receipt(shift(11, 8), 1, true, 20.0, 1667L, cash(10000L)));
        ping(1, 11, "Petrova", "Olga", 0.0);

        List<Shift> problems = new ArrayList<>();
        for (Shift s : manager.getProblematicShifts()) {
            // Other tests' shifts are in the same database and may be problems too, so only cashes
            // 9 to 11 are counted.
            if (s.getCashDesk().getNumber() >= 9 && s.getCashDesk().getNumber() <= 11) {
                problems.add(s);
            }
        }
        Locale ru = new Locale("ru");
        // Exactly cash 9 (mismatch) and then cash 10 (offline); the offline description is the
        // bundle's pattern formatted with 3.
        assertEquals(2, problems.size());
        assertEquals(Long.valueOf(9), problems.get(0).getCashDesk().getNumber());
        assertEquals(Shift.ShiftStatus.CLOSED_NONVALID, problems.get(0).getStatus());
        assertEquals(day(8, 0), problems.get(0).getOperDay());
        assertEquals(ResourceBundleWorker.getLocalValue("sales.volumes.according.to.the.receipts.and.to.the.shift.report.are.not.the.same", ru),
                problems.get(0).getDescription());
        Shift offline = problems.get(1);
        assertEquals(Long.valueOf(10), offline.getCashDesk().getNumber());
        assertEquals(CashDesk.CashDeskStatus.OFFLINE, offline.getCashDesk().getStatus());
        assertEquals(MessageFormat.format(ResourceBundleWorker.getLocalValue("the.cash.a.shift.have.been.opened.on.is.offline.for.too.long", ru), 3),
                offline.getDescription());
    }

    @Test
    public void dayClosesOnceEveryShiftIsClosedOrSentToRepair() throws Exception {
        ASObject six = shift(6, 6);
        // Day 6 has cash 6 closed by its Z-report and cash 7 still open.
        send(receipt(six, 1, true, 20.0, 1667L, cash(10000L)), zReport(six, 2, 10000L, 0L, 0L));
        send(receipt(shift(7, 6), 1, true, 20.0, 1667L, cash(10000L)));

        OperDay overview = manager.findCashDesks(null, day(6, 0));
        assertEquals(OperDay.OperDayStatus.OPEN, overview.status);
        // While cash 7's shift is open, closing the day leaves it OPEN.
        assertEquals(OperDay.OperDayStatus.OPEN, manager.closeOperDay(null, overview).status);

        CashDesk seven = desk(overview, 7);
        // The first repair of shift 1 of cash 7 returns true and a second one returns false, so a
        // shift can be sent to repair only once.
        assertTrue(manager.repair(null, seven, 1L, day(6, 0)));
        assertFalse(manager.repair(null, seven, 1L, day(6, 0)));
        Shift repaired = null;
        // The last matching shift is kept; if none is found, repaired stays null and the next line
        // throws.
        for (Shift s : manager.getProblematicShifts()) {
            if (s.getCashDesk().getNumber() == 7) {
                repaired = s;
            }
        }
        assertTrue(repaired.getRepair());
        assertEquals(ResourceBundleWorker.getLocalValue("the.cash.was.sent.to.get.repaired", new Locale("ru")), repaired.getDescription());

        overview = manager.findCashDesks(null, day(6, 0));
        // Once the only open shift is under repair, the day is READY_TO_CLOSE, and closing it then
        // yields CLOSED.
        assertEquals(OperDay.OperDayStatus.READY_TO_CLOSE, overview.status);
        assertEquals(OperDay.OperDayStatus.CLOSED, manager.closeOperDay(null, overview).status);
    }

    @Test
    public void textGoesToTheCashButAnEmptyOrTooLongOneDoesNot() throws Exception {
        // cash 2 of shop 1 is the topology node 102 of the cash module's stand-in
        File outbox = new File(System.getProperty("jboss.server.data.dir"), "transport/outbox/cash-102");
        // The directory may not exist before the first message, so it counts as zero files until
        // then.
        int before = outbox.isDirectory() ? outbox.list().length : 0;
        manager.sendMessageToCashier(null, 1, 2, "Закройте смену");
        // One accepted text writes exactly one file to the node's outbox.
        assertEquals(before + 1, outbox.list().length);

        char[] tooLong = new char[81];
        Arrays.fill(tooLong, 'x');
        try {
            // 81 characters make sendMessageToCashier throw, and the container wraps that as
            // EJBException.
            manager.sendMessageToCashier(null, 1, 2, new String(tooLong));
            fail("a text of 81 characters was taken");
        } catch (EJBException expected) {
        }
        // sendMessage with the same 81 characters, and both methods with an empty text, return
        // without throwing but write no file, as the count below shows.
        manager.sendMessage(null, 1, 2, new String(tooLong));
        manager.sendMessageToCashier(null, 1, 2, "");
        manager.sendMessage(null, 1, 2, "");
        assertEquals(before + 1, outbox.list().length);
    }

    @Test
    public void overviewTakesTheSalesOfOpenShiftsFromTheCacheTheTimerFills() throws Exception {
        ASObject twelve = shift(12, 9);
        send(receipt(twelve, 1, true, 20.0, 1667L, cash(10000L)));
        // getSingleResult needs exactly one shift of cash 12 in the database, which holds while no
        // other test uses that cash.
        ODShiftEntity shift = em.createQuery("SELECT s FROM ODShiftEntity s WHERE s.cashNum = 12", ODShiftEntity.class).getSingleResult();
        // Fires the cache bean's timers directly instead of waiting for their schedule, then polls
        // up to ten seconds for the shift's value to appear.
        Deployments.triggerTimers("singleton-bean", "SET/CacheDeskCache");
        for (int i = 0; cache.getCashValue(shift) == null; i++) {
            assertTrue("the cache was not filled", i < 100);
            Thread.sleep(100L);
        }

        send(receipt(twelve, 2, true, 20.0, 833L, cash(5000L)));
        // The second receipt is already stored, yet the overview still shows 10000, so an open
        // shift's sum is read from the cache and not from the database.
        assertEquals(Long.valueOf(10000), desk(manager.findCashDesks(null, day(9, 0)), 12).getShifts().get(0).getAmountPerShiftL());

        Deployments.triggerTimers("singleton-bean", "SET/CacheDeskCache");
        // After the timers fire again the sum must reach 15000 = 10000 + 5000. The Long from
        // getAmountPerShiftL() is unboxed for the comparison, so a null would throw.
        for (int i = 0; desk(manager.findCashDesks(null, day(9, 0)), 12).getShifts().get(0).getAmountPerShiftL() != 15000L; i++) {
            assertTrue("the cache was not refreshed", i < 100);
            Thread.sleep(100L);
        }
    }

    @Test
    public void activeCashesAreThosePingedWithinTheTimeNewestFirst() throws Exception {
        ping(2, 1, "Petrova", "Olga", 0.0);
        // The 20 ms pause gives cash 2 a later lastActivity than cash 1, so the newest-first order
        // is decided.
        Thread.sleep(20L);
        ping(2, 2, "Petrova", "Olga", 0.0);
        ping(2, 3, "Petrova", "Olga", 0.0);
        // Aged 5 minutes, cash 3 falls outside the 60000 ms window.
        agePing(2, 3, 5);

        List<CashActivityVO> shop = activity.getActiveCashList(2, 60000L);
        // Only cashes 2 and 1 are left, newest first.
        assertEquals(2, shop.size());
        assertEquals(2, shop.get(0).getCashNumber());
        assertEquals(1, shop.get(1).getCashNumber());
        assertEquals(2, shop.get(1).getShopNumber());
        assertNotNull(shop.get(1).getLastActivity());

        List<CashActivityVO> all = activity.getActiveCashList(60000L);
        // Across all shops the list must never rise in lastActivity from one item to the next.
        for (int i = 1; i < all.size(); i++) {
            assertFalse(all.get(i).getLastActivity().after(all.get(i - 1).getLastActivity()));
        }
        // Shop 2 must still contribute exactly its two recent cashes to the all-shops list.
        int shop2 = 0;
        for (CashActivityVO a : all) {
            shop2 += a.getShopNumber() == 2 ? 1 : 0;
        }
        assertEquals(2, shop2);
    }

    /** The overview as the Flex client calls it: over AMF, destination SET/CashDeskManager. */
    @Test
    @RunAsClient
    public void overviewIsServedOverAmf() throws Exception {
        ASObject thirteen = shift(13, 12);
        // Runs as a client, so the document is sent without the in-container polling helper; the
        // loop below waits for it instead.
        Long inbound = CashDocuments.send(1, 13, transfer(DataTypesEnum.PURCHASE_TYPE, receipt(thirteen, 1, true, 20.0, 1667L, cash(10000L))));
        assertNotNull(inbound);

        SerializationContext context = new SerializationContext();
        ClassDeserializationValidator validator = new ClassDeserializationValidator();
        // Deserializing AMF answers is allowed only for classes matching the operday package
        // pattern; the context is also set for the current thread.
        validator.addAllowClassPattern("ru\\.vallera\\.operday\\..*");
        context.setDeserializationValidator(validator);
        SerializationContext.setSerializationContext(context);
        AMFConnection amf = new AMFConnection();
        amf.connect(base + "messagebroker/amf", context);
        try {
            OperDay overview = null;
            // until the pipeline has taken the file
            for (int i = 0; overview == null || overview.cashDesks.size() < 4; i++) {
                assertTrue("the receipt was not stored", i < 100);
                Thread.sleep(100L);
                // The first argument stands in the session parameter that the in-container tests
                // pass as null.
                overview = (OperDay) amf.call("SET/CashDeskManager.findCashDesks", "gui-session", day(12, 0));
            }
            assertEquals(day(12, 0), overview.date);
            assertEquals(OperDay.OperDayStatus.OPEN, overview.status);
            CashDesk desk = desk(overview, 13);
            assertEquals("Магазин №1 (Центральный)", desk.getShopName());
            assertEquals(Long.valueOf(10000), desk.getShifts().get(0).getAmountPerShiftL());
        } finally {
            // Closes the AMF connection even when an assertion fails.
            amf.close();
        }
    }
}
