/*
 * Serializable holder for a card attached to a receipt. Callers set the public fields directly,
 * and the nested enum tags the kind of card.
 */
package ru.vallera.operday.gui.datastructs.check;

import java.io.Serializable;

public class Card implements Serializable {

	private static final long serialVersionUID = 4947446382349192537L;

	public static enum CardType {
		COUPON_CARD,
		PRESENT_CARD,
		INTERNAL_CARD,
		EXTERNAL_CARD,
		BONUS_SBERBANK,
		BONUS_PLASTEK,
		CFT_GIFT_CARD
	}

	public String cardID;

	public String cardName;

	public String cardHolder;

	public String accountNumber;

	public String accountName;

	public String num;

	public CardType type;

	public String location;

	public String dateTime;

	public int cardIDType;

	public boolean online;

	@Override
	public String toString() {
		// Builds a one-line dump of the identifying fields and the type. Location, dateTime,
		// cardIDType and online are left out, and a null field prints as the word null.
		return "Card{" +
			"cardID='" + cardID + '\'' +
			", cardName='" + cardName + '\'' +
			", cardHolder='" + cardHolder + '\'' +
			", accountNumber='" + accountNumber + '\'' +
			", accountName='" + accountName + '\'' +
			", num='" + num + '\'' +
			", type=" + type +
		'}';
	}
}
