package ru.vallera.cards.transport;

import java.io.Serializable;

import ru.vallera.cards.common.PurchaseUid;

/**
 * A gift card operation of a purchase for the cards module: the card, the purchase and the method
 * the cards module is to apply.
 */
public class PresentCardOfflineUsage implements Serializable {

    /**
     * Kept fixed so serialized copies stay readable after compatible edits of this class; changing
     * it makes older streams fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private String cardNumber;

    private PurchaseUid purchaseUid;

    private String methodToUse;

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public void setPurchaseUid(PurchaseUid purchaseUid) {
        this.purchaseUid = purchaseUid;
    }

    public void setMethodToUse(String methodToUse) {
        this.methodToUse = methodToUse;
    }
}
