/*
 * Maps a cash withdrawal document to OD_Withdrawal as a subtype of ODDocumentEntity, holding
 * amounts, currency, coins and its inventory rows, and dispatches itself to a document visitor.
 * The query get-sum-withdrawal-by-shifts adds up valueBaseCurrency, not value, over the given
 * shifts, and a JPA SUM over no rows gives null rather than 0.
 */
package ru.vallera.operday.check;

import java.io.Serializable;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * Cash withdrawal: the same amounts as an introduction, plus the coins and the banknote inventory.
 */
@Entity
@Table(name = "OD_Withdrawal")
@NamedQuery(name = "get-sum-withdrawal-by-shifts", query = "SELECT SUM(w.valueBaseCurrency) FROM ODWithdrawalEntity w WHERE w.shift IN (:shifts)")
public class ODWithdrawalEntity extends ODDocumentEntity implements Serializable {

	private static final long serialVersionUID = 4402195578140371385L;

	@Column(name = "value")
	private Long value;

	/**
	 * Amount held before this withdrawal.
	 */
	@Column(name = "was_before")
	private Long wasBefore;

	/**
	 * This is the field that the sum query adds up across shifts.
	 */
	@Column(name = "valueBaseCurrency")
	private Long valueBaseCurrency;

	/**
	 * The currency is stored in the id_Currency column as a plain string, not as a relation.
	 */
	@Column(name = "id_Currency")
	private String currency;

	@Column(name = "sumCoins")
	private Long sumCoins;

	/**
	 * No cascade: the saver stores the inventories itself.
	 */
	@OneToMany(mappedBy = "withdrawal")
	private List<ODInventoryEntity> inventories;

	@Override
	public void acceptVisitor(ODDocumentEntityVisitor visitor) {
		// Passes this with the static type ODWithdrawalEntity, so the visitor's visit overload for
		// withdrawals is the one called.
		visitor.visit(this);
	}

	public Long getValue() {
		return value;
	}

	public void setValue(Long value) {
		this.value = value;
	}

	public Long getWasBefore() {
		return wasBefore;
	}

	public void setWasBefore(Long wasBefore) {
		this.wasBefore = wasBefore;
	}

	public Long getValueBaseCurrency() {
		return valueBaseCurrency;
	}

	public void setValueBaseCurrency(Long valueBaseCurrency) {
		this.valueBaseCurrency = valueBaseCurrency;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public Long getSumCoins() {
		return sumCoins;
	}

	public void setSumCoins(Long sumCoins) {
		this.sumCoins = sumCoins;
	}

	public List<ODInventoryEntity> getInventories() {
		return inventories;
	}

	public void setInventories(List<ODInventoryEntity> inventories) {
		this.inventories = inventories;
	}
}
