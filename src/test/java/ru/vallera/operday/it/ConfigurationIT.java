/*
 * Integration test that runs inside the server through Arquillian and checks two settings beans.
 * ConfigurationLocal is checked against operday.xml, and OperDayConfigurationManagerLocal against
 * operday.properties. After writing, each write test reads the file itself from the server's
 * config dir, so a value kept only in memory would fail. The deployment step removes the reload
 * interval key before the module starts, and the class teardown writes it back as 1000.
 */
package ru.vallera.operday.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.ejb.EJB;

import org.jboss.arquillian.container.test.api.Deployment;
import org.jboss.arquillian.junit.Arquillian;
import org.jboss.shrinkwrap.api.spec.WebArchive;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import ru.vallera.operday.configuration.ConfigurationLocal;
import ru.vallera.operday.configuration.OperDayConfigurationManagerLocal;

@RunWith(Arquillian.class)
public class ConfigurationIT {

    /**
     * This key is dropped from operday.properties before deployment and restored after the class.
     * The timer test depends on it being absent.
     */
    private static final String REASK_INTERVAL = "fiscal.info.reload.interval.duration";

    /** The module starts with no interval of the ERP re-request in its settings. */
    @Deployment
    public static WebArchive deployment() throws IOException {
        // Arquillian calls the @Deployment method before deploying, so the file already lacks the
        // key when the module starts. With a null value, setSetting drops every line that starts
        // with the key and appends nothing.
        Deployments.setSetting(REASK_INTERVAL, null);
        return Deployments.operday(ConfigurationIT.class);
    }

    @AfterClass
    public static void reaskIntervalBack() throws IOException {
        // Appends the key with 1000 after all tests. setSetting first drops every line starting
        // with the key, so the file ends with exactly one such line.
        Deployments.setSetting(REASK_INTERVAL, "1000");
    }

    @EJB
    private ConfigurationLocal configuration;

    @EJB
    private OperDayConfigurationManagerLocal properties;

    @Test
    public void xmlSettingIsReadAndWrittenInOperdayXml() throws Exception {
        // The xml bean returns the file's value for a known key and null for an unknown one.
        assertEquals("30", configuration.getPropertyByName("OD_CURRENT_DAY_TIME_FROM_MIDNIGHT_IN_MINUTES"));
        assertNull(configuration.getPropertyByName("no_such_setting"));

        configuration.setProperty("OD_NEXT_DAY_TIME_FROM_MIDNIGHT_IN_MINUTES", "-45");
        configuration.setProperty("order_validator_interval_test", "5");

        // Reads operday.xml from disk as UTF-8, so the asserts below prove both writes reached the
        // file as elements and not just the bean.
        String xml = new String(Files.readAllBytes(Deployments.settingsFile("operday.xml").toPath()), StandardCharsets.UTF_8);
        assertTrue(xml, xml.contains("<OD_NEXT_DAY_TIME_FROM_MIDNIGHT_IN_MINUTES>-45</OD_NEXT_DAY_TIME_FROM_MIDNIGHT_IN_MINUTES>"));
        assertTrue(xml, xml.contains("<order_validator_interval_test>5</order_validator_interval_test>"));
        assertEquals("-45", configuration.getPropertyByName("OD_NEXT_DAY_TIME_FROM_MIDNIGHT_IN_MINUTES"));
        configuration.setProperty("OD_NEXT_DAY_TIME_FROM_MIDNIGHT_IN_MINUTES", "-30");
    }

    @Test
    public void withoutItsIntervalTheReRequestRunsNoTimer() throws Exception {
        // With no interval configured, nothing is expected to reset the flag, so it must still
        // read true after two seconds. The finally block writes false even when the assert fails.
        properties.setProperty("fiscal.info.need.reload", "true");
        try {
            Thread.sleep(2000L);
            assertEquals("true", properties.getPropertyByName("fiscal.info.need.reload"));
        } finally {
            properties.setProperty("fiscal.info.need.reload", "false");
        }
    }

    @Test
    public void propertiesAreReadAndWrittenInOperdayProperties() throws Exception {
        assertEquals("72", properties.getPropertyByName("documents.files.live.hours.count"));
        assertNull(properties.getPropertyByName("no.such.setting"));

        properties.setProperty("cash.set.changed", "true");
        Map<String, String> values = new HashMap<>();
        values.put("pageSize", "70");
        values.put("storage.period.of.operating.day.report.data", "100");
        properties.setProperties(values);

        // Loads the saved file with java.util.Properties, so the single write and the bulk write
        // are both checked on disk. The unchanged 72 shows that writing some keys keeps the
        // others.
        Properties file = new Properties();
        try (FileInputStream in = new FileInputStream(Deployments.settingsFile("operday.properties"))) {
            file.load(in);
        }
        assertEquals("true", file.getProperty("cash.set.changed"));
        assertEquals("70", file.getProperty("pageSize"));
        assertEquals("100", file.getProperty("storage.period.of.operating.day.report.data"));
        assertEquals("72", file.getProperty("documents.files.live.hours.count"));
        assertEquals("70", properties.getPropertyByName("pageSize"));

        // Reuses the map so all three changed keys, including cash.set.changed, are overwritten in
        // one bulk call.
        values.put("pageSize", "50");
        values.put("storage.period.of.operating.day.report.data", "365");
        values.put("cash.set.changed", "false");
        properties.setProperties(values);
    }
}
