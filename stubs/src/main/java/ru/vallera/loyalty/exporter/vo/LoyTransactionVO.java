/*
 * Stand-in of the loyalty module: the loyalty transaction of a receipt.
 */
package ru.vallera.loyalty.exporter.vo;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

public class LoyTransactionVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Date saleTime;
    private Collection<LoyBonusVO> bonuses;

    public LoyTransactionVO(Date saleTime, Collection<LoyBonusVO> bonuses) {
        this.saleTime = saleTime;
        this.bonuses = bonuses;
    }

    public Date getSaleTime() {
        return saleTime;
    }

    /** Never null. */
    public Collection<LoyBonusVO> getBonuses() {
        return bonuses;
    }
}
