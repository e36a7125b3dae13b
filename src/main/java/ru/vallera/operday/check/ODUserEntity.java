/*
 * Maps a cashier to OD_User under the composite key of tab number and shop, declared through
 * ODUserEntityPK, and formats the person's name for display. equals and hashCode use the same key
 * pair and the same formula as ODUserEntityPK.
 */
package ru.vallera.operday.check;

import java.io.Serializable;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * A cashier, keyed by the tab number within a shop; sessions join on both columns.
 */
@Entity
@Table(name = "OD_User")
@IdClass(ODUserEntityPK.class)
@NamedQuery(name = "get-user-by-tabnum", query = "SELECT u FROM ODUserEntity u WHERE u.tabNum = :tabNum AND u.shop = :shop")
public class ODUserEntity implements Serializable {

	private static final long serialVersionUID = -5290474734870925571L;

	@Id
	@Column(name = "tabNum")
	private String tabNum;

	@Id
	@Column(name = "shop")
	private Long shop;

	@Column(name = "firstName")
	private String firstName;

	@Column(name = "lastName")
	private String lastName;

	@Column(name = "middleName")
	private String middleName;

	/**
	 * The session side owns the relation through its user field.
	 */
	@OneToMany(mappedBy = "user")
	private Set<ODSessionEntity> sessions;

	/**
	 * Last, first and middle names joined by single spaces, empty parts skipped; "" when all are
	 * empty.
	 */
	public String getLastnameFirstnameMiddleName() {
		StringBuilder sb = new StringBuilder();
		for (String part : new String[] { lastName, firstName, middleName }) {
			// A part made only of spaces is not empty, so it is kept.
			if (part != null && !part.isEmpty()) {
				if (sb.length() > 0) {
					sb.append(" ");
				}
				sb.append(part);
			}
		}
		return sb.toString();
	}

	/**
	 * The last name followed by the initials, e.g. "Ivanov I. P."; "" when all names are empty.
	 */
	public String getLastnameAndInitials() {
		StringBuilder sb = new StringBuilder();
		// With no last name, the initials stand alone: first name "Ann" and middle name "Lee" give
		// "A. L.".
		if (lastName != null && !lastName.isEmpty()) {
			sb.append(lastName);
		}
		for (String part : new String[] { firstName, middleName }) {
			if (part != null && !part.isEmpty()) {
				if (sb.length() > 0) {
					sb.append(" ");
				}
				sb.append(part.charAt(0)).append(".");
			}
		}
		return sb.toString();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof ODUserEntity))
			return false;
		ODUserEntity other = (ODUserEntity) obj;
		// Only the key pair is compared, so two users with the same key but different names are
		// equal.
		return (tabNum == null ? other.tabNum == null : tabNum.equals(other.tabNum))
				&& (shop == null ? other.shop == null : shop.equals(other.shop));
	}

	@Override
	public int hashCode() {
		// Example: tab number "7" in shop 1 gives 31 * 55 + 1 = 1706, the same value
		// ODUserEntityPK gives for that pair.
		return 31 * (tabNum == null ? 0 : tabNum.hashCode()) + (shop == null ? 0 : shop.hashCode());
	}

	@Override
	public String toString() {
		// The name comes from getLastnameFirstnameMiddleName, so a user with no names prints "name
		// = ".
		return String.format("ODUserEntity [tabNum = %s, shop = %s, name = %s]", tabNum, shop, getLastnameFirstnameMiddleName());
	}

	public String getTabNum() {
		return tabNum;
	}

	public void setTabNum(String tabNum) {
		this.tabNum = tabNum;
	}

	public Long getShop() {
		return shop;
	}

	public void setShop(Long shop) {
		this.shop = shop;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getMiddleName() {
		return middleName;
	}

	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}

	public Set<ODSessionEntity> getSessions() {
		return sessions;
	}

	public void setSessions(Set<ODSessionEntity> sessions) {
		this.sessions = sessions;
	}
}
