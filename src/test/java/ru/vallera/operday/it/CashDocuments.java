package ru.vallera.operday.it;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import flex.messaging.io.ArrayCollection;
import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.ASObject;
import flex.messaging.io.amf.Amf3Output;
import ru.vallera.commons.amf.io.Utils;
import ru.vallera.httpclient.HttpClient;
import ru.vallera.operday.transport.CashTransportBeanRemote;
import ru.vallera.transport.DataTypesEnum;
import ru.vallera.transport.TransferObject;

/**
 * The cash register side: documents built as a cash register writes them (AMF3, beans as typed
 * objects whose keys are the entities' property names), a documents file of TransferObjects in
 * the documents store, and its registration over the HTTP transport.
 */
public final class CashDocuments {

    /** The store the test settings' documents.files.access.url points at. */
    public static final File STORE = new File("/tmp/operday/documents");

    /**
     * The global JNDI name the HTTP client looks the bean up by: the deployed module path, then
     * "!" and the remote interface's full class name.
     */
    public static final String CASH_TRANSPORT = "java:global/operday/SET/OperDay/CashTransportBean!" + CashTransportBeanRemote.class.getName();

    /**
     * Package prefix of the cash register's entity classes; the AMF3 type names built from it are
     * the class names the server reads.
     */
    private static final String POS = "ru.vallera.pos.check.";

    private CashDocuments() {
    }

    /**
     * A typed AMF object: the type is written in AMF3 as its class name, and keysAndValues
     * alternate key, value.
     */
    public static ASObject obj(String type, Object... keysAndValues) {
        return put(new ASObject(type), keysAndValues);
    }

    /** Puts more keys and values into the object. */
    public static ASObject put(ASObject o, Object... keysAndValues) {
        // Keys and values alternate. An odd count throws ArrayIndexOutOfBoundsException at the
        // last key, and none leaves the object as it is. A later equal key replaces an earlier
        // one, so extras given after the defaults override them.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return o;
    }

    public static ArrayCollection list(Object... items) {
        // The items are copied into the ArrayCollection, itself an ArrayList, so add may append to
        // it later even though Arrays.asList is fixed-size.
        return new ArrayCollection(Arrays.asList(items));
    }

    /** Adds the items to the document's list under the key. */
    public static ASObject add(ASObject document, String key, ASObject... items) {
        ((ArrayCollection) document.get(key)).addAll(Arrays.asList(items));
        return document;
    }

    /** The document in AMF3, as the cash register sends it. */
    public static byte[] amf(ASObject document) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // A new output per document, so its AMF3 reference tables start empty and never point
            // into an earlier document.
            Amf3Output out = new Amf3Output(new SerializationContext());
            out.setOutputStream(bytes);
            out.writeObject(document);
            // Flushed before the bytes are taken, or anything still buffered would be missing.
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            // Writing to memory gives no real I/O failure; the checked exception is rethrown
            // unchecked so the builders can call this inline.
            throw new IllegalStateException(e);
        }
    }

    /** The document written as the cash does and read as the server does. */
    public static ASObject wire(ASObject document) throws Exception {
        return Utils.deserialize(amf(document));
    }

    public static ASObject user(Object tabNum, String lastName, String firstName) {
        return obj("ru.vallera.pos.user.UserEntity", "tabNum", tabNum, "lastName", lastName, "firstName", firstName);
    }

    /** An open shift (fiscal register "FN-" + cash) whose first session is cashier 42's. */
    public static ASObject shift(long shop, long cash, long number, Date opened) {
        return shift(shop, cash, number, opened, user(42L, "Ivanova", "Anna"));
    }

    /** An open shift (fiscal register "FN-" + cash) whose first session is the user's. */
    public static ASObject shift(long shop, long cash, long number, Date opened, ASObject user) {
        ASObject session = obj(POS + "SessionEntity", "dateBegin", opened, "user", user);
        // fiscalNum follows the cash: cash 2 gives "FN-2", so each cash has its own fiscal
        // register.
        return obj(POS + "ShiftEntity", "shopIndex", shop, "cashNum", cash, "numShift", number, "fiscalNum", "FN-" + cash,
                "shiftOpen", opened, "state", 0, "sessionStart", session);
    }

    /** A document of the shift in the shift's first session. */
    private static ASObject document(String type, ASObject shift, long number, Date time, Object... keysAndValues) {
        ASObject doc = obj(POS + type, keysAndValues);
        // Set after the extras, so no extra can override the number, the dates, the shift or the
        // session.
        doc.put("number", number);
        // Derived from the number: document 5 gives "FD-5".
        doc.put("fiscalDocNum", "FD-" + number);
        doc.put("dateCreate", time);
        doc.put("dateCommit", time);
        doc.put("shift", shift);
        // The very object held as the shift's sessionStart, so within one AMF3 write it goes as a
        // reference, not a second copy.
        doc.put("session", shift.get("sessionStart"));
        return doc;
    }

    /**
     * A receipt, a sale or a refund when sale is false; the rest are more keys and values, by
     * default without positions, payments, transactions and cards.
     */
    public static ASObject purchase(ASObject shift, long number, boolean sale, String checkStatus, Date time, Object... keysAndValues) {
        // The defaults come before the extras, so an extra "positions" or "payments" list replaces
        // the empty one. operationType carries the boolean: true for a sale, false for a refund.
        return put(document("PurchaseEntity", shift, number, time, "checkStatus", checkStatus, "operationType", sale,
                "positions", list(), "payments", list(), "transactions", list(), "cards", list()), keysAndValues);
    }

    /** A piece position; the rest are more keys and values. */
    public static ASObject position(long number, String item, long qnty, long sum, Object... keysAndValues) {
        // priceStart and priceEnd default to the sum. As the callers use it, qnty counts
        // thousandths: qnty 2000 at priceEnd 4999 makes sum 9998.
        return put(obj(POS + "ProductPieceEntity", "number", number, "item", item, "name", "Goods " + item, "qnty", qnty, "sum", sum,
                "priceStart", sum, "priceEnd", sum, "insertType", "SCANNER", "measure", pieces()), keysAndValues);
    }

    public static ASObject giftCardPosition(long number, String cardNumber, long sum) {
        // qnty 1000 is one card, in the same thousandths as the piece positions.
        return obj(POS + "PositionGiftCardEntity", "number", number, "cardNumber", cardNumber, "name", "Gift card", "qnty", 1000L,
                "sum", sum, "measure", pieces());
    }

    private static ASObject pieces() {
        return obj("ru.vallera.pos.catalog.MeasureEntity", "code", "796", "name", "pcs");
    }

    /** A payment of a plug-in type, e.g. CashPaymentEntity; the rest are more keys and values. */
    public static ASObject payment(String paymentType, long sum, Object... keysAndValues) {
        // The type is both the class name suffix and the paymentType value; the currency is RUB
        // unless an extra overrides it.
        return put(obj(POS + paymentType, "paymentType", paymentType, "sumPay", sum, "currency", "RUB"), keysAndValues);
    }

    /** A bank card payment authorised by the transaction of the cash's id guid. */
    public static ASObject bankCardPayment(long sum, long guid) {
        // The payment reaches its transaction only through cashGuid, so the receipt's transactions
        // must hold one with the same guid.
        return payment("BankCardPaymentEntity", sum, "transactions", list(obj(POS + "PaymentTransactionEntity", "cashGuid", guid)));
    }

    /** A transaction of the cash's id guid for a payment of the plug-in type; the rest are more keys and values. */
    public static ASObject transaction(String paymentType, long guid, long sum, Date time, Object... keysAndValues) {
        // The transaction class follows from the payment's: BankCardPaymentEntity gives
        // BankCardPaymentTransactionEntity. The discriminator keeps the payment type as given.
        return put(obj(POS + paymentType.replace("Entity", "TransactionEntity"), "discriminator", paymentType, "cashGuid", guid,
                "sumPay", sum, "createTime", time), keysAndValues);
    }

    public static ASObject bankCardTransaction(long guid, long sum, Date time) {
        // The auth code and slip text follow the guid: guid 900 gives "A900" and "slip 900".
        return transaction("BankCardPaymentEntity", guid, sum, time, "bankid", "SB", "terminalId", "T-1", "authCode", "A" + guid,
                "resultCode", 0L, "responseCode", "00", "cardNumber", "4276****1234", "slips", list(obj(POS + "SlipEntity", "textData", "slip " + guid)));
    }

    /** A bank card transaction sent on its own (not within a receipt). */
    public static ASObject paymentTransaction(ASObject shift, long guid, long sum, Date time) {
        // Without a receipt around it, the transaction carries the shift's shop, cash and shift
        // number itself.
        return put(bankCardTransaction(guid, sum, time), "shopIndex", shift.get("shopIndex"), "cashNum", shift.get("cashNum"),
                "numShift", shift.get("numShift"));
    }

    /** A Z-report with the fiscal register's sums of the shift. */
    public static ASObject zReport(ASObject shift, long number, Date time, long sumPurchaseFiscal, long sumReturnFiscal) {
        ASObject pk = obj(POS + "ReportsShiftPaymentsPK", "operationType", "P", "paymentType", "CashPaymentEntity");
        // The incremental total starts at 0 and ends at purchases less returns: 10000 bought and
        // 4999 returned give 5001.
        return document("ReportShiftEntity", shift, number, time, "reportZ", true, "sumPurchaseFiscal", sumPurchaseFiscal,
                "sumReturnFiscal", sumReturnFiscal, "sumPurchase", sumPurchaseFiscal, "sumReturn", sumReturnFiscal,
                "incresentTotalStart", 0L, "incresentTotalFinish", sumPurchaseFiscal - sumReturnFiscal,
                "paymentsTypesList", list(obj(POS + "ReportsShiftPayments", "chReportsshiftPaymentsPK", pk, "PSumm", (double) sumPurchaseFiscal)));
    }

    public static ASObject introduction(ASObject shift, long number, Date time, long value) {
        return document("IntroductionEntity", shift, number, time, "value", value, "valueBaseCurrency", value, "currency", "RUB");
    }

    public static ASObject withdrawal(ASObject shift, long number, Date time, long value, ASObject... inventories) {
        return document("WithdrawalEntity", shift, number, time, "value", value, "valueBaseCurrency", value, "currency", "RUB",
                "inventories", list((Object[]) inventories));
    }

    /** Count of the banknotes of a value in roubles (currency guid 643). */
    public static ASObject inventory(long count, long banknoteValue) {
        ASObject rouble = obj("ru.vallera.pos.catalog.CurrencyEntity", "guid", 643L, "name", "RUB");
        return obj(POS + "InventoryEntity", "count", count, "bankNote", obj(POS + "BankNoteEntity", "value", banknoteValue, "currency", rouble));
    }

    public static TransferObject transfer(DataTypesEnum type, ASObject document) {
        // The payload is the document's AMF3 bytes, tagged with the type's code.
        return new TransferObject(amf(document), type.code);
    }

    /**
     * Writes a zipped documents file of the objects in the store.
     *
     * @return its path relative to the store
     */
    public static String writeFile(Object... objects) throws IOException {
        // A random name, so repeated runs and sends never overwrite each other's files.
        String name = "cash-" + UUID.randomUUID() + ".zip";
        // The result is not checked; a store that cannot be made fails at the FileOutputStream
        // instead.
        STORE.mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(STORE, name)))) {
            // One entry, "documents", holds all the objects back to back in the given order.
            zip.putNextEntry(new ZipEntry("documents"));
            // Not closed on its own: that would close the zip before closeEntry. flush moves its
            // buffered bytes into the entry instead.
            ObjectOutputStream out = new ObjectOutputStream(zip);
            for (Object object : objects) {
                out.writeObject(object);
            }
            out.flush();
            zip.closeEntry();
        }
        // The bare file name is the store-relative path registerDocument is given.
        return name;
    }

    /** The cash transport bean as a cash register reaches it: over HTTP. */
    public static CashTransportBeanRemote transport() {
        return new HttpClient().setUrl(Deployments.TRANSPORT_URL).find(CashTransportBeanRemote.class, CASH_TRANSPORT);
    }

    /**
     * Writes a documents file of the objects and registers it as the cash register does.
     *
     * @return the id of its inbound row
     */
    public static Long send(int shop, int cash, TransferObject... objects) throws IOException {
        // The documents count is the number of transfer objects written into the file.
        return transport().registerDocument(writeFile(objects), shop, cash, objects.length);
    }
}
