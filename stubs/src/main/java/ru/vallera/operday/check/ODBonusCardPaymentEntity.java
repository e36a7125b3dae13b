// Stand-in of the bonus card payment plug-in entity (a plug-in module of the server).
package ru.vallera.operday.check;

import javax.persistence.Entity;
import javax.persistence.Table;

import ru.vallera.cards.transport.BonusCardOfflineUsage;
import ru.vallera.cards.transport.PresentCardOfflineUsage;

/**
 * Payment from a bonus card account: payment class 1, with the card number. It keeps the number
 * in the gift card payment's column, so a filter on payment.cardNumber reads one column only.
 */
@Entity
@Table(name = "OD_Payment_BonusCard")
public class ODBonusCardPaymentEntity extends ODGiftCardPaymentEntity {

    private static final long serialVersionUID = 3911287316049617380L;

    @Override
    public String getPaymentName() {
        return "Bonus card";
    }

    @Override
    public PresentCardOfflineUsage fillPresentCardOfflineUsage(PresentCardOfflineUsage usage) {
        return usage;
    }

    @Override
    public BonusCardOfflineUsage fillBonusCardOfflineUsage(BonusCardOfflineUsage usage) {
        usage.setCardNumber(getCardNumber());
        return usage;
    }
}
