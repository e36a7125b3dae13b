/*
 * Holds a list of InfoSection objects and lets callers add entries by section name and key. A
 * section is looked up by an exact name match and created when the name is not found. Later
 * lookups by section and key go through the same list in insertion order.
 */
package ru.vallera.operday.gui.datastructs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class OperDayInfo implements Serializable {

    List<InfoSection> info = new ArrayList<>();

    public List<InfoSection> getInfo() {
        return info;
    }

    public void setInfo(List<InfoSection> info) {
        this.info = info;
    }

    public OperDayInfo() {

    }

    public OperDayInfo(List<InfoSection> list) {
        info = list;
    }


    public void addInfo(InfoSection section) {
        this.info.add(section);
    }


    public void addInfo(String sectionName, String key, String value) {
        this.addInfo(sectionName, key, value, null);
    }

    /**
     * Appends to the first section with this name, or creates that section at the end of the list.
     * Repeated keys are appended and are not replaced, so adding ("Sales", "total", "10") twice
     * leaves two entries.
     */
    public void addInfo(String sectionName, String key, String value, String currency) {
        InfoSection section = getInfoBySection(sectionName);
        if (section != null) {
            section.getKeyValueCurrency().add(new KeyValueCurrency(key, value, currency));
        }
        else {
            section = new InfoSection(sectionName);
            section.getKeyValueCurrency().add(new KeyValueCurrency(key, value, currency));
            info.add(section);

        }
    }


    /**
     * Stops at the first section with an equal name. Every stored section needs a non-null name,
     * because equals is called on it.
     */
    public InfoSection getInfoBySection(String sectionName) {
        for (InfoSection section : info) {
            if (section.getName().equals(sectionName)) {
                return section;
            }
        }
        return null;
    }


    /**
     * Only the first section with a matching name is searched. If that section lacks the key the
     * result is null, even when a later section with the same name has it.
     */
    public KeyValueCurrency getInfoBySectionAndKey(String sectionName, String key) {
        for (InfoSection section : info) {
            if (section.getName().equals(sectionName)) {
                return section.getKeyValueCurrency(key);
            }
        }
        return null;
    }

}
