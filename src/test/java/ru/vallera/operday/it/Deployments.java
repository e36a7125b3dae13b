package ru.vallera.operday.it;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.jboss.as.controller.client.ModelControllerClient;
import org.jboss.dmr.ModelNode;
import org.jboss.shrinkwrap.api.asset.StringAsset;

import org.jboss.shrinkwrap.api.ShrinkWrap;
import org.jboss.shrinkwrap.api.importer.ZipImporter;
import org.jboss.shrinkwrap.api.spec.WebArchive;

/**
 * The test deployment: the war the build produced, with the test classes added.
 */
public final class Deployments {

    /** The module's HTTP transport servlet, as a cash register reaches it. */
    public static final String TRANSPORT_URL = "http://127.0.0.1:8080/operday/transport";

    private Deployments() {
    }

    public static WebArchive operday(Class<?>... testClasses) {
        // The war path comes from the "operday.war" system property; when it is not set, new
        // File(null) throws NullPointerException.
        WebArchive war = ShrinkWrap.create(ZipImporter.class, "operday.war")
                .importFrom(new File(System.getProperty("operday.war"))).as(WebArchive.class);
        // Test classes call Deployments from inside the server, so it must be in the archive as
        // well.
        war.addClass(Deployments.class);
        // the tests fire timers through the management API
        war.setManifest(new StringAsset("Manifest-Version: 1.0\nDependencies: org.jboss.as.controller-client, org.jboss.dmr\n"));
        // Each test class passes itself and any helpers it calls, as DocumentsPipelineIT does with
        // CashDocuments.
        war.addClasses(testClasses);
        return war;
    }

    /** A settings file of the module in the server's config dir, seen from the server or the test client. */
    public static File settingsFile(String name) {
        // Inside the server jboss.server.config.dir is set; the test client falls back to
        // jboss.home. Both must name the same directory.
        return new File(System.getProperty("jboss.server.config.dir", System.getProperty("jboss.home") + "/standalone/configuration"),
                "modules/operday/" + name);
    }

    /** Sets a key of operday.properties, or removes it when the value is null, e.g. before a deployment reads it. */
    public static void setSetting(String key, String value) throws IOException {
        File file = settingsFile("operday.properties");
        List<String> lines = new ArrayList<>();
        // ISO-8859-1 is the encoding Properties.load uses for streams; it maps every byte, so
        // reading never fails on malformed input.
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1)) {
            // Drops every line beginning with the key, so the key appears at most once, at the end
            // of the file.
            if (!line.startsWith(key)) {
                lines.add(line);
            }
        }
        if (value != null) {
            lines.add(key + "=" + value);
        }
        // Rewrites the whole file; comments and other keys are kept in their order.
        Files.write(file.toPath(), lines, StandardCharsets.ISO_8859_1);
    }

    /**
     * Fires the timers of a deployed bean now, through the server's management API, as their
     * schedule would.
     *
     * @param beanKind e.g. "singleton-bean"
     */
    public static void triggerTimers(String beanKind, String beanName) throws IOException {
        // Management address of the bean's timer service in the ejb3 subsystem of operday.war.
        ModelNode address = new ModelNode().add("deployment", "operday.war").add("subsystem", "ejb3").add(beanKind, beanName)
                .add("service", "timer-service");
        ModelNode read = new ModelNode();
        read.get("operation").set("read-children-names");
        read.get("address").set(address);
        read.get("child-type").set("timer");
        // Port 9990 is the server's management port on localhost.
        try (ModelControllerClient client = ModelControllerClient.Factory.create("127.0.0.1", 9990)) {
            // Each timer is triggered by its own operation, addressed by the id read above.
            for (ModelNode id : client.execute(read).get("result").asList()) {
                ModelNode trigger = new ModelNode();
                trigger.get("operation").set("trigger");
                trigger.get("address").set(address.clone().add("timer", id.asString()));
                client.execute(trigger);
            }
        }
    }
}
