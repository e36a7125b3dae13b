/*
 * JPA entity for table OD_Session that records a user's session at a cash register: its start and
 * end times, the user and the cash number. equals and hashCode use only cashNum, dateBegin and
 * user, the same three values the named query get-session-by-user-and-cash-and-login-date matches
 * on. Because the generated id and dateEnd are left out, a session stays equal to itself and keeps
 * its hash after it is persisted or ended. dateBegin is a required column, and dateEnd may stay
 * null.
 */
package ru.vallera.operday.check;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

@Entity
@Table(name="OD_Session")
@NamedQuery(name = "get-session-by-user-and-cash-and-login-date", query = "SELECT s FROM ODSessionEntity s WHERE s.user = :user AND s.cashNum = :cashNum AND s.dateBegin = :loginDate")
public class ODSessionEntity implements Serializable {

	private static final long serialVersionUID = -6913046852618570609L;

	/**
	 * The id is generated on persist and is null before that.
	 */
	@Id
	@GeneratedValue (strategy = GenerationType.AUTO)
	private Long id;

	/**
	 * Дата, время начала сессии
	 */
	@Column(name="dateBegin", nullable=false)
	private Date dateBegin;


	/**
	 * Дата, время окончания сессии
	 */
	@Column(name="dateEnd")
	private Date dateEnd;


	/**
	 * Пользователь
	 */
	@ManyToOne (cascade={CascadeType.MERGE, CascadeType.PERSIST})
	@JoinColumns(	{
					// The user is joined by a composite of two columns, id_user to the user's
					// tabNum and shopnum to its shop. Cascading MERGE and PERSIST saves or merges
					// a new or detached user together with the session.
					@JoinColumn(name = "id_user", referencedColumnName = "tabNum"),
					@JoinColumn(name = "shopnum", referencedColumnName = "shop")	
				  }
	)
	private ODUserEntity user;
	
	
	/**
	 * Номер кассы
	 */
	@Column(name="cashNum")
	private Long cashNum;

	
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

	public Long getCashNum() {
		return cashNum;
	}
	
	public void setCashNum(Long cashNum) {
		this.cashNum = cashNum;
	}

	public Date getDateBegin() {
		return dateBegin;
	}
	public void setDateBegin(Date dateBegin) {
		this.dateBegin = dateBegin;
	}
	public Date getDateEnd() {
		return dateEnd;
	}
	public void setDateEnd(Date dateEnd) {
		this.dateEnd = dateEnd;
	}

	public ODUserEntity getUser() {
		return user;
	}
	public void setUser(ODUserEntity user) {
		this.user = user;
	}

	@Override
	public String toString() {
    	// %tD prints month/day/two-digit-year, and %<tT reuses the same argument to print 24-hour
    	// hh:mm:ss. Null dates print as (NULL).
    	String dateBeginStr = (dateBegin == null) ? "(NULL)" : String.format("%tD %<tT", dateBegin);
    	String dateEndStr = (dateEnd == null) ? "(NULL)" : String.format("%tD %<tT", dateEnd);
    	String userStr = (user == null) ? "(NULL)" : user.toString();    	
    	
		return String.format("ODSessionEntity [dateBegin = %s, dateEnd = %s, user = %s, cashNum = %s]", dateBeginStr, dateEndStr, userStr, cashNum);
	}

	@Override
	public int hashCode() {
		// The hash is built with prime 31 over the same fields equals compares, with 0 used for
		// each null field.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((cashNum == null) ? 0 : cashNum.hashCode());
		result = prime * result
				+ ((dateBegin == null) ? 0 : dateBegin.hashCode());
		result = prime * result + ((user == null) ? 0 : user.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// instanceof also accepts subclasses and already rejects null, so the check above it only
		// short-circuits.
		if (!(obj instanceof ODSessionEntity))
			return false;
		ODSessionEntity other = (ODSessionEntity) obj;
		if (cashNum == null) {
			if (other.cashNum != null)
				return false;
		} else if (!cashNum.equals(other.cashNum))
			return false;
		// Date.equals compares millisecond values, so two begin times that differ only in
		// milliseconds are unequal.
		if (dateBegin == null) {
			if (other.dateBegin != null)
				return false;
		} else if (!dateBegin.equals(other.dateBegin))
			return false;
		if (user == null) {
			if (other.user != null)
				return false;
		} else if (!user.equals(other.user))
			return false;
		return true;
	}

}
