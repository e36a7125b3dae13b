/*
 * Stand-in of the cards module: the type of a bonus account.
 */
package ru.vallera.cards.internalcards.classes;

import java.io.Serializable;

public class BonusAccountsTypeVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long bonusAccountTypeId;
    private String bonusAccountsTypeName;

    public BonusAccountsTypeVO(Long bonusAccountTypeId, String bonusAccountsTypeName) {
        this.bonusAccountTypeId = bonusAccountTypeId;
        this.bonusAccountsTypeName = bonusAccountsTypeName;
    }

    public Long getBonusAccountTypeId() {
        return bonusAccountTypeId;
    }

    public String getBonusAccountsTypeName() {
        return bonusAccountsTypeName;
    }
}
