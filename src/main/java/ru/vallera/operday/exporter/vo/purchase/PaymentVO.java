/*
 * Flat copy of an ODPaymentEntity for a receipt's payments list. PurchaseVO builds one per payment
 * in the order getPayments returns them, and the no-argument constructor with the setters allows
 * filling one field by field.
 */
package ru.vallera.operday.exporter.vo.purchase;

import java.io.Serializable;

import ru.vallera.operday.check.ODPaymentEntity;

/**
 * A payment of a receipt in the export: its type, class (0 cash, 1 cashless), currency and sums.
 */
public class PaymentVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long number;

    private String paymentType;

    /**
     * Integer wrapper, so an unset class stays null instead of reading as 0, which the class
     * comment gives as cash.
     */
    private Integer paymentClass;

    private String currency;

    private Long sumPay;

    private Long sumPayBaseCurrency;

    public PaymentVO() {
    }

    /**
     * Copies all six fields directly, with no conversion or checks; a null getter result stays
     * null.
     */
    public PaymentVO(ODPaymentEntity payment) {
        number = payment.getNumber();
        paymentType = payment.getPaymentType();
        paymentClass = payment.getPaymentClass();
        currency = payment.getCurrency();
        sumPay = payment.getSumPay();
        sumPayBaseCurrency = payment.getSumPayBaseCurrency();
    }

    public Long getNumber() {
        return number;
    }

    public void setNumber(Long number) {
        this.number = number;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public Integer getPaymentClass() {
        return paymentClass;
    }

    public void setPaymentClass(Integer paymentClass) {
        this.paymentClass = paymentClass;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public Long getSumPay() {
        return sumPay;
    }

    public void setSumPay(Long sumPay) {
        this.sumPay = sumPay;
    }

    public Long getSumPayBaseCurrency() {
        return sumPayBaseCurrency;
    }

    public void setSumPayBaseCurrency(Long sumPayBaseCurrency) {
        this.sumPayBaseCurrency = sumPayBaseCurrency;
    }
}
