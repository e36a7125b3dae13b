package ru.vallera.operday.it;

import java.io.File;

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
        WebArchive war = ShrinkWrap.create(ZipImporter.class, "operday.war")
                .importFrom(new File(System.getProperty("operday.war"))).as(WebArchive.class);
        war.addClass(Deployments.class);
        war.addClasses(testClasses);
        return war;
    }

    /** A settings file of the module in the server's config dir. */
    public static File settingsFile(String name) {
        return new File(System.getProperty("jboss.server.config.dir"), "modules/operday/" + name);
    }
}
