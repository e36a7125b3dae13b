/*
 * Stand-in of the cash module: the template of a cash register (the payment types it takes).
 */
package ru.vallera.setretailx.cash.templates;

import java.io.Serializable;
import java.util.List;

public class CashTemplateVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<PaymentTypeIdVO> paymentTypeIds;

    public CashTemplateVO(List<PaymentTypeIdVO> paymentTypeIds) {
        this.paymentTypeIds = paymentTypeIds;
    }

    public List<PaymentTypeIdVO> getPaymentTypeIds() {
        return paymentTypeIds;
    }
}
