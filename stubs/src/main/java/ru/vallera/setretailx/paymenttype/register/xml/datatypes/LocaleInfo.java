/*
 * Stand-in of the payment types module: a name in one language.
 */
package ru.vallera.setretailx.paymenttype.register.xml.datatypes;

import java.io.Serializable;

public class LocaleInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String language;
    private String info;

    public LocaleInfo(String language, String info) {
        this.language = language;
        this.info = info;
    }

    public String getLanguage() {
        return language;
    }

    public String getInfo() {
        return info;
    }
}
