/*
 * Persists a rate for one currency in OD_CurrencyCourse, with a generated id from ODPKGenerated.
 * Each row links to its currency by id_Currency and records the date it applies to.
 */
package ru.vallera.operday.check;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "OD_CurrencyCourse")
public class ODCurrencyCourseEntity extends ODPKGenerated implements Serializable{
	private static final long serialVersionUID = 5512468701354370434L;
	@Column(name="course")
	private Long course;
    /**
     * TemporalType.DATE keeps only the calendar date, so any time of day on the Date is dropped
     * when stored.
     */
    @Column(name="dateValid")
    @Temporal(TemporalType.DATE)
    private Date dateValid;
    
    @ManyToOne
	@JoinColumn(name = "id_Currency")
	private ODCurrencyEntity currency;

	public Long getCourse() {
		return course;
	}
	public void setCourse(Long course) {
		this.course = course;
	}
	public void setDateValid(Date dateValid) {
		this.dateValid = dateValid;
	}
	public Date getDateValid() {
		return dateValid;
	}
	public void setCurrency(ODCurrencyEntity currency) {
		this.currency = currency;
	}
	public ODCurrencyEntity getCurrency() {
		return currency;
	}
	
}
