/*
 * Gives subclasses an assigned Long guid as the primary key. Equality and hashing use the guid
 * alone, and findMySelf returns the stored copy when one exists.
 */
package ru.vallera.operday.check;

import java.io.Serializable;

import javax.persistence.EntityManager;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

/**
 * Родительский класс для всех моделей, использующих guid в качестве первичного
 * ключа
 *
 *
 */
@MappedSuperclass
public class ODPKGuid implements Serializable, ODSelfSearch {

	private static final long serialVersionUID = 3943839945681314180L;

    @Id
	private Long guid;

	@Override
	public boolean equals(Object obj) {
		// The class is not compared, so instances of different subclasses with the same non-null
		// guid are equal.
		if (obj instanceof ODPKGuid && guid != null && ((ODPKGuid) obj).guid != null) {
			if (guid.equals(((ODPKGuid) obj).guid))
				return true;
			else
				return false;
		} else {

			return false;

		}
	}

	@Override
	public int hashCode() {
		return guid == null ? 0 : guid.hashCode();
	}

	public void setGuid(Long guid) {
		this.guid = guid;
	}

	public Long getGuid() {
		return guid;
	}

	@Override
	public String toString() {
		return "ODPKGuid [guid=" + guid + "]";
	}

	@Override
	public Object findMySelf(EntityManager em) {
		// Looks up the row for the runtime class by guid and falls back to this object when none
		// is found, so the result is never null.
		ODPKGuid obj = em.find(getClass(), guid);
		return obj == null ? this : obj;
	}

}
