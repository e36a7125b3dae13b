/*
 * Stores five receipts the way cash registers send them, as documents files registered over the
 * HTTP transport, and waits for the documents processor to load them. It then calls the
 * back-office receipt search, the receipt card, the reports menu and the operating-day settings
 * over AMF remoting, as the Flex client does. One test calls the receipt card again through the
 * Java-serialized HTTP transport, and another asks for a receipt's cards over SOAP. The tests run
 * as a client outside the server and share the stored receipts. Every expected set of receipt
 * numbers below follows from the five documents built in storeReceipts.
 */
package ru.vallera.operday.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.vallera.operday.it.CashDocuments.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jboss.arquillian.container.test.api.Deployment;
import org.jboss.arquillian.container.test.api.RunAsClient;
import org.jboss.arquillian.junit.Arquillian;
import org.jboss.arquillian.test.api.ArquillianResource;
import org.jboss.shrinkwrap.api.spec.WebArchive;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.w3c.dom.NodeList;

import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.ASObject;
import flex.messaging.io.amf.client.AMFConnection;
import flex.messaging.validators.ClassDeserializationValidator;
import ru.vallera.httpclient.HttpClient;
import ru.vallera.operday.exporter.vo.SearchArgumentVO;
import ru.vallera.operday.gui.datastructs.KeyValue;
import ru.vallera.operday.gui.datastructs.check.Card;
import ru.vallera.operday.gui.datastructs.check.Check;
import ru.vallera.operday.gui.datastructs.check.CheckPaymentTransaction;
import ru.vallera.operday.gui.datastructs.check.CheckPosition;
import ru.vallera.operday.gui.datastructs.check.SearchResultVO;
import ru.vallera.operday.gui.datastructs.operday.OperDayPropertiesVO;
import ru.vallera.operday.gui.flexendpoints.check.CheckManagerLocal;
import ru.vallera.operday.gui.flexendpoints.reports.PluginInfoGroup;
import ru.vallera.operday.resources.ResourceBundleWorker;
import ru.vallera.operday.util.FormatHelper;
import ru.vallera.transport.DataTypesEnum;

/**
 * The receipt search and the receipt card of the back-office GUI, called over AMF remoting as the
 * Flex client calls them, on receipts stored through the document pipeline.
 */
@RunWith(Arquillian.class)
@RunAsClient
public class CheckManagerIT {

    /**
     * Passed as the GUI session argument of every call.
     */
    private static final String SESSION = "gui-session";

    /**
     * The archive holds CashDocuments because storeReceipts builds the cash documents with it.
     */
    @Deployment
    public static WebArchive deployment() {
        return Deployments.operday(CheckManagerIT.class, CashDocuments.class);
    }

    /**
     * The deployed application's root URL. Both the AMF endpoint and the transport URLs are
     * resolved against it.
     */
    @ArquillianResource
    private URL base;

    /**
     * Static because JUnit creates a new instance for each test. The receipts are sent once per
     * run, and sending them again would store them twice.
     */
    private static boolean stored;

    // ---- the cash register side: receipts sent as the cash registers send them ------------------

    private static Date at(String time) throws Exception {
        // All five receipts fall on the same day, so only the time of day varies. The time is
        // parsed in the JVM's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse("2024-03-05 " + time);
    }

    /**
     * Five receipts of shop 1 on 2024-03-05, cash 1 and cash 2 (shift 1 each), sent in a documents
     * file per cash; #1 and #2 have loyalty transactions in the loyalty stand-in's data.
     */
    @Before
    public void storeReceipts() throws Exception {
        // Later tests find the receipts already loaded and skip sending them again.
        if (stored) {
            return;
        }
        // Shop 1, cash 1, shift 1, opened at 08:00. Its cashier's personnel number is "0042",
        // which the TabNumber filter looks for.
        ASObject ivanova = shift(1, 1, 1, at("08:00:00.000"), user("0042", "Ivanova", "Maria"));
        ASObject petrov = shift(1, 2, 1, at("08:00:00.000"), user("0043", "Petrov", "Ivan"));
        String piece = "ru.vallera.pos.catalog.ProductPieceEntity";
        // Receipts #3 and #4 share this one object. Each one is written to AMF on its own, so
        // sharing it is harmless.
        ASObject bread = position(1, "A-1", 1000, 4999, "barCode", "4600000000011", "productType", piece);
        // The times are in receipt order, so the newest receipt (#5) comes first and the date
        // range 12:00 to 12:30 takes in #3 and #4.
        Date t1 = at("10:15:30.000");
        Date t2 = at("11:02:07.250");
        Date t3 = at("12:00:00.000");
        Date t4 = at("12:30:00.000");
        Date t5 = at("13:00:00.000");
        // #1: sale, bread and cheese (19.99, discount 5.00), cash 150.00 with change, two client cards
        ASObject first = purchase(ivanova, 1, true, "Registered", t1, "checkSumStart", 12497L, "checkSumEnd", 11997L, "discountValueTotal", 500L,
                "positions", list(position(1, "A-1", 2000, 9998, "barCode", "4600000000011", "productType", piece, "priceEnd", 4999L),
                        position(2, "B-2", 500, 1999, "barCode", "4600000000028", "productType", "ru.vallera.pos.catalog.ProductWeightEntity",
                                "priceEnd", 4998L, "sumDiscount", 500L)),
                "payments", list(payment("CashPaymentEntity", 15000, "dateCreate", t1, "successProcessed", true, "change", 3003L)),
                "cards", list(obj("ru.vallera.pos.check.CardEntity", "number", "2770000000015", "type", "InternalCard"),
                        obj("ru.vallera.pos.check.CardEntity", "number", "2770000000022", "type", "InternalCard")));
        // #2: sale of coffee by bank card
        ASObject second = purchase(petrov, 2, true, "Registered", t2, "checkSumEnd", 50000L,
                "positions", list(position(1, "C-3", 1000, 50000, "barCode", "4600000000035", "productType", piece)),
                "payments", list(put(bankCardPayment(50000, 900), "dateCreate", t2, "successProcessed", true)),
                "transactions", list(transaction("BankCardPaymentEntity", 900, 50000, t2, "bankid", "SBER", "resultCode", 0L, "terminalId", "00112233",
                        "authCode", "A77", "responseCode", "00", "cardNumber", "427600******4417")));
        // #3: return of bread
        ASObject third = purchase(ivanova, 3, false, "Registered", t3, "checkSumEnd", 4999L,
                "positions", list(bread), "payments", list(payment("CashPaymentEntity", 4999, "dateCreate", t3, "successProcessed", true)));
        // #4: cancelled sale of bread
        ASObject fourth = purchase(ivanova, 4, true, "Cancelled", t4, "checkSumEnd", 4999L,
                "positions", list(bread), "payments", list(payment("CashPaymentEntity", 4999, "dateCreate", t4, "successProcessed", true)));
        // #5: sale of a toy paid by gift card, bonus card and children card
        ASObject fifth = purchase(petrov, 5, true, "Registered", t5, "checkSumEnd", 10000L,
                "positions", list(position(1, "D-4", 1000, 10000, "barCode", "4600000000042", "productType", piece)),
                "payments", list(payment("GiftCardPaymentEntity", 3000, "dateCreate", t5, "successProcessed", true, "cardNumber", "GC-1"),
                        payment("BonusCardPaymentEntity", 2000, "dateCreate", t5, "successProcessed", true, "cardNumber", "BC-1"),
                        payment("ChildrenCardPaymentEntity", 5000, "dateCreate", t5, "successProcessed", true,
                                "transactions", list(obj("ru.vallera.pos.check.PaymentTransactionEntity", "cashGuid", 901L)))),
                "transactions", list(transaction("ChildrenCardPaymentEntity", 901, 5000, t5, "cardNumber", "CH-1")));

        // One documents file per cash: cash 1 carries #1, #3 and #4, and cash 2 carries #2 and #5.
        // Each file is registered with its count of objects.
        send(1, 1, transfer(DataTypesEnum.PURCHASE_TYPE, first), transfer(DataTypesEnum.PURCHASE_TYPE, third), transfer(DataTypesEnum.PURCHASE_TYPE, fourth));
        send(1, 2, transfer(DataTypesEnum.PURCHASE_TYPE, second), transfer(DataTypesEnum.PURCHASE_TYPE, fifth));
        // the documents processor's timer takes the files
        for (int i = 0; i < 300 && found().size() < 5; i++) {
            // Polls the search up to 300 times, 100 ms apart, which is 30 seconds at most, and
            // stops once all five receipts are found. If they never are, the flag is still set and
            // the assertions fail instead.
            Thread.sleep(100);
        }
        stored = true;
    }

    // ---- the GUI side: calls over AMF ------------------------------------------------------------

    private Object call(String destinationAndMethod, Object... arguments) throws Exception {
        // A fresh context for each call, whose validator lets the AMF client create only classes
        // of the operday packages.
        SerializationContext context = new SerializationContext();
        ClassDeserializationValidator validator = new ClassDeserializationValidator();
        validator.addAllowClassPattern("ru\\.vallera\\.operday\\..*");
        context.setDeserializationValidator(validator);
        // the client's deserializer validates the classes it creates against the thread's context
        SerializationContext.setSerializationContext(context);
        AMFConnection amf = new AMFConnection();
        // Each call opens its own connection to the message broker. The first argument is
        // "destination.method".
        amf.connect(base + "messagebroker/amf", context);
        try {
            return amf.call(destinationAndMethod, arguments);
        } finally {
            // The connection is closed even when the call throws, so failed calls do not leave
            // connections open.
            amf.close();
        }
    }

    private static SearchArgumentVO filter(String type, String value) {
        SearchArgumentVO argument = new SearchArgumentVO();
        argument.setType(type);
        argument.setValue(value);
        return argument;
    }

    @SuppressWarnings("unchecked")
    private SearchResultVO<Check> findChecks(int limit, SearchArgumentVO... filters) throws Exception {
        // Passing a limit selects the paged form that returns a SearchResultVO. A limit of 0 is
        // what found() uses to get every match.
        return (SearchResultVO<Check>) call("SET/CheckManager.findChecks", SESSION, filters, limit);
    }

    /** The numbers of the receipts a search finds. */
    private Set<Long> found(SearchArgumentVO... filters) throws Exception {
        // A sorted set, so the comparison ignores the search's order and duplicates.
        Set<Long> numbers = new TreeSet<>();
        for (Check check : findChecks(0, filters).getValues()) {
            numbers.add(check.number);
        }
        return numbers;
    }

    /**
     * Builds the expected sorted set of receipt numbers.
     */
    private static Set<Long> receipts(long... numbers) {
        Set<Long> result = new TreeSet<>();
        for (long number : numbers) {
            result.add(number);
        }
        return result;
    }

    @Test
    public void eachFilterFindsItsReceipts() throws Exception {
        // With no filter the search finds all five receipts. Cash 2 holds #2 and #5.
        assertEquals(receipts(1, 2, 3, 4, 5), found());
        assertEquals(receipts(2, 5), found(filter("CashDeckNumber", "2")));
        assertEquals(receipts(1, 2, 3, 4, 5), found(filter("ShiftNumber", "1"), filter("StoreNumber", "1")));
        // A comma-separated value lists alternative receipt numbers.
        assertEquals(receipts(1, 4), found(filter("CheckNumber", "1,4")));
        // The barcode string finds only #1. The shorter twelve-digit form finds nothing.
        assertEquals(receipts(1), found(filter("CheckBarCode", "00010001000120240305")));
        assertEquals(receipts(), found(filter("CheckBarCode", "000100010001")));
        assertEquals(receipts(2, 5), found(filter("TabNumber", "0043")));
        // Only #1, #3 and #4 have a cash payment. #2 is paid by bank card, and #5 by gift, bonus
        // and children cards.
        assertEquals(receipts(1, 3, 4), found(filter("PaymentType", "ru.vallera.pos.payments.CashPaymentEntity")));
        assertEquals(receipts(1), found(filter("DiscountCardNumber", "2770000000022")));
        assertEquals(receipts(5), found(filter("GiftCardNumber", "GC-1")));
        assertEquals(receipts(5), found(filter("BonusCardNumber", "BC-1")));
        // Item A-1 is on #1 and is the bread of #3 and #4. The barcode of #1's second position
        // finds only #1.
        assertEquals(receipts(1, 3, 4), found(filter("Product", "A-1")));
        assertEquals(receipts(1), found(filter("ProductItemOrBarcode", "4600000000028")));
        // Only #1's second position is a ProductWeightEntity.
        assertEquals(receipts(1), found(filter("ProductType", "weight")));
        // Sums are in hundredths. Receipt end sums are 11997, 50000, 4999, 4999 and 10000, so only
        // #2's 50000 is above 200.00 (20000).
        assertEquals(receipts(2), found(filter("CheckSum", ">,200")));
        // Payments below 50.00 (5000): 4999 on #3 and #4, and 3000 and 2000 on #5. #1 pays 15000
        // and #2 pays 50000.
        assertEquals(receipts(3, 4, 5), found(filter("PaymentSum", "<,50")));
        // #1's total discount of 500 and its second position's discount of 500 are both 5.00.
        assertEquals(receipts(1), found(filter("DiscountSum", ">=,5")));
        assertEquals(receipts(1), found(filter("PositionDiscountSum", "=,5")));
        // Position sums above 99.99 (9999): 50000 on #2 and 10000 on #5. #1's 9998 falls short by
        // one.
        assertEquals(receipts(2, 5), found(filter("PositionSum", ">,99.99")));
        // #3 at 12:00 and #4 at 12:30 both match, so both bounds are inclusive.
        assertEquals(receipts(3, 4),
                found(filter("CheckCommitBeginDate", "2024-03-05 12:00:00"), filter("CheckCommitEndDate", "2024-03-05 12:30:00")));
        // #3 is the only receipt with a false operation type. #4 is the only one with status
        // Cancelled.
        assertEquals(receipts(3), found(filter("CheckType", "REFUND_CHECK")));
        assertEquals(receipts(4), found(filter("CheckType", "CANCEL_CHECK")));
        // All six bank filters meet on #2's one bank card transaction.
        assertEquals(receipts(2), found(filter("BankId", "SBER"), filter("ResultServerCode", "0"), filter("TerminalNumber", "00112233"),
                filter("AuthCode", "A77"), filter("ResponseCode", "00"), filter("BankCardNumber", "427600******4417")));
        // The children card number is held on #5's transaction, not on its payment.
        assertEquals(receipts(5), found(filter("ChildrenCardNumber", "CH-1")));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void searchGivesAPageAndTheTotalCount() throws Exception {
        // Two of five matches are returned, but the maximum count still reports all five.
        SearchResultVO<Check> page = findChecks(2, filter("CashDeckNumber", "1,2"));
        assertEquals(2, page.getValues().size());
        assertEquals(5, page.getMaxCount());
        // newest first
        assertEquals(Long.valueOf(5), page.getValues().iterator().next().number);

        // the short form: basic fields only, as many as the page size setting
        Collection<Check> checks = (Collection<Check>) call("SET/CheckManager.findChecks", SESSION,
                new SearchArgumentVO[] {filter("TabNumber", "0042")});
        // #1, #3 and #4 are cash 1's. FIO is the last name and the first name's initial.
        assertEquals(3, checks.size());
        Check first = checks.iterator().next();
        assertEquals("Ivanova M.", first.FIO);
        assertNull(first.positions);
    }

    @Test
    public void exactSumsAndCombinedFilters() throws Exception {
        // a sum in whole units is exact in hundredths: 19.99 is 1999
        assertEquals(receipts(1), found(filter("PositionSum", "=,19.99")));
        // check types are alternatives
        assertEquals(receipts(1, 2, 3, 5), found(filter("CheckType", "CHECK,REFUND_CHECK")));
        // Every receipt except the cancelled #4 counts as CHECK or REFUND_CHECK.
        assertEquals(receipts(3, 4), found(filter("CheckType", "REFUND_CHECK,CANCEL_CHECK")));
        // the barcode's cash and shift leave the cash filter as it is
        assertEquals(receipts(), found(filter("CashDeckNumber", "2"), filter("CheckBarCode", "00010001000120240305")));
        // the product type and the other position filters meet on the same position
        assertEquals(receipts(1), found(filter("ProductType", "weight"), filter("PositionSum", "=,19.99")));
        // Weight and A-1 are different positions of #1, so the conjunction is empty.
        assertEquals(receipts(), found(filter("ProductType", "weight"), filter("Product", "A-1")));
    }

    @Test
    public void productTypeFilterWithoutProductTypePlugins() throws Exception {
        // The server's product type list is read from a file under jboss.home, so the client must
        // run on the server's machine.
        Path types = Paths.get(System.getProperty("jboss.home"), "standalone/configuration/modules/stubs/producttypes.properties");
        byte[] before = Files.readAllBytes(types);
        Files.write(types, new byte[0]);
        try {
            // With no product types configured, the weight filter narrows nothing and all five
            // receipts match.
            assertEquals(receipts(1, 2, 3, 4, 5), found(filter("ProductType", "weight")));
        } finally {
            // Restores the original bytes even when the assertion fails, because later tests need
            // the product types.
            Files.write(types, before);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void transactionSearchGroupsTheTransactionsByReceipt() throws Exception {
        // With no filter, only #2 (bank card) and #5 (children card) carry transactions, and each
        // carries one.
        SearchResultVO<Check> all = (SearchResultVO<Check>) call("SET/CheckManager.findTransactions", SESSION, new SearchArgumentVO[0], 0);
        Set<Long> numbers = new TreeSet<>();
        for (Check check : all.getValues()) {
            numbers.add(check.number);
            assertEquals(1, check.transactions.size());
        }
        assertEquals(receipts(2, 5), numbers);
        assertEquals(2, all.getMaxCount());

        // one transaction of a receipt found over three of its payments counts once
        SearchResultVO<Check> byPayments = (SearchResultVO<Check>) call("SET/CheckManager.findTransactions", SESSION,
                new SearchArgumentVO[] {filter("PaymentType", "GiftCardPaymentEntity,BonusCardPaymentEntity,ChildrenCardPaymentEntity")}, 0);
        assertEquals(1, byPayments.getValues().size());
        assertEquals(1, byPayments.getMaxCount());
    }

    private Check card(long number) throws Exception {
        // The search supplies the cash, shift, shop and date of the receipt number. findCheck then
        // receives a Check holding only these key fields.
        Check found = findChecks(0, filter("CheckNumber", String.valueOf(number))).getValues().iterator().next();
        Check wanted = new Check();
        wanted.number = found.number;
        wanted.cashDeskNumber = found.cashDeskNumber;
        wanted.shiftNumber = found.shiftNumber;
        wanted.store = found.store;
        wanted.date = found.date;
        return (Check) call("SET/CheckManager.findCheck", SESSION, wanted);
    }

    private static Map<String, Card> byNumberAndAccount(Collection<Card> cards) {
        Map<String, Card> result = new HashMap<>();
        for (Card card : cards) {
            // The key is the card number and the account name. A card without an account gets the
            // key suffix "null", and a repeated key keeps the last card.
            result.put(card.cardID + "/" + card.accountName, card);
        }
        return result;
    }

    @Test
    public void receiptCardWithPositionsPaymentsCardsAndTransactions() throws Exception {
        Locale ru = new Locale("ru");
        Check first = card(1);
        assertEquals("Ivanova M.", first.FIO);
        assertEquals(Check.CheckStatus.CHECK, first.status);
        List<CheckPosition> positions = new ArrayList<>(first.positions);
        assertEquals("A-1", positions.get(0).item);
        // #1's first position is two pieces at 49.99, which is 9998. Index 1 of the position
        // discounts is the second position's 5.00.
        assertEquals(FormatHelper.formatCurrency(9998L), positions.get(0).cost);
        assertEquals("pcs", positions.get(0).unit);
        assertEquals(FormatHelper.formatCurrency(500L), first.discountInPositions.get(1).discount);
        // the cash payment by the payment type's name in the server's language, then the change
        assertEquals(2, first.payments.size());
        assertEquals("Наличные", first.payments.get(0).name);
        assertEquals(FormatHelper.formatCurrency(15000L), first.payments.get(0).sum);
        assertEquals(ResourceBundleWorker.getLocalValue("change", ru), first.payments.get(1).name);
        assertEquals(FormatHelper.formatCurrency(3003L), first.payments.get(1).sum);
        // a client card from the cards module; the other card's entries are its loyalty bonuses
        Map<String, Card> cards = byNumberAndAccount(first.cardCollection);
        // Card ...22 appears once with no account. Card ...15 appears once for each loyalty bonus
        // account, which makes three entries in all.
        assertEquals(3, cards.size());
        Card client = cards.get("2770000000022/null");
        assertEquals("Скидочная карта", client.cardName);
        assertEquals(Card.CardType.INTERNAL_CARD, client.type);
        Card bonus = cards.get("2770000000015/Бонусы за покупку");
        assertEquals("Клубная карта", bonus.cardName);
        assertEquals("Иванова М.", bonus.cardHolder);
        // The bonus amount and the operation time come from the loyalty data for receipt #1.
        assertEquals(FormatHelper.formatCurrency(1250L), bonus.num);
        assertEquals("2024-03-05 10:15:30.000", bonus.dateTime);
        assertEquals(FormatHelper.formatCurrency(300L), cards.get("2770000000015/Двойные бонусы на молочные продукты").num);

        Check second = card(2);
        assertEquals("Банковская карта", second.payments.get(0).name);
        // The bank card payment is the only payment of #2, and its transaction is shown as
        // successful.
        assertEquals(1, second.payments.size());
        CheckPaymentTransaction transaction = second.transactions.iterator().next();
        assertTrue(transaction.status);
        Map<String, String> description = new HashMap<>();
        for (KeyValue kv : transaction.description) {
            description.put(kv.key, kv.value);
        }
        // The transaction's description is a list of label and value pairs. Its authorization code
        // label is English.
        assertEquals("A77", description.get("Authorization code"));
        // bank bonus programmes from the loyalty module
        Map<String, Card> bonuses = byNumberAndAccount(second.cardCollection);
        // Bank bonus entries are keyed by the card number's tail and the localized transaction id
        // label with its id.
        Card sberbank = bonuses.get("4417/" + ResourceBundleWorker.getLocalValue("receipt.card.sberbank-bonus.transaction-id", ru) + ": 448812");
        assertEquals(Card.CardType.BONUS_SBERBANK, sberbank.type);
        assertEquals(FormatHelper.formatCurrency(-2000L), sberbank.num);
        Card plastek = bonuses.get("6393000000001234/" + ResourceBundleWorker.getLocalValue("receipt.card.plastek-bonus.transaction-id", ru) + ": PL-90017");
        assertEquals(Card.CardType.BONUS_PLASTEK, plastek.type);

        // the same card, Java-serialized through the HTTP transport
        Check wanted = new Check();
        wanted.number = 2L;
        wanted.cashDeskNumber = 2L;
        wanted.shiftNumber = 1L;
        wanted.store = 1L;
        wanted.date = second.date;
        // The same lookup goes through the HTTP transport with Java serialization, using a key
        // built by hand from #2's shop, cash, shift and date.
        CheckManagerLocal overHttp = new HttpClient().setUrl(base + "transport").find(CheckManagerLocal.class,
                "java:global/operday/SET/CheckManager!ru.vallera.operday.gui.flexendpoints.check.CheckManagerLocal");
        assertEquals(1, overHttp.findCheck(SESSION, wanted).transactions.size());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void reportsMenuInTheCallersLanguage() throws Exception {
        // Each language returns four groups. Group names and plugin labels follow the language
        // argument.
        for (String language : new String[] {"ru", "en"}) {
            List<PluginInfoGroup> groups = new ArrayList<>(
                    (Collection<PluginInfoGroup>) call("SET/CheckManager.getReportPlugins", SESSION, language));
            assertEquals(4, groups.size());
            assertEquals(ResourceBundleWorker.getLocalValue("reports.shop", new Locale(language)), groups.get(3).name);
            assertEquals(ResourceBundleWorker.getLocalValue("reports.purchasersCount", new Locale(language)),
                    new ArrayList<>(groups.get(3).plugins).get(2).label);
        }
        // Without a language argument the menu still has four groups.
        assertEquals(4, ((Collection<PluginInfoGroup>) call("SET/CheckManager.getReportPlugins", SESSION)).size());
        List<PluginInfoGroup> reports = new ArrayList<>((Collection<PluginInfoGroup>) call("SET/OperdayReportsManager.getReportPlugins", SESSION));
        assertEquals(4, reports.size());
        assertEquals("components.reports.hr::OperatorsMotivation", reports.get(0).plugins.iterator().next().className);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void operDaySettingsAreWrittenAndReadBack() throws Exception {
        // Kept so that the finally block can restore the settings the other tests run under.
        OperDayPropertiesVO before = (OperDayPropertiesVO) call("SET/OperDayService.getOperDayProperties", SESSION);
        OperDayPropertiesVO changed = new OperDayPropertiesVO();
        // A negative offset from midnight is accepted and read back unchanged.
        changed.setNextDayTimeFromMidnightInMinutes(-45);
        changed.setCheckAmountDisplayedInSearchCheckMode(2);
        changed.setPeriodOnLineConversion(30);
        changed.setStoragePeriodOfOperatingDayReportData(200);
        call("SET/OperDayService.setOperDayProperties", SESSION, changed);
        try {
            OperDayPropertiesVO after = (OperDayPropertiesVO) call("SET/OperDayService.getOperDayProperties", SESSION);
            assertEquals(-45, after.getNextDayTimeFromMidnightInMinutes());
            assertEquals(2, after.getCheckAmountDisplayedInSearchCheckMode());
            assertEquals(30, after.getPeriodOnLineConversion());
            assertEquals(200, after.getStoragePeriodOfOperatingDayReportData());
            // the receipt search shows that many receipts
            assertEquals(2, ((Collection<Check>) call("SET/CheckManager.findChecks", SESSION, new SearchArgumentVO[0])).size());
        } finally {
            // Restores the earlier page size, which the short form in
            // searchGivesAPageAndTheTotalCount relies on.
            call("SET/OperDayService.setOperDayProperties", SESSION, before);
        }
    }

    @Test
    public void cardsOfAReceiptOverSoap() throws Exception {
        // Asks for the cards of receipt 1 of shop 1, cash 1, shift 1.
        String envelope = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:c=\"http://check.flexendpoints.gui.operday.vallera.ru/\"><soap:Body><c:findCardsByPurchase>"
                + "<documentDescription><cashNum>1</cashNum><docNum>1</docNum><shiftNum>1</shiftNum><shopIndex>1</shopIndex>"
                + "</documentDescription></c:findCardsByPurchase></soap:Body></soap:Envelope>";
        HttpURLConnection http = (HttpURLConnection) new URL(base, "CheckManager").openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
        try (OutputStream out = http.getOutputStream()) {
            out.write(envelope.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, http.getResponseCode());
        NodeList cards;
        try (InputStream in = http.getInputStream()) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // A namespace-aware parser with the "*" namespace matches every return element
            // whatever its prefix.
            cards = factory.newDocumentBuilder().parse(in).getElementsByTagNameNS("*", "return");
        }
        // #1's two card numbers come back, in this order.
        assertEquals(2, cards.getLength());
        assertEquals("2770000000015", cards.item(0).getTextContent());
        assertEquals("2770000000022", cards.item(1).getTextContent());
    }
}
