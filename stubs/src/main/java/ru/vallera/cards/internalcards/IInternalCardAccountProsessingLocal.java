/*
 * Stand-in of the cards module (internal client cards and their bonus accounts).
 */
package ru.vallera.cards.internalcards;

import javax.ejb.Local;

import ru.vallera.cards.common.PurchaseUid;
import ru.vallera.cards.internalcards.classes.InternalCardLowInformationVO;

@Local
public interface IInternalCardAccountProsessingLocal {

    /** The card with its holder and bonus account; null if there is no such card. */
    InternalCardLowInformationVO getLowCardInformationByNumber(String cardNumber, PurchaseUid purchaseUid);
}
