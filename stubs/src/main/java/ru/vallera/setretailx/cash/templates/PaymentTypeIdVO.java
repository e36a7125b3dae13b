/*
 * Stand-in of the cash module: a payment type of a cash template.
 */
package ru.vallera.setretailx.cash.templates;

import java.io.Serializable;

public class PaymentTypeIdVO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Class name of the payment type at the cash, e.g. ru.vallera.pos.payments.CashPaymentEntity. */
    private String paymentTypeId;

    public PaymentTypeIdVO(String paymentTypeId) {
        this.paymentTypeId = paymentTypeId;
    }

    public String getPaymentTypeId() {
        return paymentTypeId;
    }
}
