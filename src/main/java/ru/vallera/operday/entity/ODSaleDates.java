/*
 * JPA entity holding one operating day per row of OD_SalesReports_Dates; getAllSaleDates lists
 * every row and the bulk deleteDate query removes the row whose day equals :operDay.
 */
package ru.vallera.operday.entity;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "OD_SalesReports_Dates")
@NamedQueries ({
	@NamedQuery(name = "getAllSaleDates", query = "FROM ODSaleDates"),
    @NamedQuery(name = "deleteDate", query = "DELETE FROM ODSaleDates outErp WHERE outErp.operDay = :operDay")
})
public class ODSaleDates
{
	// The day itself is the key and is stored as DATE, so the time of day is dropped and any one
	// day can appear only once.
	@Id
	@Temporal(TemporalType.DATE)
	private Date operDay;

	public void setOperDay(Date operDay) {
		this.operDay = operDay;
	}

	public Date getOperDay() {
		return operDay;
	}
}
