/*
 * Maps one card number presented in a purchase to od_purchase_cards. It holds the owning side of
 * the purchase link, so the purchase column written here is what ODPurchaseEntity.cards reads back
 * through mappedBy = "purchase".
 */
package ru.vallera.operday.check;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "od_purchase_cards")
public class ODPurchaseCardsEntity extends ODPKGenerated implements Serializable, Cloneable {
	private static final long serialVersionUID = -6540786390712177082L;

	/**
	 * Starts as the empty string, so the non-nullable column gets a value even when no number is
	 * set.
	 */
	@Column(name = "card_number", nullable = false, length=256)
	private String number = "";

	/**
	 * Stored as the enum constant's name, so renaming a constant stops existing rows from being
	 * read back.
	 */
	@Column(name = "card_type", length=128)
	@Enumerated (EnumType.STRING)
	private ODCardType type = null;
	
	@ManyToOne(optional = false)
	@JoinColumn(name = "purchase")
	private ODPurchaseEntity purchase;
	
	public String getNumber() {
		return number;
	}
	
	public void setNumber(String number) {
		this.number = number;
	}
	
	public ODCardType getType() {
		return type;
	}
	
	public void setType(ODCardType type) {
		this.type = type;
	}
	
	public ODPurchaseEntity getPurchase() {
		return purchase;
	}
	
	public void setPurchase(ODPurchaseEntity purchase) {
		this.purchase = purchase;
	}

}
