/*
 * Persists one banknote denomination of a currency in OD_BankNote, with a generated numeric id
 * from ODPKGenerated. Each note points to its currency through id_Currency. Inventory rows point
 * back to it through their own bankNote field.
 */
package ru.vallera.operday.check;

import java.io.Serializable;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

@Entity
@Table(name = "OD_BankNote")
public class ODBankNoteEntity extends ODPKGenerated implements Serializable {

	private static final long serialVersionUID = -5920841058660229506L;
	@Column(name = "value")
	private Long value;
	@ManyToOne
	@JoinColumn(name = "id_Currency")
	private ODCurrencyEntity currency;
	/**
	 * This is the inverse side, because ODInventoryEntity owns the id_BankNote column. Adding to
	 * this set alone writes nothing; link rows by setting bankNote on each inventory.
	 */
	@OneToMany(mappedBy = "bankNote")
	private Set<ODInventoryEntity> inventories;

	public Long getValue() {
		return value;
	}

	public void setValue(Long value) {
		this.value = value;
	}

	public ODCurrencyEntity getCurrency() {
		return currency;
	}

	public void setCurrency(ODCurrencyEntity currency) {
		this.currency = currency;
	}

	public Set<ODInventoryEntity> getInventories() {
		return inventories;
	}

	public void setInventories(Set<ODInventoryEntity> inventories) {
		this.inventories = inventories;
	}

}
