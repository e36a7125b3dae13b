/*
 * JPA entity for table OD_Purchase_Taxes: each row holds a character class code (ndsClass) and two
 * long amounts (nds, ndsSum), tied many-to-one to an ODPurchaseEntity through the id_purchase
 * column. It declares no @Id field of its own and relies on what it inherits from ODPKGenerated.
 */
package ru.vallera.operday.check;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * This class used in ODPurchaseEntity. Class allows store to database detailed 
 * information about taxes, which has been installed with gooda
 * 
 *
 */
@Entity
@Table(name = "OD_Purchase_Taxes")
public class ODPurchaseTaxesEntity extends ODPKGenerated implements Serializable, Cloneable {

	private static final long serialVersionUID = 2082109878936522166L;

	/**
	 * This is the owning side of the link, so id_purchase is written from this field and must be
	 * set before the row is persisted to tie it to its purchase.
	 */
	@ManyToOne
	@JoinColumn(name="id_purchase")
	private ODPurchaseEntity purchase;
	
	@Column(name="ndsClass")
	private char ndsClass;
	
	
	@Column(name="nds")
	private long nds;
	
	@Column(name="ndsSum")
	private long ndsSum;

	public ODPurchaseEntity getPurchase() {
		return purchase;
	}

	public void setPurchase(ODPurchaseEntity purchase) {
		this.purchase = purchase;
	}

	public char getNdsClass() {
		return ndsClass;
	}

	public void setNdsClass(char ndsClass) {
		this.ndsClass = ndsClass;
	}

	public long getNds() {
		return nds;
	}

	public void setNds(long nds) {
		this.nds = nds;
	}

	public long getNdsSum() {
		return ndsSum;
	}

	public void setNdsSum(long ndsSum) {
		this.ndsSum = ndsSum;
	}


	
}
