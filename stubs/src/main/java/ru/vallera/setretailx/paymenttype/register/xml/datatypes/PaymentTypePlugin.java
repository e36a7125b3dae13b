/*
 * Stand-in of the payment types module: a payment type plugin and its names.
 */
package ru.vallera.setretailx.paymenttype.register.xml.datatypes;

import java.io.Serializable;
import java.util.List;

public class PaymentTypePlugin implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Class name of the payment at the cash, e.g. ru.vallera.pos.payments.CashPaymentEntity. */
    private String className;
    /** Names by language; the first is the default. */
    private List<LocaleInfo> localeNames;

    public PaymentTypePlugin(String className, List<LocaleInfo> localeNames) {
        this.className = className;
        this.localeNames = localeNames;
    }

    public String getClassName() {
        return className;
    }

    public List<LocaleInfo> getLocaleNames() {
        return localeNames;
    }
}
