/*
 * Stand-in of the loyalty module: a Sberbank bonus transaction of a receipt.
 */
package ru.vallera.loyalty.exporter.vo;

import java.io.Serializable;

public class LoyBonusSberbankTransactionVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String transactionId;
    private String terminal;
    /** Last four digits of the bank card. */
    private String pan4;
    /** In kopecks. */
    private Long bnsChange;

    public LoyBonusSberbankTransactionVO(String transactionId, String terminal, String pan4, Long bnsChange) {
        this.transactionId = transactionId;
        this.terminal = terminal;
        this.pan4 = pan4;
        this.bnsChange = bnsChange;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getTerminal() {
        return terminal;
    }

    public String getPan4() {
        return pan4;
    }

    public Long getBnsChange() {
        return bnsChange;
    }
}
