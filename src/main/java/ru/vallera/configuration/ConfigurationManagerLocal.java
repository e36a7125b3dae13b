package ru.vallera.configuration;

import java.util.Map;

/**
 * Reads and writes the settings of a module kept in a properties file.
 */
public interface ConfigurationManagerLocal {

    /**
     * @return the value of the setting, or null when the file has no such key
     */
    public String getPropertyByName(String name);

    /**
     * Sets one value and writes the file at once.
     */
    public void setProperty(String name, String value);

    /**
     * Sets several values and writes the file once.
     */
    public void setProperties(Map<String, String> properties);
}
