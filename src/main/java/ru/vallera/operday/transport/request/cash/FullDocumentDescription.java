/*
 * Mutable bean naming one receipt. Every field is a nullable boxed value filled through setters
 * after the no-argument constructor, and toString prints the five parts for logs.
 */
package ru.vallera.operday.transport.request.cash;

import java.io.Serializable;
import java.util.Date;

/**
 * A receipt by its shop, cash, shift, number and date.
 */
public class FullDocumentDescription implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long shopIndex;

    private Long cashNum;

    private Long shiftNum;

    private Long docNum;

    /**
     * The receipt's date as a full java.util.Date; nothing here truncates it to the day.
     */
    private Date date;

    public FullDocumentDescription() {
    }

    public Long getShopIndex() {
        return shopIndex;
    }

    public void setShopIndex(Long shopIndex) {
        this.shopIndex = shopIndex;
    }

    public Long getCashNum() {
        return cashNum;
    }

    public void setCashNum(Long cashNum) {
        this.cashNum = cashNum;
    }

    public Long getShiftNum() {
        return shiftNum;
    }

    public void setShiftNum(Long shiftNum) {
        this.shiftNum = shiftNum;
    }

    public Long getDocNum() {
        return docNum;
    }

    public void setDocNum(Long docNum) {
        this.docNum = docNum;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    @Override
    public String toString() {
        // Unset parts print as null, e.g. shop: 7, cash: 3, shift: null, number: 12, date: null.
        return String.format("shop: %s, cash: %s, shift: %s, number: %s, date: %s", shopIndex, cashNum, shiftNum, docNum, date);
    }
}
