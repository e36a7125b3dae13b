/*
 * Stand-in of the cash module (cash registers of the shops and their templates).
 */
package ru.vallera.setretailx.cash;

import java.util.List;

import javax.ejb.Local;

@Local
public interface CashManagerLocal {

    /** All cash registers; sid is the caller's session and is not checked here. */
    List<CashVO> getCashes(String sid);

    /** The cash register of a shop; null if there is none. */
    CashVO getCashParams(Long shopNumber, Long cashNumber) throws CashManagerException;

    /** The cash register of a shop; null if there is none. */
    CashVO getCashInShop(String sid, int cashNumber, int shopNumber);
}
