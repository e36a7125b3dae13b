package ru.vallera.operday.gui.flexendpoints.check;

import java.util.Map;
import java.util.Set;

import javax.ejb.Local;

import ru.vallera.operday.gui.datastructs.check.Card;
import ru.vallera.operday.transport.request.cash.FullDocumentDescription;

/**
 * Local view for finding the cards used in a purchase.
 */
@Local
public interface OperdayCardsFinderLocal {

	/**
	 * Sorted numbers of all cards of the purchase; empty if the purchase is not found.
	 */
	public Set<String> findCardsByPurchase(FullDocumentDescription documentDescription);

	/**
	 * Card type by the simple name of the card VO class.
	 */
	public Map<String, Card.CardType> getCardTypes();

}
