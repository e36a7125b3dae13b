/*
 * Tests the export of cash documents for shop 1 to a central-server folder and registrations file
 * under jboss.server.data.dir/centrum. Each test sends documents through CashDocuments.send and
 * waits until the inbound file is processed. It then watches the registrations file grow and reads
 * the registered files back through AMF3 deserialization. Failures are provoked by putting a file
 * where the shop folder belongs, or a folder where the registrations file belongs, and finally
 * blocks restore them. The registrations file is shared across tests, so each test compares
 * against a snapshot of its lines taken before it acts.
 */
package ru.vallera.operday.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static ru.vallera.operday.it.CashDocuments.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.ejb.EJB;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.jboss.arquillian.container.test.api.Deployment;
import org.jboss.arquillian.junit.Arquillian;
import org.jboss.shrinkwrap.api.spec.WebArchive;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.ASObject;
import flex.messaging.io.amf.Amf3Input;
import flex.messaging.validators.ClassDeserializationValidator;
import ru.vallera.ERPIntegration.operday.transport.centrum.RetailMessageListener;
import ru.vallera.operday.configuration.OperDayConfigurationManagerLocal;
import ru.vallera.operday.entity.ODInboundFileEntity;
import ru.vallera.operday.exporter.vo.DocumentVO;
import ru.vallera.operday.exporter.vo.cashinout.IntroductionVO;
import ru.vallera.operday.exporter.vo.cashinout.WithdrawalVO;
import ru.vallera.operday.exporter.vo.purchase.PurchaseVO;
import ru.vallera.operday.exporter.vo.zreport.ZReportVO;
import ru.vallera.transport.DataTypesEnum;
import ru.vallera.transport.TransferObject;
import ru.vallera.transport.TransferObjectsManagerFactory;

/**
 * The ERP export to the central server's stand-ins (file server folder and registrations file under
 * the server data dir): documents stored by the pipeline, exported by the sender's timer.
 */
@RunWith(Arquillian.class)
public class ErpExportIT {

    /**
     * Settings key whose value is the JNDI name of the bean that receives exported documents.
     */
    private static final String RECEIVER_KEY = "centrum.erp.docs.receiver.bean.jndi.name";

    /**
     * One fixed timestamp serves as shift open and document time for every document, so the tests
     * do not depend on the clock.
     */
    private static final Date OPENED = new Date(1700000000000L);

    /** The export runs only in this test's deployment: the receiver is named before it starts. */
    @Deployment
    public static WebArchive deployment() throws IOException {
        // The setting is written before the archive is built, so the deployment starts with the
        // receiver name already in place.
        Deployments.setSetting(RECEIVER_KEY, "java:global/operday/SET/RetailMessageListener!" + RetailMessageListener.class.getName());
        return Deployments.operday(ErpExportIT.class, CashDocuments.class);
    }

    @AfterClass
    public static void receiverOff() throws IOException {
        // After all tests of the class have run, the receiver setting is reset with null.
        Deployments.setSetting(RECEIVER_KEY, null);
    }

    @EJB
    private OperDayConfigurationManagerLocal config;

    @PersistenceContext(unitName = "SETv6-Operday")
    private EntityManager em;

    /** A sale of shop 1: bread for 200.00 in cash. */
    private static TransferObject sale(ASObject shift, long number) {
        // Amounts are in hundredths: 20000 is the 200.00 of the single position, the cash payment
        // and checkSumEnd alike.
        return transfer(DataTypesEnum.PURCHASE_TYPE, purchase(shift, number, true, "Registered", OPENED, "checkSumEnd", 20000L,
                "positions", list(position(1, "A-1", 2000, 20000)), "payments", list(payment("CashPaymentEntity", 20000))));
    }

    /** Sends the documents of shop 1 as the cash does and waits until the processor has taken the file. */
    private void send(int cash, TransferObject... documents) throws Exception {
        // The returned id names the inbound file entity that the processor updates.
        Long inbound = CashDocuments.send(1, cash, documents);
        // Polls for up to 30 s until the file's status leaves NEW_FILE.
        await(() -> em.find(ODInboundFileEntity.class, inbound).getStatus() != ODInboundFileEntity.InboundFileStatus.NEW_FILE.getCode());
        // Requiring FILE_TRANSACTION_OK surfaces a processing failure here, rather than later as a
        // missing export.
        assertEquals(ODInboundFileEntity.InboundFileStatus.FILE_TRANSACTION_OK.getCode(), em.find(ODInboundFileEntity.class, inbound).getStatus());
    }

    private static File centrum(String path) {
        return new File(System.getProperty("jboss.server.data.dir"), "centrum/" + path);
    }

    private static List<String> registrations() throws IOException {
        File file = centrum("registrations.txt");
        // A registrations file that does not exist yet reads as no lines, so a snapshot taken
        // before the first export is empty.
        return file.isFile() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>();
    }

    private static List<String> registeredSince(List<String> before) throws IOException {
        List<String> lines = registrations();
        // This works only while the file grows by appending: the lines past the snapshot's length
        // are the new registrations, and subList throws if the file has shrunk.
        return lines.subList(before.size(), lines.size());
    }

    private long count(String entity) {
        // The entity name is concatenated into the JPQL, so callers pass only constant entity
        // names.
        return em.createQuery("SELECT COUNT(o) FROM " + entity + " o", Long.class).getSingleResult();
    }

    /**
     * Polls every 200 ms until the probe gives a non-null value that is neither FALSE nor an empty
     * list, and returns that value so callers can use it. An exception thrown by the probe ends
     * the wait at once.
     */
    private static <T> T await(Callable<T> probe) throws Exception {
        long end = System.currentTimeMillis() + 30000L;
        for (T value = probe.call(); ; value = probe.call()) {
            if (value != null && !Boolean.FALSE.equals(value) && !(value instanceof List && ((List<?>) value).isEmpty())) {
                return value;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, which is the only way out of the loop besides
                // returning.
                fail("timed out");
            }
            Thread.sleep(200L);
        }
    }

    /** The documents of the registered files (lines "number;time;shop;count;file"), checking each one's type code. */
    private static List<DocumentVO> exported(List<String> registrations) throws Exception {
        // If a class is missing from this map, get returns null and the type-code assertion below
        // throws a NullPointerException instead of failing cleanly.
        Map<Class<?>, DataTypesEnum> types = new HashMap<>();
        types.put(PurchaseVO.class, DataTypesEnum.PURCHASE_TYPE);
        types.put(ZReportVO.class, DataTypesEnum.REPORT_TYPE);
        types.put(WithdrawalVO.class, DataTypesEnum.WITHDRAWAL_TYPE);
        types.put(IntroductionVO.class, DataTypesEnum.INTRODUCTION_TYPE);
        SerializationContext context = new SerializationContext();
        ClassDeserializationValidator validator = new ClassDeserializationValidator();
        // Only classes under the exporter.vo package may be deserialized from the exported bytes.
        validator.addAllowClassPattern("ru\\.vallera\\.operday\\.exporter\\.vo\\..*");
        context.setDeserializationValidator(validator);
        // the validator is taken from the thread's context
        SerializationContext.setSerializationContext(context);
        List<DocumentVO> result = new ArrayList<>();
        for (String line : registrations) {
            // Field 3 is the document count of the registration and field 4 is the file name
            // relative to the centrum folder.
            String[] fields = line.split(";");
            int before = result.size();
            for (TransferObject object : TransferObjectsManagerFactory.createTransferObjectsManager(centrum(fields[4]).toURI().toString()).readData()) {
                Amf3Input in = new Amf3Input(context);
                // Each transfer object holds the AMF3 bytes of one VO.
                in.setInputStream(new ByteArrayInputStream((byte[]) object.serializableObject));
                Object vo = in.readObject();
                // The VO's text is the assertion message, so a wrong type code shows which
                // document carried it.
                assertEquals(String.valueOf(vo), types.get(vo.getClass()).code, object.objectType);
                result.add((DocumentVO) vo);
            }
            // The number read from the file must equal the count in its line: for example,
            // "…;1;4;name" must yield exactly four documents.
            assertEquals(line, Integer.parseInt(fields[3]), result.size() - before);
        }
        return result;
    }

    private static void move(File from, File to) throws IOException {
        if (from.exists()) {
            // Files.move fails if the target exists, so a leftover .aside from an interrupted run
            // has to be removed by hand.
            Files.move(from.toPath(), to.toPath());
        }
    }

    @Test
    public void documentsQueuedWhileTheUploadFailsGoInOneZipRegisteredOnce() throws Exception {
        List<String> before = registrations();
        File shopFolder = centrum("erpi/1");
        File aside = centrum("erpi/1.aside");
        // the file server can't store the shop's files while a file takes the place of its folder
        move(shopFolder, aside);
        // The parent folder is created first, so the placeholder file can be created even on a
        // fresh data dir.
        shopFolder.getParentFile().mkdirs();
        shopFolder.createNewFile();
        try {
            ASObject shift = shift(1, 3, 1, OPENED);
            send(3, sale(shift, 1), transfer(DataTypesEnum.REPORT_TYPE, zReport(shift, 2, OPENED, 20000, 0)),
                    transfer(DataTypesEnum.WITHDRAWAL_TYPE, put(withdrawal(shift, 3, OPENED, 5000), "sumCoins", 50L)),
                    transfer(DataTypesEnum.INTRODUCTION_TYPE, introduction(shift, 4, OPENED, 7000)));
            // The 3 s pause gives the sender timer several failing ticks, during which all four
            // documents must stay stored and nothing may be registered.
            Thread.sleep(3000L);
            assertEquals(4, count("OOutErpDocumentEntity"));
            assertEquals(before, registrations());
        } finally {
            // The placeholder must be deleted before the folder is moved back, because the move
            // refuses an existing target.
            Files.delete(shopFolder.toPath());
            move(aside, shopFolder);
        }

        // Once the folder is restored, the test waits for the queued documents to be registered.
        List<String> registered = await(() -> registeredSince(before));
        Thread.sleep(2000L);
        // After another 2 s the new lines must be unchanged, which shows the queued documents were
        // registered only once.
        assertEquals(registered, registeredSince(before));
        List<DocumentVO> docs = exported(registered);
        assertEquals(4, docs.size());
        // get() throws if no PurchaseVO was exported.
        PurchaseVO sale = (PurchaseVO) docs.stream().filter(d -> d instanceof PurchaseVO).findFirst().get();
        assertEquals(Long.valueOf(3), sale.getCashNum());
        assertEquals(Long.valueOf(20000), sale.getPositions().get(0).getSum());
        assertEquals("CashPaymentEntity", sale.getPayments().get(0).getPaymentType());
        // After a successful export, both the outgoing document table and the pending-registration
        // table must be empty.
        assertEquals(0, count("OOutErpDocumentEntity"));
        assertEquals(0, count("ODFilesToRegisterOnERPEntity"));
    }

    @Test
    public void aFileTheCentralServerRefusesIsKeptAndRegisteredOnALaterTick() throws Exception {
        File file = centrum("registrations.txt");
        File aside = centrum("registrations.aside");
        // the central server can't record registrations while a folder takes the place of its file
        move(file, aside);
        // mkdirs creates a folder at the registrations file's own path.
        file.mkdirs();
        String fileName;
        try {
            send(4, sale(shift(1, 4, 1, OPENED), 1));
            // Waits for the pending row that names the stored file. The file must exist under
            // centrum even though it could not be registered.
            fileName = await(() -> em.createQuery("SELECT o.fileName FROM ODFilesToRegisterOnERPEntity o", String.class).getResultList()).get(0);
            assertTrue(fileName, centrum(fileName).isFile());
            Thread.sleep(2000L);
            // After 2 more seconds there must still be exactly one pending row: the file is kept,
            // neither dropped nor duplicated.
            assertEquals(1, count("ODFilesToRegisterOnERPEntity"));
        } finally {
            // Files.delete removes a folder only if it is empty.
            Files.delete(file.toPath());
            move(aside, file);
        }

        // A FALSE probe result keeps the wait polling until no pending row remains.
        await(() -> count("ODFilesToRegisterOnERPEntity") == 0);
        List<String> lines = new ArrayList<>();
        for (String line : registrations()) {
            if (line.endsWith(";" + fileName)) {
                lines.add(line);
            }
        }
        // Lines ending with ";" plus the file name are this file's registrations, and there must
        // be exactly one.
        assertEquals(1, lines.size());
        // Cash 4 is the cash the sale was sent from.
        assertEquals(Long.valueOf(4), exported(lines).get(0).getCashNum());
    }

    @Test
    public void reRequestQueuesTheFilteredReceiptsAndZReportsAndResetsTheFlag() throws Exception {
        List<String> before = registrations();
        ASObject shift = shift(1, 5, 21, OPENED);
        // The filter written below selects cash 5 and shift 21, so of these three documents only
        // that shift's receipt and Z report should be exported again.
        send(5, sale(shift, 1), transfer(DataTypesEnum.REPORT_TYPE, zReport(shift, 2, OPENED, 20000, 0)), sale(shift(1, 5, 22, OPENED), 1));
        // All three documents must be exported before the snapshot is taken, or the first export
        // would be counted as the re-request.
        await(() -> exported(registeredSince(before)).size() == 3);

        List<String> stored = registrations();
        // The filter file is written before the flag is set, so the reload reads this filter.
        Files.write(Deployments.settingsFile("fiscal-info-reload.xml").toPath(),
                "<filter><CashNumber>5</CashNumber><ShiftNumber>21</ShiftNumber></filter>".getBytes(StandardCharsets.UTF_8));
        config.setProperty("fiscal.info.need.reload", "true");
        // The flag returning to "false" means the service has taken the request.
        await(() -> "false".equals(config.getPropertyByName("fiscal.info.need.reload")));
        await(() -> registeredSince(stored));
        // The pause lets any further registrations appear, so the count of two checked below is
        // final.
        Thread.sleep(2000L);

        List<DocumentVO> docs = exported(registeredSince(stored));
        assertEquals(2, docs.size());
        for (DocumentVO doc : docs) {
            assertEquals(Long.valueOf(21), doc.getShiftNum());
            // The receipt was sent as number 1 and the Z report as number 2.
            assertEquals(doc instanceof PurchaseVO ? Long.valueOf(1) : Long.valueOf(2), doc.getNumber());
        }
        // One of the two documents is a receipt and the other a Z report.
        assertTrue(docs.get(0).getClass() != docs.get(1).getClass());
    }
}
