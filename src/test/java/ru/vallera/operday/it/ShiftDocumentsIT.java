/*
 * Checks the persistence mapping of the operating-day entities and the named queries that the jobs
 * use. One committed transaction stores an open operating day, a cashier, a session and shift 15
 * of shop 7, cash 3. The shift gets a sale paid partly in cash and partly by bank card with an
 * authorisation, a cash introduction, a withdrawal, a Z report, a cash status and a new outbound
 * card message. A second transaction then runs the counter calculator and each named query against
 * these rows. That transaction is always rolled back, so the checks themselves commit nothing.
 */
package ru.vallera.operday.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.transaction.UserTransaction;

import org.jboss.arquillian.container.test.api.Deployment;
import org.jboss.arquillian.junit.Arquillian;
import org.jboss.shrinkwrap.api.spec.WebArchive;
import org.junit.Test;
import org.junit.runner.RunWith;

import ru.vallera.operday.check.ODBankCardPaymentEntity;
import ru.vallera.operday.check.ODBankCardPaymentTransactionEntity;
import ru.vallera.operday.check.ODCashPaymentEntity;
import ru.vallera.operday.check.ODCheckStatus;
import ru.vallera.operday.check.ODDocumentEntity;
import ru.vallera.operday.check.ODIntroductionEntity;
import ru.vallera.operday.check.ODPaymentEntity;
import ru.vallera.operday.check.ODPurchaseEntity;
import ru.vallera.operday.check.ODReportShiftEntity;
import ru.vallera.operday.check.ODSessionEntity;
import ru.vallera.operday.check.ODShiftEntity;
import ru.vallera.operday.check.ODUserEntity;
import ru.vallera.operday.check.ODWithdrawalEntity;
import ru.vallera.operday.entity.CashStatusEntity;
import ru.vallera.operday.entity.OperDayEntity;
import ru.vallera.operday.process.validation.CountersCalculatorLocal;
import ru.vallera.operday.transport.OPurchaseToCardsMessage;
import ru.vallera.operday.transport.generic.OutboundMessage;
import ru.vallera.operday.util.OperdayUtil;

/**
 * A shift with its documents stored in the schema the deployment created, and found again through
 * the named queries of the jobs.
 */
@RunWith(Arquillian.class)
public class ShiftDocumentsIT {

    /**
     * Only the test class is added. Every entity and query under test comes from the operating-day
     * deployment itself.
     */
    @Deployment
    public static WebArchive deployment() {
        return Deployments.operday(ShiftDocumentsIT.class);
    }

    @PersistenceContext(unitName = "SETv6-Operday")
    private EntityManager em;

    @Resource
    private UserTransaction tx;

    @EJB
    private CountersCalculatorLocal calculator;

    /**
     * Runs a named query, binding namesAndValues as consecutive name and value pairs, for example
     * ("shop", 7L). An odd number of arguments throws an ArrayIndexOutOfBoundsException at i + 1,
     * and a name that is not a String throws a ClassCastException.
     */
    private List<?> find(String query, Object... namesAndValues) {
        Query q = em.createNamedQuery(query);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            q.setParameter((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return q.getResultList();
    }

    /**
     * Fills the fields that every document of the shift shares: the same date for creation and
     * commit, and the fiscal number "FD-" plus the document number, for example "FD-3" for number
     * 3. It returns the same object typed as its subclass, so the caller can go on setting
     * subclass fields.
     */
    private <T extends ODDocumentEntity> T document(T doc, long number, ODShiftEntity shift, ODSessionEntity session, Date date) {
        doc.setNumber(number);
        doc.setShift(shift);
        doc.setSession(session);
        doc.setDateCreate(date);
        doc.setDateCommit(date);
        doc.setFiscalDocNum("FD-" + number);
        return doc;
    }

    @Test
    public void shiftWithDocumentsIsFoundByTheJobsQueries() throws Exception {
        Date opened = new Date();
        List<ODShiftEntity> shifts;
        ODPurchaseEntity sale;

        // All rows are committed before any check runs, so the calculator and the queries read
        // stored data, with ids assigned, rather than pending changes.
        tx.begin();
        OperDayEntity day = new OperDayEntity();
        day.setDate(OperdayUtil.getStartDate(opened));
        day.setOpen(true);
        em.persist(day);
        ODUserEntity user = new ODUserEntity();
        user.setTabNum("0042");
        user.setShop(7L);
        user.setLastName("Ivanova");
        em.persist(user);
        ODSessionEntity session = new ODSessionEntity();
        session.setUser(user);
        session.setCashNum(3L);
        session.setDateBegin(opened);
        em.persist(session);
        ODShiftEntity shift = new ODShiftEntity();
        shift.setShopIndex(7L);
        shift.setCashNum(3L);
        shift.setNumShift(15L);
        shift.setFiscalNum("FN-1");
        shift.setShiftCreate(opened);
        shift.setShiftOpen(opened);
        shift.setOperDay(day);
        shift.setSessionStart(session);
        em.persist(shift);
        // The single-shift list serves both as the collection parameter of the shift queries and
        // as the result they are expected to return.
        shifts = Collections.singletonList(shift);

        sale = document(new ODPurchaseEntity(), 1, shift, session, opened);
        sale.setCheckStatus(ODCheckStatus.Registered);
        sale.setOperationType(ODPurchaseEntity.OPERATION_TYPE_SALE);
        em.persist(sale);
        ODCashPaymentEntity cash = new ODCashPaymentEntity();
        // The cash payment has class 0 and 20000. The card payment has class 1 and 40000. The
        // calculator assertions expect the cash and cashless sums to be split by these classes.
        cash.setPaymentClass(0);
        cash.setSumPay(20000L);
        cash.setPurchase(sale);
        em.persist(cash);
        ODBankCardPaymentEntity card = new ODBankCardPaymentEntity();
        card.setPaymentClass(1);
        card.setSumPay(40000L);
        card.setPurchase(sale);
        em.persist(card);
        // The authorisation points both to the card payment and to the sale. Its discriminator is
        // checked after the payments are fetched together with the purchase.
        ODBankCardPaymentTransactionEntity authorisation = new ODBankCardPaymentTransactionEntity();
        authorisation.setDiscriminator("BankCardPaymentEntity");
        authorisation.setSumPay(40000L);
        authorisation.setPayment(card);
        authorisation.setPurchase(sale);
        em.persist(authorisation);
        // The documents are numbered 1, 2, 3 and 4 with no gap, which is why isNumerationSequent
        // is expected to be true.
        ODIntroductionEntity introduction = document(new ODIntroductionEntity(), 2, shift, session, opened);
        introduction.setValueBaseCurrency(5000L);
        em.persist(introduction);
        ODWithdrawalEntity withdrawal = document(new ODWithdrawalEntity(), 3, shift, session, opened);
        withdrawal.setValueBaseCurrency(15000L);
        withdrawal.setSumCoins(300L);
        em.persist(withdrawal);
        ODReportShiftEntity z = document(new ODReportShiftEntity(), 4, shift, session, opened);
        z.setReportZ(true);
        em.persist(z);
        CashStatusEntity status = new CashStatusEntity();
        status.setShopNum(7L);
        status.setCashNum(3L);
        // The last activity is one hour before the shift opened. That is earlier than the
        // minPingDate of one minute before opening used in assertFound, where the shift is
        // expected among the problematic ones.
        status.setLastActivity(new Date(opened.getTime() - 3600000L));
        em.persist(status);
        OPurchaseToCardsMessage message = new OPurchaseToCardsMessage();
        message.setStatus(OutboundMessage.Status.CREATED);
        message.setSerializable("usage");
        em.persist(message);
        tx.commit();

        // The second transaction is only for reading. Rolling it back in finally ends it even when
        // an assertion fails, and commits nothing the checks may have changed.
        tx.begin();
        try {
            assertFound(shift, shifts, day, user, session, z, message);
        } finally {
            tx.rollback();
        }
    }

    private void assertFound(ODShiftEntity shift, List<ODShiftEntity> shifts, OperDayEntity day, ODUserEntity user, ODSessionEntity session,
            ODReportShiftEntity z, OPurchaseToCardsMessage message) {
        Date opened = shift.getShiftOpen();
        // shift validation sums: the plug-in payments by payment class, the numbering (?1 query)
        assertEquals(Long.valueOf(20000), calculator.getSumCashPurchase(shift));
        // 40000 is the card payment alone, so the cash payment must not count as cashless.
        assertEquals(Long.valueOf(40000), calculator.getSumCashlessPurchase(shift));
        assertTrue(calculator.isNumerationSequent(shift));

        // contains rather than equals, because shifts stored by other tests can share state 0.
        assertTrue(find("get-shifts-by-state", "state", 0).contains(shift));
        assertEquals(shifts, find("get-shifts-by-operday", "operday", day));
        assertEquals(day, find("get-operday-by-shift", "shift", shift).get(0));
        assertEquals(Collections.singletonList(day), find("get-operday-by-shift-and-cash-numbers-and-fiscal-num",
                "cashNum", 3L, "shopNum", 7L, "numShift", 15L, "fiscalNum", "FN-1"));
        // The shift is expected here because its cash's last activity, one hour before opening, is
        // older than this minPingDate.
        assertTrue(find("get-all-problematic-shifts", "minPingDate", new Date(opened.getTime() - 60000L)).contains(shift));
        assertEquals(shifts, find("get-shift-by-fiscal-num-and-number-and-begin-date", "fiscalNum", "FN-1", "numShift", 15L, "shiftOpen", opened));
        assertEquals(user, find("get-user-by-tabnum", "tabNum", "0042", "shop", 7L).get(0));
        assertEquals(session, find("get-session-by-user-and-cash-and-login-date", "user", user, "cashNum", 3L, "loginDate", opened).get(0));

        // Ids are compared rather than the entities, because the query returns rows typed as the
        // base document class.
        assertEquals(z.getId(), ((ODDocumentEntity) find("get-zreports-by-shifts", "shifts", shifts).get(0)).getId());
        // Document 3 of the shift must come back as a withdrawal, so the query over the base
        // entity has to resolve the stored subclass.
        assertEquals(ODWithdrawalEntity.class, find("findODDocumentEntity", "shift_id", shift.getId(), "number", 3L).get(0).getClass());
        // 15000 is the withdrawal's value in base currency. Its 300 in coins is not part of the
        // expected sum.
        assertEquals(Long.valueOf(15000), find("get-sum-withdrawal-by-shifts", "shifts", shifts).get(0));
        assertEquals(Long.valueOf(5000), find("get-sum-introduction-by-shifts", "shifts", shifts).get(0));
        // The sale is loaded with its payments, and both payments must be there. The card
        // payment's first transaction must keep its discriminator.
        ODPurchaseEntity found = (ODPurchaseEntity) find("get-purchases-of-shifts-and-status-with-payments-and-positions",
                "shifts", shifts, "checkStatus", ODCheckStatus.Registered).get(0);
        assertEquals(2, found.getPayments().size());
        for (ODPaymentEntity payment : found.getPayments()) {
            if (payment instanceof ODBankCardPaymentEntity) {
                assertEquals("BankCardPaymentEntity", payment.getTransactions().iterator().next().getDiscriminator());
            }
        }
        // The CREATED message stored above must be the first result of the query for new card
        // messages.
        assertEquals(message.getId(), ((OPurchaseToCardsMessage) find("getNewPurchaseToCardsMessage").get(0)).getId());
    }
}
