package ru.vallera.operday.exporter.vo.purchase;

import java.io.Serializable;

/**
 * A property of a payment transaction plug-in in the export, as a key and a value.
 */
public class PluginPropertyVO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Only the implicit no-argument constructor exists; both fields stay null until set.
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
