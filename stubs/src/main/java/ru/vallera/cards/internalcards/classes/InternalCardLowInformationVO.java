/*
 * Stand-in of the cards module: a client card, its holder and bonus account.
 */
package ru.vallera.cards.internalcards.classes;

import java.io.Serializable;

public class InternalCardLowInformationVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String cardTypeName;
    private ClientVO clientVO;
    private BonusAccountVO bonusAccount;
    /** Bonuses on the card, in kopecks. */
    private Long bonusAmount;

    public InternalCardLowInformationVO(String cardTypeName, ClientVO clientVO, BonusAccountVO bonusAccount,
            Long bonusAmount) {
        this.cardTypeName = cardTypeName;
        this.clientVO = clientVO;
        this.bonusAccount = bonusAccount;
        this.bonusAmount = bonusAmount;
    }

    public String getCardTypeName() {
        return cardTypeName;
    }

    public ClientVO getClientVO() {
        return clientVO;
    }

    public BonusAccountVO getBonusAccount() {
        return bonusAccount;
    }

    public Long getBonusAmount() {
        return bonusAmount;
    }
}
