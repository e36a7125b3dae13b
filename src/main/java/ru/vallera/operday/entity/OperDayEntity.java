/*
 * JPA entity for an operating day keyed by its calendar date, with an open flag, a
 * reports-generated flag and the set of shifts that point back to it through their operDay field.
 * The named queries find a day by date, find the days holding a shift with given cash, shop and
 * shift numbers (optionally also a fiscal number) with the newest first, load one day together
 * with its shifts, or list closed days, optionally only those on or after a date. Equality and
 * hashing use the date alone.
 */
package ru.vallera.operday.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import ru.vallera.operday.check.ODShiftEntity;

@Entity
@Table(name = "OD_OperDay")
@NamedQueries ({
    @NamedQuery(name = "getODByDate",
                query = "SELECT o FROM OperDayEntity o WHERE o.date = :date"),
    @NamedQuery(name = "get-operday-by-shift-and-cash-numbers",
                query = "SELECT DISTINCT o FROM OperDayEntity o JOIN o.shifts s WHERE s.cashNum = :cashNum AND s.shopIndex = :shopNum"
                        + " AND s.numShift = :numShift ORDER BY o.date DESC"),
    @NamedQuery(name = "get-operday-by-shift-and-cash-numbers-and-fiscal-num",
                query = "SELECT DISTINCT o FROM OperDayEntity o JOIN o.shifts s WHERE s.cashNum = :cashNum AND s.shopIndex = :shopNum"
                        + " AND s.numShift = :numShift AND s.fiscalNum = :fiscalNum ORDER BY o.date DESC"),
    @NamedQuery(name = "get-operday-by-day-eagerly",
                query = "SELECT DISTINCT o FROM OperDayEntity o LEFT JOIN FETCH o.shifts WHERE o.date = :day"),
    @NamedQuery(name = "get-closed-operdays",
                query = "SELECT o FROM OperDayEntity o WHERE o.isOpen = false"),
    @NamedQuery(name = "get-closed-operdays-after-date",
                query = "SELECT o FROM OperDayEntity o WHERE o.isOpen = false AND o.date >= :sinceDate")
})
public class OperDayEntity implements Serializable {
	private static final long serialVersionUID = 8113879837944553955L;

	@Id
	@Column(name = "day", nullable = false)
	@Temporal(TemporalType.DATE)
	private Date date;

	@Column(name = "IsOpen", nullable = false)
	private boolean isOpen;
	
	// New objects start with false; a row loaded from the database may still give null, since the
	// wrapper type allows it.
	private Boolean reportsGenerated = false;
	
	// Because of the REMOVE cascade, removing a day through the entity manager removes its shifts
	// as well; the shift side owns the foreign key.
	@OneToMany(mappedBy = "operDay", cascade = CascadeType.REMOVE)
	private Set<ODShiftEntity> shifts;

	public OperDayEntity() {
	}

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o != null && o instanceof OperDayEntity) {
            OperDayEntity another = (OperDayEntity) o;
            // Two days are equal when both dates are null or when the dates are equal, so two
            // unsaved days with no date compare equal.
            if (date == null && another.date == null || (date != null && date.equals(another.date))) {
                result = true;
            }
        }
        return result;
    }
    
    @Override
    public int hashCode() {
        // Matches equals, with 0 for a null date; changing the date of a day already placed in a
        // HashSet stops it from being found there.
        return (date == null) ? 0 : date.hashCode(); 
    }
    
	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public boolean isOpen() {
		return isOpen;
	}

	public void setOpen(boolean isOpen) {
		this.isOpen = isOpen;
	}
	
	public Boolean getReportsGenerated() {
		return reportsGenerated;
	}

	public void setReportsGenerated(Boolean reportsGenerated) {
		this.reportsGenerated = reportsGenerated;
	}

	public Set<ODShiftEntity> getShifts() {
		// Creates an empty set on first access and stores it in the field, so callers can add
		// shifts without a null check.
		if(shifts == null)
			shifts = new HashSet<ODShiftEntity>();
		return shifts;
	}
	
	public void setShifts(Set<ODShiftEntity> shifts) {
		this.shifts = shifts;
	}
}
