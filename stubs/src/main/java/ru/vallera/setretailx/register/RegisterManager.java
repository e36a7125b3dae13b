/*
 * Stand-in of the registry module (server register): answers from
 * <config dir>/modules/stubs/register.properties, read on every call.
 */
package ru.vallera.setretailx.register;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton(name = "SET/RegisterManager")
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class RegisterManager implements RegisterManagerLocal {

    private static final Logger log = LoggerFactory.getLogger(RegisterManager.class);

    private static final String DATA_FILE = "register.properties";

    private String getValue(String key) {
        try {
            return StubData.get(StubData.load(DATA_FILE), key);
        } catch (IOException e) {
            log.error("Can't read the registry data file " + DATA_FILE, e);
            return null;
        }
    }

    private URL getUrl(String key) {
        String value = getValue(key);
        if (value == null) {
            return null;
        }
        try {
            return new URL(value);
        } catch (MalformedURLException e) {
            log.error("Wrong URL in the registry: {}={}", key, value);
            return null;
        }
    }

    @Override
    public String getServerLocale() {
        return getValue("server.locale");
    }

    @Override
    public URL getCentrumUrl() {
        return getUrl("centrum.url");
    }

    @Override
    public URL getErpiModuleUrl() {
        return getUrl("erpi.module.url");
    }

    @Override
    public String getModuleURLBySubscriberAndProtocol(String module, String subscriber, String protocol, String version) {
        return getValue("module." + module + "." + subscriber + "." + protocol + "." + version);
    }

    @Override
    public String getServerPhysicalAdress() {
        return getValue("server.physical.address");
    }
}
