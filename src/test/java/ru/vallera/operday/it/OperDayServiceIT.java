/*
 * Tests call the operating day service bean directly and check its effects in the database, on the
 * report regeneration queue, in the server log and in the settings files. Before each test,
 * shifts, sale dates and days are deleted in one transaction, and the queue is drained so no
 * request from an earlier test is taken. Days are built relative to today through
 * OperdayUtil.getStartDate, so expected and actual dates are computed the same way.
 */
package ru.vallera.operday.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.Session;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

import org.jboss.arquillian.container.test.api.Deployment;
import org.jboss.arquillian.junit.Arquillian;
import org.jboss.shrinkwrap.api.spec.WebArchive;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import ru.vallera.operday.check.ODShiftEntity;
import ru.vallera.operday.configuration.OperDayConfigurationManagerLocal;
import ru.vallera.operday.entity.ODSaleDates;
import ru.vallera.operday.entity.OperDayEntity;
import ru.vallera.operday.gui.datastructs.operday.OperDayPropertiesVO;
import ru.vallera.operday.process.OperDayServiceLocal;
import ru.vallera.operday.util.OperdayUtil;

/**
 * The operating day service as the other beans call it: closing and reopening days, the report
 * regeneration requests on the reports queue, lost reports, the look-ups and the settings.
 */
@RunWith(Arquillian.class)
public class OperDayServiceIT {

    @Deployment
    public static WebArchive deployment() {
        return Deployments.operday(OperDayServiceIT.class);
    }

    @EJB
    private OperDayServiceLocal service;

    @EJB
    private OperDayConfigurationManagerLocal properties;

    @PersistenceContext(unitName = "SETv6-Operday")
    private EntityManager em;

    @Resource
    private UserTransaction tx;

    @Resource(mappedName = "java:/ConnectionFactory")
    private ConnectionFactory cf;

    @Resource(mappedName = "java:/queue/OD_REPORTS_REGENERATION_REQUEST")
    private Queue requests;

    @Before
    public void noDaysAndNoRequests() throws Exception {
        tx.begin();
        // Shifts are deleted before the days they refer to.
        em.createQuery("DELETE FROM ODShiftEntity").executeUpdate();
        em.createQuery("DELETE FROM ODSaleDates").executeUpdate();
        em.createQuery("DELETE FROM OperDayEntity").executeUpdate();
        tx.commit();
        // request returns null once nothing arrives within 100 ms, which ends the drain.
        while (request(100) != null) {
            // drained
        }
    }

    private static Date day(int daysAgo) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -daysAgo);
        // Returns the start of the day that lies daysAgo days before today, as OperdayUtil
        // computes it.
        return OperdayUtil.getStartDate(cal.getTime());
    }

    private OperDayEntity operDay(int daysAgo, boolean open) {
        OperDayEntity od = new OperDayEntity();
        od.setDate(day(daysAgo));
        od.setOpen(open);
        em.persist(od);
        return od;
    }

    private ODShiftEntity shift(OperDayEntity od, long number, int state, boolean opened) {
        ODShiftEntity shift = new ODShiftEntity();
        // All shifts belong to shop 7, cash 3.
        shift.setShopIndex(7L);
        shift.setCashNum(3L);
        shift.setNumShift(number);
        shift.setState(state);
        // The shift is created one hour after its day starts, and opened at that moment only when
        // opened is true.
        shift.setShiftCreate(new Date(od.getDate().getTime() + 3600000L));
        shift.setShiftOpen(opened ? shift.getShiftCreate() : null);
        shift.setOperDay(od);
        em.persist(shift);
        return shift;
    }

    /** The days of the next regeneration request on the queue, null if none comes in time. */
    @SuppressWarnings("unchecked")
    private List<Date> request(long timeout) throws Exception {
        // Closing the connection also closes the session and consumer created on it.
        try (Connection connection = cf.createConnection()) {
            connection.start();
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            // Waits up to timeout ms. With AUTO_ACKNOWLEDGE, the message received is consumed and
            // not seen again.
            ObjectMessage message = (ObjectMessage) session.createConsumer(requests).receive(timeout);
            if (message == null) {
                return null;
            }
            // Regeneration requests must be sent with persistent delivery.
            assertEquals(DeliveryMode.PERSISTENT, message.getJMSDeliveryMode());
            return (List<Date>) message.getObject();
        }
    }

    @Test
    public void dayWhoseShiftsMayCloseClosesAndItsReportsAreRequested() throws Exception {
        tx.begin();
        OperDayEntity od = operDay(3, true);
        shift(od, 1, 2, true);
        // The second shift never opens; after the close it must belong to today's day.
        Long neverOpened = shift(od, 2, 0, false).getId();
        tx.commit();
        // The property is enabled only for this close and reset even if closeOD throws.
        properties.setProperty("need.send.salesReport.toERPI", "TRUE");
        try {
            // The close time is two hours into the day three days ago.
            service.closeOD(new Date(day(3).getTime() + 7200000L));
        } finally {
            properties.setProperty("need.send.salesReport.toERPI", "FALSE");
        }

        assertTrue(service.isClosedOD(day(3)));
        assertEquals(Collections.singletonList(day(3)), request(5000));
        assertNotNull(em.find(ODSaleDates.class, day(3)));
        assertEquals(day(0), em.find(ODShiftEntity.class, neverOpened).getOperDay().getDate());
    }

    @Test
    public void dayWithAnOpenShiftStaysOpenAndNothingIsSent() throws Exception {
        tx.begin();
        OperDayEntity od = operDay(4, true);
        shift(od, 1, 1, true);
        shift(od, 2, 0, true);
        tx.commit();

        // closeOD is still called on a day that cannot close, and it must leave the day open and
        // send no request within 1 s.
        assertFalse(service.isPossibleToCloseOperDay(day(4)));
        service.closeOD(day(4));

        assertFalse(service.isClosedOD(day(4)));
        assertNull(request(1000));
    }

    @Test
    public void closedDayReopensAndItsReportsAreRequested() throws Exception {
        tx.begin();
        operDay(6, false);
        tx.commit();

        // Reopening a closed day must succeed and queue a request for that day alone.
        assertTrue(service.reopenOD(day(6)));

        assertFalse(service.isClosedOD(day(6)));
        assertEquals(Collections.singletonList(day(6)), request(5000));
    }

    @Test
    public void regenerationRequestsTheOpenDaysOfTheWindowOnly() throws Exception {
        tx.begin();
        operDay(1, true);
        operDay(2, false);
        operDay(5, true);
        tx.commit();

        // Day 2 is closed and day 5, though open, is not returned, so only day 1 falls within the
        // service's window.
        assertEquals(Collections.singletonList(day(1)), service.regenerateReportsForOpenODs());
        assertEquals(Collections.singletonList(day(1)), request(5000));
    }

    @Test
    public void lostReportsAreAskedOncePerClosedDayOfTheStoragePeriod() throws Exception {
        tx.begin();
        // Day 3 is open and day 400 closed but not expected, so only the closed days 10 and 20
        // count as lost.
        operDay(3, true);
        operDay(10, false);
        operDay(20, false);
        operDay(400, false);
        tx.commit();
        File log = new File(System.getProperty("jboss.server.log.dir"), "server.log");
        // The log length is recorded before the call, so only lines written by this call are
        // scanned.
        long logged = log.length();

        assertEquals(new HashSet<>(Arrays.asList(day(10), day(20))), new HashSet<>(service.generateLostReports()));

        List<String> asked = new ArrayList<>();
        try (RandomAccessFile in = new RandomAccessFile(log, "r")) {
            in.seek(logged);
            // The cast to int assumes the new part of the log is under 2 GB.
            byte[] tail = new byte[(int) (in.length() - logged)];
            in.readFully(tail);
            // Collects the token that follows each "generateLostReports" in the new log text.
            Matcher m = Pattern.compile("generateLostReports (\\S+)").matcher(new String(tail, StandardCharsets.UTF_8));
            while (m.find()) {
                asked.add(m.group(1));
            }
        }
        Collections.sort(asked);
        // %tF formats dates as year-month-day, so sorting puts day 20 before day 10, and each day
        // must be asked exactly once.
        assertEquals(Arrays.asList(String.format("%tF", day(20)), String.format("%tF", day(10))), asked);
    }

    @Test
    public void lookUpsFindTheDayOfAShiftOpenedLateTheDayBefore() throws Exception {
        ODShiftEntity shift = new ODShiftEntity();
        // The shift is not persisted: it was created and opened ten minutes before today began.
        shift.setShiftCreate(new Date(day(0).getTime() - 600000L));
        shift.setShiftOpen(shift.getShiftCreate());

        // A shift opened this late on the previous day must be counted in today's day.
        assertEquals(day(0), service.getOperDayByShift(shift));
        OperDayEntity today = service.getODShiftShouldBeOpenedWithin(shift);
        assertNotNull(today);
        assertEquals(day(0), today.getDate());
        // The date look-up, the current day and the open days must all return that same entity.
        assertEquals(today, service.getODByDate(new Date()));
        assertEquals(today, service.getCurrentOD());
        assertEquals(Collections.singletonList(today), service.getOpenedODs());
        assertFalse(service.isClosedOD(day(0)));
    }

    @Test
    public void settingsWrittenComeBackFromTheFiles() throws Exception {
        // The current settings are read first and written back in finally, so the test leaves the
        // files as it found them.
        OperDayPropertiesVO before = service.getOperDayProperties(null);
        OperDayPropertiesVO written = new OperDayPropertiesVO();
        written.setNextDayTimeFromMidnightInMinutes(-45);
        written.setCheckAmountDisplayedInSearchCheckMode(75);
        written.setPeriodOnLineConversion(90);
        written.setStoragePeriodOfOperatingDayReportData(200);
        try {
            service.setOperDayProperties(null, written);

            Properties file = new Properties();
            try (FileInputStream in = new FileInputStream(Deployments.settingsFile("operday.properties"))) {
                file.load(in);
            }
            // The values must reach operday.properties under these keys.
            assertEquals("75", file.getProperty("pageSize"));
            assertEquals("90", file.getProperty("reports.regeneration.interval.in.minutes"));
            assertEquals("200", file.getProperty("storage.period.of.operating.day.report.data"));
            OperDayPropertiesVO read = service.getOperDayProperties(null);
            assertEquals(-45, read.getNextDayTimeFromMidnightInMinutes());
            assertEquals(75, read.getCheckAmountDisplayedInSearchCheckMode());
            assertEquals(90, read.getPeriodOnLineConversion());
            assertEquals(200, read.getStoragePeriodOfOperatingDayReportData());

            // -20 is accepted and returned, while 1440 gives null and leaves the value at -20, as
            // the file and getter checks show.
            assertEquals(Integer.valueOf(-20), service.setMinutesToMidnightToWrapOpenedShiftsToNextOD(null, -20));
            assertNull(service.setMinutesToMidnightToWrapOpenedShiftsToNextOD(null, 1440));
            String xml = new String(Files.readAllBytes(Deployments.settingsFile("operday.xml").toPath()), StandardCharsets.UTF_8);
            assertTrue(xml, xml.contains("<OD_NEXT_DAY_TIME_FROM_MIDNIGHT_IN_MINUTES>-20</OD_NEXT_DAY_TIME_FROM_MIDNIGHT_IN_MINUTES>"));
            assertEquals(-20, service.getMinutesToMidnightToWrapOpenedShiftsToNextOD());
            // The other wrap, auto-close and pre-validation times must keep these values after the
            // writes above.
            assertEquals(30, service.getMinutesFromMidnightToWrapClosedShiftsToPreviousOD());
            assertEquals(30, service.getMinutesFromMidnightToPerformODAutoClose());
            assertEquals(-30, service.getMinutesFromMidnightToPerformPreValidation());
        } finally {
            service.setOperDayProperties(null, before);
        }
    }
}
