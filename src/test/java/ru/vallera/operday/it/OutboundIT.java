/*
 * Integration tests, run inside the deployed server, of what the operating-day module sends out
 * and records. Cash texts and missing-document requests are checked as serialized packet files in
 * a cash's outbox folder. A card operation is checked as a message read from a JMS queue, and a
 * cash-set change as a property in the settings file. Timers are started explicitly through
 * Deployments.triggerTimers rather than waiting for their schedule. Each wait polls up to 100
 * times at 100 ms, about 10 s, and clears the entity manager between reads so that rows committed
 * by the server's own transactions become visible.
 */
package ru.vallera.operday.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.jms.ConnectionFactory;
import javax.jms.JMSContext;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.Topic;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

import org.jboss.arquillian.container.test.api.Deployment;
import org.jboss.arquillian.junit.Arquillian;
import org.jboss.shrinkwrap.api.spec.WebArchive;
import org.junit.Test;
import org.junit.runner.RunWith;

import flex.messaging.io.amf.ASObject;
import ru.vallera.cards.transport.PresentCardOfflineUsage;
import ru.vallera.operday.configuration.OperDayConfigurationManagerLocal;
import ru.vallera.operday.entity.CashDocRequestEntity;
import ru.vallera.operday.entity.ODInboundFileEntity;
import ru.vallera.operday.transport.OPurchaseToCardsMessage;
import ru.vallera.operday.transport.generic.OutboundMessage;
import ru.vallera.operday.transport.request.cash.DocumentDescription;
import ru.vallera.operday.transport.request.cash.MissedDocumentRequest;
import ru.vallera.operday.transport.sending.MessengerMessageSenderLocal;
import ru.vallera.pos.operdaymessanger.message.Request;
import ru.vallera.transport.DataTypesEnum;
import ru.vallera.transport.JMSMessage;
import ru.vallera.transport.TransferObject;

/**
 * What the module sends to others: texts and missing-document requests to the cash registers
 * (the platform transport's outbox per cash), card operations to the cards module's queue, and
 * the cash-set change it records.
 */
@RunWith(Arquillian.class)
public class OutboundIT {

    /** Cash 2 of shop 1 is the topology node 102 in the stand-in's cash list. */
    private static final File OUTBOX = new File(System.getProperty("jboss.server.data.dir"), "transport/outbox/cash-102");

    /**
     * CashDocuments is passed along with the test class because the missing-document tests build
     * their shifts, sales and inbound files through it.
     */
    @Deployment
    public static WebArchive deployment() {
        return Deployments.operday(OutboundIT.class, CashDocuments.class);
    }

    @PersistenceContext(unitName = "SETv6-Operday")
    private EntityManager em;

    @Resource
    private UserTransaction tx;

    @Resource(mappedName = "java:/ConnectionFactory")
    private ConnectionFactory connectionFactory;

    @EJB
    private MessengerMessageSenderLocal messenger;

    @EJB
    private OperDayConfigurationManagerLocal settingsManager;

    /**
     * Deserializes one object from each file of the folder, in file-name order, so the order does
     * not depend on the file system's listing. The tests read the last element as the packet just
     * sent. A folder that does not exist makes listFiles return null, which gives an empty list
     * rather than an error.
     */
    private static List<Object> outbox(File dir) throws Exception {
        List<Object> packets = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                    packets.add(in.readObject());
                }
            }
        }
        return packets;
    }

    /**
     * Every sibling of OUTBOX, that is the outbox of each cash, or an empty array when the
     * transport folder does not exist yet.
     */
    private static File[] allOutboxes() {
        File[] dirs = OUTBOX.getParentFile().listFiles();
        return dirs == null ? new File[0] : dirs;
    }

    /**
     * Sums the entries over all cash outboxes, so that a packet written to any cash, not only to
     * OUTBOX, changes the total.
     */
    private static int packetCount() {
        int count = 0;
        for (File dir : allOutboxes()) {
            count += dir.list().length;
        }
        return count;
    }

    @Test
    public void textForAKnownCashLandsInItsOutboxAndForAnUnknownOneNowhere() throws Exception {
        // Packets from earlier tests of the same deployment can already be in this outbox, so the
        // test compares against the count taken before the send rather than an absolute number.
        int before = outbox(OUTBOX).size();
        // Shop 1, cash 2 is the cash whose outbox OUTBOX points to.
        messenger.sendMessage("Закройте смену", 1, 2);
        List<Object> packets = outbox(OUTBOX);
        assertEquals(before + 1, packets.size());
        JMSMessage message = (JMSMessage) packets.get(packets.size() - 1);
        assertEquals("Закройте смену", ((Request) message.getSerializableObjects().get(0)).getMessage());

        // For cash 99 of shop 1 the total over all outboxes must stay the same, which proves the
        // text went to no cash at all, not merely to some folder other than OUTBOX.
        int all = packetCount();
        messenger.sendMessage("Никому", 1, 99);
        assertEquals(all, packetCount());
    }

    @Test
    public void missingDocumentIsRequestedFromTheCashUntilItArrives() throws Exception {
        // Shift 31 of shop 1, cash 2 gets sales 1 to 4, each created one millisecond later than
        // the one before. Only sales 1, 2 and 4 are sent, which leaves number 3 as the gap.
        Date opened = new Date();
        ASObject shift = CashDocuments.shift(1, 2, 31, opened);
        TransferObject[] sales = new TransferObject[4];
        for (int number = 1; number <= 4; number++) {
            sales[number - 1] = CashDocuments.transfer(DataTypesEnum.PURCHASE_TYPE,
                    CashDocuments.purchase(shift, number, true, "Registered", new Date(opened.getTime() + number)));
        }
        waitProcessed(CashDocuments.send(1, 2, sales[0], sales[1], sales[3]));

        // The validator timer is expected to find the gap and store an unsent request row.
        // waitForRequest(false) polls until that row appears.
        Deployments.triggerTimers("singleton-bean", "SET/DocumentOrderValidator");
        CashDocRequestEntity request = waitForRequest(false);
        assertEquals(Long.valueOf(3), request.getDocNum());

        // The count is taken after the request exists and before the sending timer runs, so the
        // single new packet can only come from that timer.
        int before = outbox(OUTBOX).size();
        Deployments.triggerTimers("singleton-bean", "SET/CashDocumentRequest");
        // The request is expected to be flagged sent once its packet is written. The outbox is
        // read only after that flag is seen.
        waitForRequest(true);
        List<Object> packets = outbox(OUTBOX);
        assertEquals(before + 1, packets.size());
        // The new packet is a MissedDocumentRequest, and its first description must name shift 31
        // and document 3.
        DocumentDescription asked = ((MissedDocumentRequest) packets.get(packets.size() - 1)).getDocuments().get(0);
        assertEquals(Long.valueOf(31), asked.getNumShift());
        assertEquals(Long.valueOf(3), asked.getDocNum());

        // Once the missing sale arrives and is processed, no request row is left for shift 31.
        waitProcessed(CashDocuments.send(1, 2, sales[2]));
        assertTrue(em.createQuery("SELECT r FROM CashDocRequestEntity r WHERE r.numShift = 31").getResultList().isEmpty());
    }

    @Test
    public void missingDocumentIsRequestedFromEachCashOfTheShiftNumberAndClearedOnlyAtTheCashItCameFrom() throws Exception {
        // Cashes 51 and 52 of shop 5 both open a shift numbered 9 and send sales 1 and 3, so each
        // of them misses number 2. Row cash minus 51 of sales holds that cash's sales, for example
        // row 1 for cash 52.
        Date opened = new Date();
        TransferObject[][] sales = new TransferObject[2][3];
        for (int cash = 51; cash <= 52; cash++) {
            ASObject shift = CashDocuments.shift(5, cash, 9, opened);
            for (int number = 1; number <= 3; number++) {
                sales[cash - 51][number - 1] = CashDocuments.transfer(DataTypesEnum.PURCHASE_TYPE,
                        CashDocuments.purchase(shift, number, true, "Registered", new Date(opened.getTime() + number)));
            }
            waitProcessed(CashDocuments.send(5, cash, sales[cash - 51][0], sales[cash - 51][2]));
        }

        Deployments.triggerTimers("singleton-bean", "SET/DocumentOrderValidator");
        String requestedCashes = "SELECT r.cashNum FROM CashDocRequestEntity r WHERE r.shopIndex = 5 AND r.numShift = 9 AND r.docNum = 2 ORDER BY r.cashNum";
        // Polls until both requests exist. The query orders by cashNum, so the list can be
        // compared with [51, 52] directly.
        for (int i = 0; i < 100 && em.createQuery(requestedCashes).getResultList().size() < 2; i++) {
            Thread.sleep(100);
        }
        assertEquals(Arrays.asList(51L, 52L), em.createQuery(requestedCashes).getResultList());

        // The arrival of sale 2 from cash 51 must remove only cash 51's request. Cash 52's request
        // stays although it has the same shop, shift number and document number.
        waitProcessed(CashDocuments.send(5, 51, sales[0][1]));
        assertEquals(Arrays.asList(52L), em.createQuery(requestedCashes).getResultList());
    }

    /**
     * Polls the inbound file's status while it is still 0. em.clear after each read makes the next
     * find reload the row from the database instead of returning the cached entity. The final
     * assertion requires FILE_TRANSACTION_OK, so a file that failed also fails the test, and so
     * does one still unprocessed after about 10 s.
     */
    private void waitProcessed(Long inboundFile) throws InterruptedException {
        for (int i = 0; i < 100 && em.find(ODInboundFileEntity.class, inboundFile).getStatus() == 0; i++) {
            Thread.sleep(100);
            em.clear();
        }
        assertEquals(ODInboundFileEntity.InboundFileStatus.FILE_TRANSACTION_OK.getCode(), em.find(ODInboundFileEntity.class, inboundFile).getStatus());
        // Clearing again keeps the documents the server stored for this file from being served
        // stale by this test's persistence context.
        em.clear();
    }

    /**
     * Clears before each query so the timers' committed changes are seen. The boolean is
     * concatenated into the JPQL as the literal true or false. It requires exactly one matching
     * row for shift 31, and throws an AssertionError if none appears within the 100 attempts.
     */
    private CashDocRequestEntity waitForRequest(boolean sent) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            em.clear();
            List<?> found = em.createQuery("SELECT r FROM CashDocRequestEntity r WHERE r.numShift = 31 AND r.sent = " + sent).getResultList();
            if (!found.isEmpty()) {
                assertEquals(1, found.size());
                return (CashDocRequestEntity) found.get(0);
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no request with sent = " + sent);
    }

    @Test
    public void cardOperationGoesToTheCardsQueueAndItsRowIsRemoved() throws Exception {
        // The payload is a card operation whose method name is undoUsePresentCard.
        PresentCardOfflineUsage usage = new PresentCardOfflineUsage();
        usage.setCardNumber("7700000000042");
        usage.setMethodToUse("undoUsePresentCard");
        // The row is committed in a transaction of its own so that the sender timer's transaction
        // can see it.
        tx.begin();
        OPurchaseToCardsMessage row = new OPurchaseToCardsMessage();
        row.setStatus(OutboundMessage.Status.CREATED);
        row.setDestinationQueue("queue/OPERDAY_TO_CARDS");
        row.setSerializable(usage);
        em.persist(row);
        tx.commit();

        // The sender timer is expected to send each CREATED row to its destination queue.
        Deployments.triggerTimers("singleton-bean", "SET/PurchaseToCardsSender");
        try (JMSContext context = connectionFactory.createContext()) {
            Queue queue = context.createQueue("OPERDAY_TO_CARDS");
            // receive waits up to 10 s and returns null if nothing arrives, in which case the next
            // line fails the test.
            ObjectMessage received = (ObjectMessage) context.createConsumer(queue).receive(10000);
            JMSMessage message = (JMSMessage) received.getObject();
            assertEquals("queue/OPERDAY_TO_CARDS", message.getDestinationQueue());
            // The first message id is the id of the outbound row, which ties the JMS message to
            // that row.
            assertEquals(row.getId(), message.getMessageIds().get(0));
            assertEquals("7700000000042", ((PresentCardOfflineUsage) message.getSerializableObjects().get(0)).getCardNumber());
        }
        // After clearing, find reads the database. Null there means the sender deleted the row
        // after sending it.
        em.clear();
        assertEquals(null, em.find(OPurchaseToCardsMessage.class, row.getId()));
    }

    @Test
    public void cashSetChangeIsRecordedInTheSettings() throws Exception {
        // The property is reset to false first, so that a true left by an earlier run cannot pass
        // the test.
        settingsManager.setProperty("cash.set.changed", "false");
        try (JMSContext context = connectionFactory.createContext()) {
            Topic topic = context.createTopic("CASH_SET_CHANGES");
            context.createProducer().send(topic, "cashSetChanged");
        }
        Properties settings = new Properties();
        // Rereads the settings file every 100 ms, up to 100 times, until the property reads true.
        // load adds to the same Properties object, so keys read earlier stay unless the file gives
        // them a new value.
        for (int i = 0; i < 100 && !"true".equals(settings.getProperty("cash.set.changed")); i++) {
            Thread.sleep(100);
            try (FileInputStream in = new FileInputStream(Deployments.settingsFile("operday.properties"))) {
                settings.load(in);
            }
        }
        assertEquals("true", settings.getProperty("cash.set.changed"));
    }
}
