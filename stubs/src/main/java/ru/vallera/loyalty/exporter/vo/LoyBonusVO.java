/*
 * Stand-in of the loyalty module: bonuses a loyalty action gave or took on a card.
 */
package ru.vallera.loyalty.exporter.vo;

import java.io.Serializable;

public class LoyBonusVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String discountCard;
    private String actionName;
    /** In kopecks. */
    private Long bonusAmount;

    public LoyBonusVO(String discountCard, String actionName, Long bonusAmount) {
        this.discountCard = discountCard;
        this.actionName = actionName;
        this.bonusAmount = bonusAmount;
    }

    public String getDiscountCard() {
        return discountCard;
    }

    public String getActionName() {
        return actionName;
    }

    public Long getBonusAmount() {
        return bonusAmount;
    }
}
