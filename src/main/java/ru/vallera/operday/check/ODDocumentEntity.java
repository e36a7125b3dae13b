/*
 * Holds the fields shared by each document: a sequence id, a number within a shift, creation and
 * commit dates, a fiscal document number, and its session and shift. TABLE_PER_CLASS stores each
 * concrete subclass in its own table. Each subclass implements acceptVisitor, so callers branch on
 * document kind through ODDocumentEntityVisitor. Equality and hashing use shift and number rather
 * than id, so a document can be matched before it gets an id.
 */
package ru.vallera.operday.check;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

@Entity
@Inheritance(strategy = InheritanceType.TABLE_PER_CLASS)
@Table(name = "OD_Document")
@NamedQueries(value = { @NamedQuery(name = "findODDocumentEntity", query = "SELECT e FROM ODDocumentEntity e WHERE e.shift.id = :shift_id and number = :number") })
public abstract class ODDocumentEntity implements Serializable {

	private static final long serialVersionUID = 3206782762139276028L;

	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE)
	private Long id;

	@Column(name = "numberField")
	private Long number;

	@Column(name = "dateCreate")
	private Date dateCreate;

	@Column(name = "dateCommit")
	private Date dateCommit;
	
	@Column(name = "fiscalDocNum", length=64)
	private String fiscalDocNum;
	
	@ManyToOne
	@JoinColumn(name = "id_session")
	private ODSessionEntity session;

	@ManyToOne
	@JoinColumn(name = "id_shift")
	private ODShiftEntity shift;

	// Two documents are equal only when they have the same concrete class, a non-null equal shift
	// and a non-null equal number; the id is ignored. A document whose shift or number is null is
	// equal to nothing.
	@Override
	public boolean equals(Object another) {
		boolean result = false;
		ODDocumentEntity doc = null;
		if (another != null && another.getClass().equals(this.getClass()))
			doc = (ODDocumentEntity) another;
		if (doc != null && doc.getShift()!=null && doc.getShift().equals(this.getShift()) && doc.getNumber()!=null
				&& doc.getNumber().equals(this.getNumber()))
			result = true;
		return result;
	}
	
	@Override
	public int hashCode() {
		// The hash adds the shift hash and the number, and the compound assignment casts the sum
		// back to int. For example, a shift hash of 7 and number 12 give 19; null parts add 0.
		int result=0;
		if(this.getShift()!=null)
			result+=this.getShift().hashCode();
		if(this.getNumber()!=null)
			result += this.getNumber();
		return result;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// The label compositeDocNum prints the fiscalDocNum field.
		builder.append(this.getClass().getSimpleName()).append(" [id=").append(getId()).append(", number=").append(number)
				.append(", dateCreate=").append(dateCreate).append(", dateCommit=").append(dateCommit)
				.append(", compositeDocNum=").append(fiscalDocNum).append(']');
		return builder.toString();
	}

	abstract public void acceptVisitor(ODDocumentEntityVisitor visitor);

	/**
	 * @return the id
	 */
	public Long getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * @return the number
	 */
	public Long getNumber() {
		return number;
	}

	/**
	 * @param number
	 *            the number to set
	 */
	public void setNumber(Long number) {
		this.number = number;
	}

	/**
	 * @return the commited
	 */
	public Boolean getCommited() {
		// Committed is derived, not stored. It is true exactly when a fiscal document number is
		// set, whatever dateCommit holds.
		return fiscalDocNum != null;
	}

	
	/**
	 * @return the dateCreate
	 */
	public Date getDateCreate() {
		return dateCreate;
	}

	/**
	 * @param dateCreate
	 *            the dateCreate to set
	 */
	public void setDateCreate(Date dateCreate) {
		this.dateCreate = dateCreate;
	}

	/**
	 * @return the dateCommit
	 */
	public Date getDateCommit() {
		return dateCommit;
	}

	/**
	 * @param dateCommit
	 *            the dateCommit to set
	 */
	public void setDateCommit(Date dateCommit) {
		this.dateCommit = dateCommit;
	}

	/**
	 * @return the session
	 */
	public ODSessionEntity getSession() {
		return session;
	}

	/**
	 * @param session the session to set
	 */
	public void setSession(ODSessionEntity session) {
		this.session = session;
	}

	/**
	 * @return the shift
	 */
	public ODShiftEntity getShift() {
		return shift;
	}

	/**
	 * @param shift
	 *            the shift to set
	 */
	public void setShift(ODShiftEntity shift) {
		this.shift = shift;
	}

	/**
	 * @param fiscalDocNum the fiscalDocNum to set
	 */
	public void setFiscalDocNum(String fiscalDocNum) {
		this.fiscalDocNum = fiscalDocNum;
	}

	/**
	 * @return the fiscalDocNum
	 */
	public String getFiscalDocNum() {
		return fiscalDocNum;
	}

}
