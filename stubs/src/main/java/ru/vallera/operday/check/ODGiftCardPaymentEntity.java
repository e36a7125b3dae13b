// Stand-in of the gift card payment plug-in entity (a plug-in module of the server).
package ru.vallera.operday.check;

import flex.messaging.io.amf.ASObject;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import ru.vallera.cards.transport.PresentCardOfflineUsage;
import ru.vallera.commons.amf.io.AmfUtils;
import ru.vallera.operday.entity.IPaymentPlugin;

/**
 * Payment by the shop's own gift card: payment class 1, with the card number.
 */
@Entity
@Table(name = "OD_Payment_GiftCard")
public class ODGiftCardPaymentEntity extends ODPaymentEntity implements IPaymentPlugin {

    private static final long serialVersionUID = -2217407851498005474L;

    @Column(name = "cardNumber")
    private String cardNumber;

    @Override
    public ODPaymentEntity process(ASObject in) {
        setPaymentClass(1);
        cardNumber = AmfUtils.getString(in, "cardNumber");
        return this;
    }

    @Override
    public String getPaymentName() {
        return "Gift card";
    }

    @Override
    public PresentCardOfflineUsage fillPresentCardOfflineUsage(PresentCardOfflineUsage usage) {
        usage.setCardNumber(cardNumber);
        return usage;
    }

    public String getCardNumber() {
        return cardNumber;
    }
}
