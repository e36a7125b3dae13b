/*
 * Holds the five values that name a purchase for the cards module and travels inside the card
 * usage objects; the fields are filled one at a time through setters and read back only as text by
 * toString.
 */
package ru.vallera.cards.common;

import java.io.Serializable;
import java.util.Date;

/**
 * Identifies a purchase to the cards module: shop, cash, shift, receipt number and creation date.
 */
public class PurchaseUid implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long shopNum;

    private Long cashNum;

    private Long shiftNum;

    private Long checkNum;

    private Date createDate;

    public void setShopNum(Long shopNum) {
        this.shopNum = shopNum;
    }

    public void setCashNum(Long cashNum) {
        this.cashNum = cashNum;
    }

    public void setShiftNum(Long shiftNum) {
        this.shiftNum = shiftNum;
    }

    public void setCheckNum(Long checkNum) {
        this.checkNum = checkNum;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    @Override
    public String toString() {
        // A field that was never set prints as null, e.g. "shop: 5, cash: null, ..."; the date is
        // printed with Date.toString.
        return String.format("shop: %s, cash: %s, shift: %s, check: %s, created: %s", shopNum, cashNum, shiftNum, checkNum, createDate);
    }
}
