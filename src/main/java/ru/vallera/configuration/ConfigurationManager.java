/*
 * Keeps a module's settings in one properties file whose name the subclass supplies through
 * getFilePath. Each read loads the file afresh, and each write loads the file, changes it and
 * rewrites the whole of it. No settings are cached between calls, so a change made to the file by
 * hand shows up on the next read.
 */
package ru.vallera.configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.setretailx.register.GlobalServerVariables;

/**
 * Base of the module settings beans: a plain properties file at
 * &lt;server config dir&gt;/modules/&lt;getFilePath()&gt;, read on every call and written on every change.
 */
public abstract class ConfigurationManager implements ConfigurationManagerLocal {

    private static final Logger log = LoggerFactory.getLogger(ConfigurationManager.class);

    public ConfigurationManager() {
    }

    public abstract String getModuleConfigPath();

    public abstract String getFilePath();

    private File getFile() {
        return new File(GlobalServerVariables.JBOSS_CONF_HOME + File.separator + "modules" + File.separator + getFilePath());
    }

    private Properties load() {
        Properties properties = new Properties();
        File file = getFile();
        // A missing file yields empty settings, so every lookup returns null.
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                // On a read error the method returns whatever was loaded up to that point and only
                // logs the error.
                log.error("Can't read settings file " + file, e);
            }
        }
        return properties;
    }

    private void store(Properties properties) {
        File file = getFile();
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        } catch (IOException e) {
            log.error("Can't write settings file " + file, e);
        }
    }

    @Override
    public String getPropertyByName(String name) {
        return load().getProperty(name);
    }

    @Override
    public void setProperty(String name, String value) {
        Properties properties = load();
        // Properties rejects a null value with a NullPointerException, which is thrown before the
        // file is written.
        properties.setProperty(name, value);
        store(properties);
    }

    @Override
    public void setProperties(Map<String, String> values) {
        Properties properties = load();
        properties.putAll(values);
        store(properties);
    }
}
