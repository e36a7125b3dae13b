/*
 * Stand-in of the cards module: the bonus account of a client card.
 */
package ru.vallera.cards.internalcards.classes;

import java.io.Serializable;

public class BonusAccountVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private BonusAccountsTypeVO bonusAccountsTypeVO;

    public BonusAccountVO(BonusAccountsTypeVO bonusAccountsTypeVO) {
        this.bonusAccountsTypeVO = bonusAccountsTypeVO;
    }

    public BonusAccountsTypeVO getBonusAccountsTypeVO() {
        return bonusAccountsTypeVO;
    }
}
