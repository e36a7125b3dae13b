/*
 * Persists an introduction document in OD_Introduction with a value, a was_before amount, a
 * base-currency amount and a currency id. The named query sums valueBaseCurrency over the
 * documents of the given shifts. Rows whose base-currency amount is null add nothing to that
 * total.
 */
package ru.vallera.operday.check;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

@Entity
@Table(name = "OD_Introduction")
@NamedQuery(name = "get-sum-introduction-by-shifts", query = "SELECT SUM(i.valueBaseCurrency) FROM ODIntroductionEntity i WHERE i.shift IN (:shifts)")
public class ODIntroductionEntity extends ODDocumentEntity implements Serializable {

	private static final long serialVersionUID = -18608433282723649L;

	@Column(name = "value")
	private Long value;

	@Column(name = "was_before")
	private Long wasBefore;
	
	@Column(name = "valueBaseCurrency")
	private Long valueBaseCurrency;
	
	/**
	 * The currency id is a plain string column, not a relation to ODCurrencyEntity, so no currency
	 * entity is loaded.
	 */
	@Column(name = "id_Currency")
	private String currency;
	
	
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
	public String getCurrency() {
		return currency;
	}
	public void setCurrency(String currency) {
		this.currency = currency;
	}
	
	@Override
	public void acceptVisitor(ODDocumentEntityVisitor visitor) {
		visitor.visit(this);
	}
	public void setValueBaseCurrency(Long valueBaseCurrency) {
		this.valueBaseCurrency = valueBaseCurrency;
	}
	public Long getValueBaseCurrency() {
		return valueBaseCurrency;
	}
}
