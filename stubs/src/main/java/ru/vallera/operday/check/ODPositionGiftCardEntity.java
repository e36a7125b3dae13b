// Stand-in of the gift card position plug-in entity (a plug-in module of the server).
package ru.vallera.operday.check;

import flex.messaging.io.amf.ASObject;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import ru.vallera.cards.transport.PresentCardOfflineUsage;
import ru.vallera.commons.amf.io.AmfUtils;

/**
 * Sale of the shop's own gift card: the position carries the card number.
 */
@Entity
@Table(name = "OD_Position_GiftCard")
public class ODPositionGiftCardEntity extends ODPositionEntity {

    private static final long serialVersionUID = -6935405393014216768L;

    @Column(name = "cardNumber")
    private String cardNumber;

    @Override
    public ODPositionEntity process(ASObject object) {
        cardNumber = AmfUtils.getString(object, "cardNumber");
        return this;
    }

    @Override
    public String getPositionName() {
        return "Gift";
    }

    @Override
    public PresentCardOfflineUsage fillPresentCardOfflineUsage(PresentCardOfflineUsage usage) {
        usage.setCardNumber(cardNumber);
        return usage;
    }
}
