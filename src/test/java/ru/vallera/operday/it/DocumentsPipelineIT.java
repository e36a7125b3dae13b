package ru.vallera.operday.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.vallera.operday.it.CashDocuments.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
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

    private static final long SHOP = 7;

    @Deployment
    public static WebArchive deployment() {
        return Deployments.operday(DocumentsPipelineIT.class, CashDocuments.class);
    }

    @PersistenceContext(unitName = "SETv6-Operday")
    private EntityManager em;

    @Resource
    private UserTransaction tx;

    /** 10:00 of the day that many days ago. */
    private static Date day(int daysAgo) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, 10);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    private static Date later(Date time, int minutes) {
        return new Date(time.getTime() + minutes * 60000L);
    }

    /** Writes the file, registers it and waits until the processor has taken it: its status. */
    private int send(long cash, TransferObject... objects) throws Exception {
        String path = writeFile(objects);
        tx.begin();
        ODInboundFileEntity row = new ODInboundFileEntity((int) cash, objects.length, path);
        row.setShopNumber((int) SHOP);
        em.persist(row);
        tx.commit();
        return await(row.getId());
    }

    private int await(Long inboundId) throws InterruptedException {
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
        for (int i = 0; i < namesAndValues.length; i += 2) {
            q.setParameter((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return q.getResultList();
    }

    private ODShiftEntity shiftOf(long cash) {
        return (ODShiftEntity) find("select s from ODShiftEntity s where s.shopIndex = :shop and s.cashNum = :cash", "shop", SHOP, "cash", cash).get(0);
    }

    private long queued(Long objectId, String dataType) {
        return (Long) find("select count(o) from OOutErpDocumentEntity o where o.objectId = :id and o.dataType = :type",
                "id", objectId, "type", dataType).get(0);
    }

    private static final int OK = ODInboundFileEntity.InboundFileStatus.FILE_TRANSACTION_OK.getCode();

    @Test
    public void saleIsStoredWithItsShiftSessionAndDayAndQueuedForTheErp() throws Exception {
        Date opened = day(1);
        ASObject shift = shift(SHOP, 1, 11, opened);
        ASObject sale = add(purchase(shift, 1, true, "Registered", later(opened, 5)), "positions",
                position(1, "A-1", 2000, 10000), position(2, "B-2", 1000, 5000));
        add(sale, "payments", payment("CashPaymentEntity", 6000), bankCardPayment(9000, 501));
        add(sale, "transactions", bankCardTransaction(501, 9000, later(opened, 5)));

        assertEquals(OK, send(1, transfer(DataTypesEnum.PURCHASE_TYPE, sale)));

        tx.begin();
        try {
            ODPurchaseEntity p = (ODPurchaseEntity) find("select p from ODPurchaseEntity p where p.shift.cashNum = 1 and p.number = 1").get(0);
            assertEquals(2, p.getPositions().size());
            assertEquals(2, p.getPayments().size());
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
            assertEquals(s.getSessionStart(), p.getSession());
            assertEquals("Ivanova", p.getSession().getUser().getLastName());
            OperDayEntity od = s.getOperDay();
            assertEquals(OperdayUtil.getStartDate(opened), od.getDate());
            assertTrue(od.isOpen());
            assertEquals(1, queued(p.getId(), "ODPurchaseEntity"));
        } finally {
            tx.rollback();
        }
    }
}
