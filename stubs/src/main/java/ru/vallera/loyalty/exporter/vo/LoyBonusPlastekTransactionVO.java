/*
 * Stand-in of the loyalty module: a Plastek bonus transaction of a receipt.
 */
package ru.vallera.loyalty.exporter.vo;

import java.io.Serializable;

public class LoyBonusPlastekTransactionVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String transactionId;
    private String cardNumber;
    /** In kopecks. */
    private Long bnsChange;

    public LoyBonusPlastekTransactionVO(String transactionId, String cardNumber, Long bnsChange) {
        this.transactionId = transactionId;
        this.cardNumber = cardNumber;
        this.bnsChange = bnsChange;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public Long getBnsChange() {
        return bnsChange;
    }
}
