/*
 * A named section of display data made of key, value and currency entries, kept in insertion
 * order. Entries are added through addValueToKey and looked up by key with a linear scan.
 */
package ru.vallera.operday.gui.datastructs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class InfoSection implements Serializable {

    private static final long serialVersionUID = 1L;
    String name;
    String value;

    List<KeyValueCurrency> KeyValueCurrency = new ArrayList<>();

    public List<KeyValueCurrency> getKeyValueCurrency() {
        return KeyValueCurrency;
    }


    /**
     * Returns the first entry whose key equals the given key, or null when none matches. Duplicate
     * keys are allowed, so later entries with the same key are never returned. Entry keys must not
     * be null, because equals is called on them.
     */
    public KeyValueCurrency getKeyValueCurrency(String key) {
        for (KeyValueCurrency val : KeyValueCurrency) {
            if (val.key.equals(key)) {
                return val;
            }
        }
        return null;
    }


    /**
     * Stores the given list itself, so later additions also change the caller's list.
     */
    public void setKeyValueCurrency(List<KeyValueCurrency> KeyValueCurrency) {
        this.KeyValueCurrency = KeyValueCurrency;
    }

    public String getValue() {
        return value;
    }


    public void setValue(String value) {
        this.value = value;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public InfoSection() {

    }

    public InfoSection(String name) {
        this.name = name;
    }

    public InfoSection(String name, List<KeyValueCurrency> list) {
        this.name = name;
        this.KeyValueCurrency = list;
    }

    public void addValueToKey(String key, String value, String currency) {
        KeyValueCurrency.add(new KeyValueCurrency(key, value, currency));
    }

    /**
     * Adds an entry with a null currency.
     */
    public void addValueToKey(String key, String value) {
        KeyValueCurrency.add(new KeyValueCurrency(key, value, null));
    }


}
