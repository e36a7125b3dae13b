/*
 * Persists a correction document in OD_CorrectDocument. It adds purchase and return sums, their
 * fiscal counterparts and a flag to the shared document fields. acceptVisitor sends it to its own
 * visit overload, so visitor code handles corrections apart from other documents.
 */
package ru.vallera.operday.check;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "OD_CorrectDocument")
public class ODCorrectionDocumentEntity extends ODDocumentEntity implements Serializable {

	private static final long serialVersionUID = -1773182901101506680L;
	
	/**
	 * The flag is a primitive boolean, so it reads false until set. The Long sums below stay null
	 * instead.
	 */
	@Column(name="fiscalDataTrue")
	private boolean fiscalDataTrue;
	
    @Column(name="sumPurchase")
	private Long sumPurchase;
	@Column(name="sumReturn")
	private Long sumReturn;
	@Column(name="sumPurchaseFiscal")
	private Long sumPurchaseFiscal;
	@Column(name="sumReturnFiscal")
	private Long sumReturnFiscal;		
	
	/**
	 * The static type of this picks visit(ODCorrectionDocumentEntity) on the visitor.
	 */
	@Override
	public void acceptVisitor(ODDocumentEntityVisitor visitor) {
		visitor.visit(this);

	}

	public Long getSumPurchase() {
		return sumPurchase;
	}

	public void setSumPurchase(Long sumPurchase) {
		this.sumPurchase = sumPurchase;
	}

	public Long getSumReturn() {
		return sumReturn;
	}

	public void setSumReturn(Long sumReturn) {
		this.sumReturn = sumReturn;
	}

	public Long getSumPurchaseFiscal() {
		return sumPurchaseFiscal;
	}

	public void setSumPurchaseFiscal(Long sumPurchaseFiscal) {
		this.sumPurchaseFiscal = sumPurchaseFiscal;
	}

	public Long getSumReturnFiscal() {
		return sumReturnFiscal;
	}

	public void setSumReturnFiscal(Long sumReturnFiscal) {
		this.sumReturnFiscal = sumReturnFiscal;
	}

	public void setFiscalDataTrue(boolean fiscalDataTrue) {
		this.fiscalDataTrue = fiscalDataTrue;
	}

	public boolean isFiscalDataTrue() {
		return fiscalDataTrue;
	}
}
