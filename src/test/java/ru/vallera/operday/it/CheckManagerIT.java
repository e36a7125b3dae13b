package ru.vallera.operday.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.jboss.arquillian.container.test.api.Deployment;
import org.jboss.arquillian.container.test.api.RunAsClient;
import org.jboss.arquillian.junit.Arquillian;
import org.jboss.arquillian.test.api.ArquillianResource;
import org.jboss.shrinkwrap.api.spec.WebArchive;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import flex.messaging.io.ArrayCollection;
import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.ASObject;
import flex.messaging.io.amf.Amf3Output;
import flex.messaging.io.amf.client.AMFConnection;
import flex.messaging.validators.ClassDeserializationValidator;
import ru.vallera.httpclient.HttpClient;
import ru.vallera.operday.exporter.vo.SearchArgumentVO;
import ru.vallera.operday.gui.datastructs.check.Check;
import ru.vallera.operday.gui.datastructs.check.SearchResultVO;
import ru.vallera.operday.process.documents.DocumentManagerLocal;
import ru.vallera.transport.DataTypesEnum;
import ru.vallera.transport.TransferObject;

/**
 * The receipt search and the receipt card of the back-office GUI, called over AMF remoting as the
 * Flex client calls them, on receipts stored through the document pipeline.
 */
@RunWith(Arquillian.class)
@RunAsClient
public class CheckManagerIT {

    private static final String SESSION = "gui-session";

    @Deployment
    public static WebArchive deployment() {
        return Deployments.operday(CheckManagerIT.class);
    }

    @ArquillianResource
    private URL base;

    private static boolean stored;

    // ---- the cash register side: receipts as AMF documents --------------------------------------

    private static ASObject obj(String type, Object... keysAndValues) {
        ASObject o = new ASObject(type);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return o;
    }

    private static ArrayCollection list(Object... items) {
        return new ArrayCollection(Arrays.asList(items));
    }

    private static Date at(String time) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse("2024-03-05 " + time);
    }

    private static ASObject session(String tabNum, String lastName, String firstName) throws Exception {
        return obj("ru.vallera.pos.check.SessionEntity", "dateBegin", at("08:00:00.000"),
                "user", obj("ru.vallera.pos.user.UserEntity", "tabNum", tabNum, "lastName", lastName, "firstName", firstName));
    }

    private static ASObject shift(long cash, ASObject session) throws Exception {
        return obj("ru.vallera.pos.check.ShiftEntity", "shopIndex", 1L, "cashNum", cash, "numShift", 1L, "fiscalNum", "FN-" + cash,
                "shiftOpen", at("08:00:00.000"), "state", 0, "sessionStart", session);
    }

    private static ASObject position(long number, String item, String barCode, String productType, long qnty, long price, long sum,
            long discount) {
        return obj("ru.vallera.pos.check.PositionEntity", "number", number, "item", item, "barCode", barCode, "name", "Product " + item,
                "productType", productType, "qnty", qnty, "priceEnd", price, "sum", sum, "sumDiscount", discount,
                "measure", obj("ru.vallera.pos.catalog.MeasureEntity", "code", "796", "name", "pcs"));
    }

    private static ASObject payment(String type, long sum, Date created, Object... more) {
        ASObject payment = obj("ru.vallera.pos.check." + type, "paymentType", type, "sumPay", sum, "currency", "RUB",
                "dateCreate", created, "successProcessed", true);
        for (int i = 0; i < more.length; i += 2) {
            payment.put(more[i], more[i + 1]);
        }
        return payment;
    }

    private static ASObject transaction(String discriminator, long cashGuid, long sum, Date created, Object... more) {
        ASObject t = obj("ru.vallera.pos.check.PaymentTransactionEntity", "discriminator", discriminator, "cashGuid", cashGuid,
                "sumPay", sum, "createTime", created);
        for (int i = 0; i < more.length; i += 2) {
            t.put(more[i], more[i + 1]);
        }
        return t;
    }

    private static ASObject receipt(long number, long cash, ASObject session, Date time, String status, boolean sale, long sum,
            long discount, ArrayCollection positions, ArrayCollection payments, ArrayCollection transactions, ArrayCollection cards)
            throws Exception {
        return obj("ru.vallera.pos.check.PurchaseEntity", "number", number, "checkStatus", status, "operationType", sale,
                "fiscalDocNum", "FD-" + number, "dateCreate", time, "dateCommit", time, "checkSumStart", sum + discount,
                "checkSumEnd", sum, "discountValueTotal", discount, "shift", shift(cash, session), "session", session,
                "positions", positions, "payments", payments, "transactions", transactions, "cards", cards);
    }

    private static TransferObject document(ASObject purchase) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Amf3Output out = new Amf3Output(new SerializationContext());
        out.setOutputStream(bytes);
        out.writeObject(purchase);
        out.flush();
        return new TransferObject(bytes.toByteArray(), DataTypesEnum.PURCHASE_TYPE.code);
    }

    /**
     * Five receipts of shop 1 on 2024-03-05, cash 1 and cash 2 (shift 1 each), run through the
     * document pipeline; #1 and #2 have loyalty transactions in the loyalty stand-in's data.
     */
    @Before
    public void storeReceipts() throws Exception {
        if (stored) {
            return;
        }
        ASObject ivanova = session("0042", "Ivanova", "Maria");
        ASObject petrov = session("0043", "Petrov", "Ivan");
        String piece = "ru.vallera.pos.catalog.ProductPieceEntity";
        String weight = "ru.vallera.pos.catalog.ProductWeightEntity";
        Date t1 = at("10:15:30.000");
        Date t2 = at("11:02:07.250");
        Date t3 = at("12:00:00.000");
        Date t4 = at("12:30:00.000");
        Date t5 = at("13:00:00.000");
        List<TransferObject> documents = new ArrayList<>();
        // #1: sale, bread and cheese (19.99, discount 5.00), cash 150.00 with change, two client cards
        documents.add(document(receipt(1, 1, ivanova, t1, "Registered", true, 11997, 500,
                list(position(1, "A-1", "4600000000011", piece, 2000, 4999, 9998, 0),
                        position(2, "B-2", "4600000000028", weight, 500, 4998, 1999, 500)),
                list(payment("CashPaymentEntity", 15000, t1, "change", 3003L)), list(),
                list(obj("ru.vallera.pos.check.CardEntity", "number", "2770000000015", "type", "InternalCard"),
                        obj("ru.vallera.pos.check.CardEntity", "number", "2770000000022", "type", "InternalCard")))));
        // #2: sale of coffee by bank card
        documents.add(document(receipt(2, 2, petrov, t2, "Registered", true, 50000, 0,
                list(position(1, "C-3", "4600000000035", piece, 1000, 50000, 50000, 0)),
                list(payment("BankCardPaymentEntity", 50000, t2, "transactions", list(obj("ru.vallera.pos.check.PaymentTransactionEntity", "cashGuid", 900L)))),
                list(transaction("BankCardPaymentEntity", 900, 50000, t2, "bankid", "SBER", "resultCode", 0L, "terminalId", "00112233",
                        "authCode", "A77", "responseCode", "00", "cardNumber", "427600******4417")),
                list())));
        // #3: return of bread
        documents.add(document(receipt(3, 1, ivanova, t3, "Registered", false, 4999, 0,
                list(position(1, "A-1", "4600000000011", piece, 1000, 4999, 4999, 0)),
                list(payment("CashPaymentEntity", 4999, t3)), list(), list())));
        // #4: cancelled sale of bread
        documents.add(document(receipt(4, 1, ivanova, t4, "Cancelled", true, 4999, 0,
                list(position(1, "A-1", "4600000000011", piece, 1000, 4999, 4999, 0)),
                list(payment("CashPaymentEntity", 4999, t4)), list(), list())));
        // #5: sale of a toy paid by gift card, bonus card and children card
        documents.add(document(receipt(5, 2, petrov, t5, "Registered", true, 10000, 0,
                list(position(1, "D-4", "4600000000042", piece, 1000, 10000, 10000, 0)),
                list(payment("GiftCardPaymentEntity", 3000, t5, "cardNumber", "GC-1"),
                        payment("BonusCardPaymentEntity", 2000, t5, "cardNumber", "BC-1"),
                        payment("ChildrenCardPaymentEntity", 5000, t5, "transactions", list(obj("ru.vallera.pos.check.PaymentTransactionEntity", "cashGuid", 901L)))),
                list(transaction("ChildrenCardPaymentEntity", 901, 5000, t5, "cardNumber", "CH-1")),
                list())));

        HttpClient client = new HttpClient();
        client.setUrl(base + "transport");
        DocumentManagerLocal pipeline = client.find(DocumentManagerLocal.class,
                "java:global/operday/DocumentManager!ru.vallera.operday.process.documents.DocumentManagerLocal");
        for (TransferObject document : documents) {
            assertEquals(DocumentManagerLocal.DocumentProcessingStatus.OK, pipeline.processDocument(document));
        }
        stored = true;
    }

    // ---- the GUI side: calls over AMF ------------------------------------------------------------

    private Object call(String destinationAndMethod, Object... arguments) throws Exception {
        SerializationContext context = new SerializationContext();
        ClassDeserializationValidator validator = new ClassDeserializationValidator();
        validator.addAllowClassPattern("ru\\.vallera\\.operday\\..*");
        context.setDeserializationValidator(validator);
        // the client's deserializer validates the classes it creates against the thread's context
        SerializationContext.setSerializationContext(context);
        AMFConnection amf = new AMFConnection();
        amf.connect(base + "messagebroker/amf", context);
        try {
            return amf.call(destinationAndMethod, arguments);
        } finally {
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
        return (SearchResultVO<Check>) call("SET/CheckManager.findChecks", SESSION, filters, limit);
    }

    /** The numbers of the receipts a search finds. */
    private Set<Long> found(SearchArgumentVO... filters) throws Exception {
        Set<Long> numbers = new TreeSet<>();
        for (Check check : findChecks(0, filters).getValues()) {
            numbers.add(check.number);
        }
        return numbers;
    }

    private static Set<Long> receipts(long... numbers) {
        Set<Long> result = new TreeSet<>();
        for (long number : numbers) {
            result.add(number);
        }
        return result;
    }

    @Test
    public void eachFilterFindsItsReceipts() throws Exception {
        assertEquals(receipts(1, 2, 3, 4, 5), found());
        assertEquals(receipts(2, 5), found(filter("CashDeckNumber", "2")));
        assertEquals(receipts(1, 2, 3, 4, 5), found(filter("ShiftNumber", "1"), filter("StoreNumber", "1")));
        assertEquals(receipts(1, 4), found(filter("CheckNumber", "1,4")));
        assertEquals(receipts(1), found(filter("CheckBarCode", "00010001000120240305")));
        assertEquals(receipts(), found(filter("CheckBarCode", "000100010001")));
        assertEquals(receipts(2, 5), found(filter("TabNumber", "0043")));
        assertEquals(receipts(1, 3, 4), found(filter("PaymentType", "ru.vallera.pos.payments.CashPaymentEntity")));
        assertEquals(receipts(1), found(filter("DiscountCardNumber", "2770000000022")));
        assertEquals(receipts(5), found(filter("GiftCardNumber", "GC-1")));
        assertEquals(receipts(5), found(filter("BonusCardNumber", "BC-1")));
        assertEquals(receipts(1, 3, 4), found(filter("Product", "A-1")));
        assertEquals(receipts(1), found(filter("ProductItemOrBarcode", "4600000000028")));
        assertEquals(receipts(1), found(filter("ProductType", "weight")));
        assertEquals(receipts(2), found(filter("CheckSum", ">,200")));
        assertEquals(receipts(3, 4, 5), found(filter("PaymentSum", "<,50")));
        assertEquals(receipts(1), found(filter("DiscountSum", ">=,5")));
        assertEquals(receipts(1), found(filter("PositionDiscountSum", "=,5")));
        assertEquals(receipts(2, 5), found(filter("PositionSum", ">,99.99")));
        assertEquals(receipts(3, 4),
                found(filter("CheckCommitBeginDate", "2024-03-05 12:00:00"), filter("CheckCommitEndDate", "2024-03-05 12:30:00")));
        assertEquals(receipts(3), found(filter("CheckType", "REFUND_CHECK")));
        assertEquals(receipts(4), found(filter("CheckType", "CANCEL_CHECK")));
        assertEquals(receipts(2), found(filter("BankId", "SBER"), filter("ResultServerCode", "0"), filter("TerminalNumber", "00112233"),
                filter("AuthCode", "A77"), filter("ResponseCode", "00"), filter("BankCardNumber", "427600******4417")));
        assertEquals(receipts(5), found(filter("ChildrenCardNumber", "CH-1")));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void searchGivesAPageAndTheTotalCount() throws Exception {
        SearchResultVO<Check> page = findChecks(2, filter("CashDeckNumber", "1,2"));
        assertEquals(2, page.getValues().size());
        assertEquals(5, page.getMaxCount());
        // newest first
        assertEquals(Long.valueOf(5), page.getValues().iterator().next().number);

        // the short form: basic fields only, as many as the page size setting
        Collection<Check> checks = (Collection<Check>) call("SET/CheckManager.findChecks", SESSION,
                new SearchArgumentVO[] {filter("TabNumber", "0042")});
        assertEquals(3, checks.size());
        Check first = checks.iterator().next();
        assertEquals("Ivanova M.", first.FIO);
        assertNull(first.positions);
    }
}
