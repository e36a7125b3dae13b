package ru.vallera.pos.catalog;

import java.io.Serializable;

/**
 * A property of a plug-in entity (a payment or position type), as a key and a value.
 */
public class PluginProperty implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Neither key nor value is checked or trimmed here, and either may be null.
     */
    private String key;

    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
