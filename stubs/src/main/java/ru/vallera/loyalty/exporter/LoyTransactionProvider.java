/*
 * Stand-in of the loyalty module: the loyalty transactions of the receipts (bonuses, bank bonus
 * programmes).
 */
package ru.vallera.loyalty.exporter;

import java.util.Date;
import java.util.List;

import javax.ejb.Local;

import ru.vallera.loyalty.exporter.vo.LoyBonusPlastekTransactionVO;
import ru.vallera.loyalty.exporter.vo.LoyBonusSberbankTransactionVO;
import ru.vallera.loyalty.exporter.vo.LoyTransactionVO;

@Local
public interface LoyTransactionProvider {

    /**
     * The loyalty transaction of a receipt; null if there is none. A null saleTime matches any time.
     */
    LoyTransactionVO getLoyTransaction(Long shop, Long cash, Long shift, Long number, Date saleTime);

    /** The Sberbank bonus transactions of a receipt; never null. */
    List<LoyBonusSberbankTransactionVO> getBonusSberbankTransactions(long shop, long cash, long shift, long number,
            Date saleTime);

    /** The Plastek bonus transactions of a receipt; never null. */
    List<LoyBonusPlastekTransactionVO> getBonusPlastekTransactions(long shop, long cash, long shift, long number,
            Date saleTime);
}
