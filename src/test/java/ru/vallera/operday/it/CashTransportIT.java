/*
 * Calls the cash transport bean the way a cash register does, over HTTP through the transport
 * servlet, and then checks inside the container what each call left in the database. The injected
 * EntityManager reads the rows that were written, and the UserTransaction lets one test store rows
 * of its own first. The tests share no setup: each one uses its own cash numbers or receipt keys.
 */
package ru.vallera.operday.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

import org.jboss.arquillian.container.test.api.Deployment;
import org.jboss.arquillian.junit.Arquillian;
import org.jboss.shrinkwrap.api.spec.WebArchive;
import org.junit.Test;
import org.junit.runner.RunWith;

import flex.messaging.io.amf.ASObject;
import ru.vallera.commons.amf.io.Utils;
import ru.vallera.operday.check.ODCashPaymentEntity;
import ru.vallera.operday.check.ODCheckStatus;
import ru.vallera.operday.check.ODPositionEntity;
import ru.vallera.operday.check.ODPurchaseEntity;
import ru.vallera.operday.check.ODSessionEntity;
import ru.vallera.operday.check.ODShiftEntity;
import ru.vallera.operday.check.ODUserEntity;
import ru.vallera.operday.entity.CashStatusEntity;
import ru.vallera.operday.entity.CashStatusEntityPK;
import ru.vallera.operday.entity.ODInboundFileEntity;
import ru.vallera.operday.entity.OperDayEntity;
import ru.vallera.operday.transport.CashTransportBeanRemote;
import ru.vallera.operday.util.OperdayUtil;
import ru.vallera.pos.operdaymessanger.message.cash.BarcodeNotFound;
import ru.vallera.transport.TransferObject;

/**
 * The calls of a cash register, each through HttpClient -> transport servlet -> CashTransportBean.
 */
@RunWith(Arquillian.class)
public class CashTransportIT {

    @Deployment
    public static WebArchive deployment() {
        // Builds the test archive from this class and CashDocuments, because the AMF builders of
        // the tests come from there.
        return Deployments.operday(CashTransportIT.class, CashDocuments.class);
    }

    /**
     * Injected because the test runs inside the container. It reads the rows the bean wrote and
     * persists the rows the receipt test needs.
     */
    @PersistenceContext(unitName = "SETv6-Operday")
    private EntityManager em;

    /**
     * A persist from this test class needs a transaction of its own, and the rows must be
     * committed before the bean, called over HTTP, can see them.
     */
    @Resource
    private UserTransaction tx;

    /**
     * A new client for each test instance, so every call goes through HTTP and the servlet rather
     * than a local bean reference.
     */
    private final CashTransportBeanRemote cash = CashDocuments.transport();

    /**
     * Builds a typed object from alternating keys and values and writes it as AMF3, which is the
     * form of every payload the cash sends.
     */
    private static byte[] amf(String type, Object... keysAndValues) {
        return CashDocuments.amf(CashDocuments.obj(type, keysAndValues));
    }

    /**
     * The key the bean looks a document up by: shop, cash, shift number, document number and date,
     * sent as AMF3 like any other cash payload.
     */
    private static TransferObject description(long shop, long cashNum, long shift, long number, Date date) throws Exception {
        return new TransferObject(amf("ru.vallera.pos.transport.FullDocumentDescription", "shopIndex", shop, "cashNum", cashNum,
                "shiftNum", shift, "docNum", number, "date", date));
    }

    @Test
    public void pingCreatesThenUpdatesTheCashStatus() throws Exception {
        ASObject user = CashDocuments.obj("ru.vallera.pos.user.UserEntity", "tabNum", "17", "lastName", "Petrova", "firstName", "Olga");
        // The fiscal sum arrives as a double (150000.0) and is stored as the Long cash amount
        // 150000. The cashier name is built from the user's last and first names.
        assertTrue(cash.savePingMessage(4, 9, amf("ru.vallera.pos.CashOnlineMessage", "user", user, "fiscalSum", 150000.0)));
        CashStatusEntity status = em.find(CashStatusEntity.class, new CashStatusEntityPK(4, 9));
        assertEquals(Long.valueOf(150000), status.getCashAmount());
        assertEquals("Petrova Olga", status.getCashierName());

        // A ping without a user updates only the amount. The cashier name set by the first ping
        // stays.
        assertTrue(cash.savePingMessage(4, 9, amf("ru.vallera.pos.CashOnlineMessage", "fiscalSum", 90000.0)));
        // Without clearing, find would return the cached entity from the first read instead of the
        // row the second ping wrote.
        em.clear();
        status = em.find(CashStatusEntity.class, new CashStatusEntityPK(4, 9));
        assertEquals(Long.valueOf(90000), status.getCashAmount());
        assertEquals("Petrova Olga", status.getCashierName());
    }

    @Test
    public void registeredFileIsANewInboundRow() {
        // The path does not exist, so registering a file only records its path and document count
        // as a new inbound row and does not read the file.
        Long id = cash.registerDocument("missing/cash-9.dat", 4, 9, 3);
        ODInboundFileEntity file = em.find(ODInboundFileEntity.class, id);
        assertEquals("missing/cash-9.dat", file.getFilePath());
        assertEquals(3, file.getDocsCount());
    }

    @Test
    public void storedReceiptIsReturnedAsAmf() throws Exception {
        Date sold = new Date();
        // The rows are committed before the remote call so that the bean's own transaction can
        // find them.
        tx.begin();
        OperDayEntity day = new OperDayEntity();
        // The shift belongs to the open operating day that starts on the sale's date.
        day.setDate(OperdayUtil.getStartDate(sold));
        day.setOpen(true);
        em.persist(day);
        ODUserEntity user = new ODUserEntity();
        user.setTabNum("21");
        user.setShop(4L);
        em.persist(user);
        ODSessionEntity session = new ODSessionEntity();
        session.setUser(user);
        session.setCashNum(8L);
        session.setDateBegin(sold);
        em.persist(session);
        ODShiftEntity shift = new ODShiftEntity();
        shift.setShopIndex(4L);
        shift.setCashNum(8L);
        shift.setNumShift(2L);
        shift.setOperDay(day);
        shift.setSessionStart(session);
        em.persist(shift);
        ODPurchaseEntity sale = new ODPurchaseEntity();
        sale.setNumber(11L);
        sale.setShift(shift);
        sale.setSession(session);
        sale.setDateCreate(sold);
        // Receipt 11 of shift 2 on cash 8 in shop 4 is the key that description(4, 8, 2, 11, sold)
        // asks for below.
        sale.setCheckStatus(ODCheckStatus.Registered);
        em.persist(sale);
        ODPositionEntity position = new ODPositionEntity();
        position.setNumber(1L);
        position.setSum(5500L);
        position.setPurchase(sale);
        em.persist(position);
        ODCashPaymentEntity payment = new ODCashPaymentEntity();
        payment.setSumPay(5500L);
        payment.setPurchase(sale);
        em.persist(payment);
        tx.commit();

        TransferObject answer = (TransferObject) cash.getDocument(description(4, 8, 2, 11, sold));
        // The answer wraps the receipt as AMF3 bytes. AMF numbers come back as Number, so the
        // checks compare them as doubles.
        ASObject receipt = Utils.deserialize((byte[]) answer.serializableObject);
        assertEquals(11.0, ((Number) receipt.get("number")).doubleValue(), 0);
        assertEquals(1, ((List<?>) receipt.get("positions")).size());
        assertEquals(5500.0, ((Number) ((ASObject) ((List<?>) receipt.get("payments")).get(0)).get("sumPay")).doubleValue(), 0);

        // No receipt 12 was stored in that shift, so the bean answers null.
        assertNull(cash.getDocument(description(4, 8, 2, 12, sold)));
    }

    @Test
    public void loyaltyTransactionIsFoundForTheReceiptsTheLoyaltyModuleHolds() throws Exception {
        Date saleTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse("2024-03-05 10:15:30.000");
        // For shop 1, cash 1, shift 1 at this time, the loyalty data holds a transaction for
        // receipt 1 and none for receipt 2.
        assertTrue(cash.isLoyalTransactionExist(description(1, 1, 1, 1, saleTime)));
        assertFalse(cash.isLoyalTransactionExist(description(1, 1, 1, 2, saleTime)));
    }

    @Test
    public void messengerEventIsStored() throws Exception {
        // The messenger event travels Java-serialized inside a TransferObject rather than as AMF.
        assertTrue(cash.saveMessage(4, 9, new TransferObject(new BarcodeNotFound("4600000000093"))));
        // the stored message, or, once the messenger timer took it, what it left
        List<?> stored = em.createQuery("SELECT m FROM ODMessengerInboundMessage m WHERE m.cashNumber = 9 AND m.shopNumber = 4").getResultList();
        List<?> handled = em.createQuery("SELECT b FROM BarcodeNotFoundEntity b WHERE b.barcode = '4600000000093'").getResultList();
        assertNotNull(stored);
        // The messenger timer may already have turned the message into a barcode row, so exactly
        // one of the two queries finds it.
        assertEquals(1, stored.size() + handled.size());
    }
}
