/*
 * Persists, in OD_Inventory, how many notes of one banknote denomination belong to a withdrawal
 * document. Instances sort by banknote value in ascending order.
 */
package ru.vallera.operday.check;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "OD_Inventory")
public class ODInventoryEntity extends ODPKGenerated  implements Serializable,Comparable<ODInventoryEntity>{
   
	private static final long serialVersionUID = 8556811828646875949L;
	@Column(name="count")
    private Long count;
	@ManyToOne
	@JoinColumn(name="id_BankNote")
    private ODBankNoteEntity bankNote;
	
	@ManyToOne
	@JoinColumn(name="id_Withdrawal")
	private ODWithdrawalEntity withdrawal;
	
	/**
	 * Compares banknote values. With this at 100 and the other at 50, the other is smaller, so the
	 * result is 1; equal values give 0. Both banknotes and their values must be non-null.
	 */
	@Override
    public int compareTo(ODInventoryEntity o) {
		if (o.getBankNote().getValue().equals(this.bankNote.getValue())){
    		return 0;}
    	else if (o.getBankNote().getValue()<this.bankNote.getValue()){
    		    return 1;}
    		else return -1;
    }
	public Long getCount() {
		return count;
	}
	public void setCount(Long count) {
		this.count = count;
	}
	public ODBankNoteEntity getBankNote() {
		return bankNote;
	}
	public void setBankNote(ODBankNoteEntity bankNote) {
		this.bankNote = bankNote;
	}

	public void setWithdrawal(ODWithdrawalEntity withdrawal) {
		this.withdrawal = withdrawal;
	}
	public ODWithdrawalEntity getWithdrawal() {
		return withdrawal;
	}
		
}
