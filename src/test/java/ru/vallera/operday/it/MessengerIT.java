/*
 * Tests send messenger events from a cash register of shop 5 through the remote transport. They
 * then wait until no inbound message row for that shop and cash remains, which is taken to mean
 * the messenger timer has processed the event. Finally they check the entities the processing
 * stored or changed. Some tests first seed users, sessions, shifts or inbound messages in a user
 * transaction.
 */
package ru.vallera.operday.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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

import ru.vallera.operday.check.ODSessionEntity;
import ru.vallera.operday.check.ODShiftEntity;
import ru.vallera.operday.check.ODUserEntity;
import ru.vallera.operday.transport.CashTransportBeanRemote;
import ru.vallera.operday.transport.ODMessengerInboundMessage;
import ru.vallera.pos.operdaymessanger.message.Request;
import ru.vallera.pos.operdaymessanger.message.cash.BarcodeNotFound;
import ru.vallera.pos.operdaymessanger.message.cash.LogOutDate;
import ru.vallera.pos.operdaymessanger.message.cash.ToRepair;
import ru.vallera.transport.TransferObject;

/**
 * Messenger events sent by a cash register through the HTTP transport and handled by the
 * messenger timer (1 s in the test settings).
 */
@RunWith(Arquillian.class)
public class MessengerIT {

    /**
     * Every event and seeded row uses this shop, and the wait in send filters on it together with
     * the cash number.
     */
    private static final int SHOP = 5;

    @Deployment
    public static WebArchive deployment() {
        return Deployments.operday(MessengerIT.class, CashDocuments.class);
    }

    @PersistenceContext(unitName = "SETv6-Operday")
    private EntityManager em;

    @Resource
    private UserTransaction tx;

    private final CashTransportBeanRemote cash = CashDocuments.transport();

    /** Sends the event from the cash and waits until the messenger timer has taken it. */
    private void send(int cashNum, Request event) throws Exception {
        // The transport must report that it stored the message.
        assertTrue(cash.saveMessage(SHOP, cashNum, new TransferObject(event)));
        String left = "SELECT COUNT(m) FROM ODMessengerInboundMessage m WHERE m.shopNumber = " + SHOP + " AND m.cashNumber = " + cashNum;
        // Polls up to 100 times at 100 ms, about 10 s in total, while rows for this cash remain,
        // and then requires none to be left.
        for (int i = 0; i < 100 && ((Long) em.createQuery(left).getSingleResult()) > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(Long.valueOf(0), em.createQuery(left).getSingleResult());
        // Clearing the context makes later finds read the timer's changes instead of entities
        // cached here.
        em.clear();
    }

    private List<?> rows(String jpql) {
        return em.createQuery(jpql).getResultList();
    }

    /**
     * Only persists the session, so the caller must already have a transaction open.
     */
    private ODSessionEntity session(ODUserEntity user, long cashNum, Date begin) {
        ODSessionEntity session = new ODSessionEntity();
        session.setUser(user);
        session.setCashNum(cashNum);
        session.setDateBegin(begin);
        em.persist(session);
        return session;
    }

    @Test
    public void barcodeNotFoundIsStored() throws Exception {
        send(1, new BarcodeNotFound("4607000000017"));
        assertEquals(1, rows("SELECT b FROM BarcodeNotFoundEntity b WHERE b.barcode = '4607000000017'").size());
    }

    @Test
    public void aBatchOfMessagesThatAlwaysFailDoesNotHoldBackANewOne() throws Exception {
        // Ten rows for cash 9 are committed ahead of the new event. Because send waits only on
        // cash 1, these rows do not stall the wait itself.
        tx.begin();
        for (int i = 0; i < 10; i++) {
            ODMessengerInboundMessage failing = new ODMessengerInboundMessage(9, "no transfer object");
            failing.setShopNumber(SHOP);
            em.persist(failing);
        }
        tx.commit();
        try {
            send(1, new BarcodeNotFound("4607000000024"));
            assertEquals(1, rows("SELECT b FROM BarcodeNotFoundEntity b WHERE b.barcode = '4607000000024'").size());
        } finally {
            tx.begin();
            // The seeded rows are removed even when the assertion fails, so they do not remain for
            // other tests.
            em.createQuery("DELETE FROM ODMessengerInboundMessage m WHERE m.cashNumber = 9").executeUpdate();
            tx.commit();
        }
    }

    @Test
    public void logOutEndsTheSessionAndClosesOlderOpenOnes() throws Exception {
        // The abandoned session starts two hours ago and the current one an hour ago, with the
        // logout now.
        Date older = new Date(System.currentTimeMillis() - 7200000L);
        Date logIn = new Date(System.currentTimeMillis() - 3600000L);
        Date logOut = new Date();
        tx.begin();
        ODUserEntity user = new ODUserEntity();
        user.setTabNum("55");
        user.setShop((long) SHOP);
        em.persist(user);
        // Two sessions on cash 2 and one on cash 3 show which sessions the logout may close.
        ODSessionEntity abandoned = session(user, 2, older);
        ODSessionEntity current = session(user, 2, logIn);
        ODSessionEntity otherCash = session(user, 3, older);
        tx.commit();

        send(2, new LogOutDate(logIn, logOut, 2L, (long) SHOP, "55"));

        assertEquals(1, rows("SELECT l FROM LogoutDateEntity l WHERE l.user = '55' AND l.cashNum = 2").size());
        // The current session ends at the logout time. The older open session on the same cash
        // ends at the login time, and the other cash's session stays open.
        assertEquals(logOut.getTime(), em.find(ODSessionEntity.class, current.getId()).getDateEnd().getTime());
        assertEquals(logIn.getTime(), em.find(ODSessionEntity.class, abandoned.getId()).getDateEnd().getTime());
        assertNull(em.find(ODSessionEntity.class, otherCash.getId()).getDateEnd());
        // The logout neither adds nor removes sessions.
        assertEquals(3, rows("SELECT s FROM ODSessionEntity s WHERE s.user.tabNum = '55'").size());
    }

    @Test
    public void toRepairFlagsTheShiftAndAnUnknownShiftOnlyLeavesItsRow() throws Exception {
        tx.begin();
        ODShiftEntity shift = new ODShiftEntity();
        shift.setShopIndex((long) SHOP);
        shift.setCashNum(4L);
        shift.setNumShift(12L);
        em.persist(shift);
        tx.commit();

        // Only shift 12 exists, so for shift 13 the row is stored but no shift is flagged.
        // getRepair may be null, hence the null-safe comparison.
        send(4, new ToRepair(4L, (long) SHOP, 13L, "FN-4"));
        assertEquals(1, rows("SELECT r FROM ToRepairEntity r WHERE r.cashNum = 4 AND r.shiftNum = 13").size());
        assertFalse(Boolean.TRUE.equals(em.find(ODShiftEntity.class, shift.getId()).getRepair()));

        // This event names the persisted shift, so its repair flag must become true.
        send(4, new ToRepair(4L, (long) SHOP, 12L, "FN-4"));
        assertEquals(1, rows("SELECT r FROM ToRepairEntity r WHERE r.cashNum = 4 AND r.shiftNum = 12").size());
        assertTrue(em.find(ODShiftEntity.class, shift.getId()).getRepair());
    }
}
