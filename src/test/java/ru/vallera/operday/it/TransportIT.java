/*
 * Calls beans of the deployment from outside the server: each test builds an HttpClient for the
 * deployment's transport URL and gets a ConfigurationLocal by JNDI name, whose calls go over HTTP.
 * A bound bean must return the configured "30". For an unbound name, the test expects the
 * NamingException to arrive as the cause of an UndeclaredThrowableException, since
 * getPropertyByName does not declare it.
 */
package ru.vallera.operday.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.UndeclaredThrowableException;
import java.net.URL;

import javax.naming.NamingException;

import org.jboss.arquillian.container.test.api.Deployment;
import org.jboss.arquillian.container.test.api.RunAsClient;
import org.jboss.arquillian.junit.Arquillian;
import org.jboss.arquillian.test.api.ArquillianResource;
import org.jboss.shrinkwrap.api.spec.WebArchive;
import org.junit.Test;
import org.junit.runner.RunWith;

import ru.vallera.httpclient.HttpClient;
import ru.vallera.operday.configuration.ConfigurationLocal;

@RunWith(Arquillian.class)
@RunAsClient
public class TransportIT {

    private static final String CONFIGURATION_JNDI_NAME =
            "java:global/operday/SET/OperDayConfiguration!ru.vallera.operday.configuration.ConfigurationLocal";

    @Deployment
    public static WebArchive deployment() {
        return Deployments.operday(TransportIT.class);
    }

    @ArquillianResource
    private URL base;

    /**
     * base ends with the context path and its slash, so the URL becomes the deployment's transport
     * endpoint.
     */
    private ConfigurationLocal configuration(String jndiName) {
        HttpClient client = new HttpClient();
        client.setUrl(base + "transport");
        return client.find(ConfigurationLocal.class, jndiName);
    }

    @Test
    public void callOfABoundBeanReturnsItsResult() {
        assertEquals("30", configuration(CONFIGURATION_JNDI_NAME)
                .getPropertyByName("OD_CURRENT_DAY_TIME_FROM_MIDNIGHT_IN_MINUTES"));
    }

    @Test
    public void callOfAnUnboundNameThrowsTheNamingException() {
        try {
            // Only the call reaches the server, so this line, not configuration(), is where the
            // failure is expected.
            configuration("java:global/operday/SET/NoSuchBean").getPropertyByName("any");
            fail("no exception");
        } catch (UndeclaredThrowableException e) {
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof NamingException);
        }
    }
}
