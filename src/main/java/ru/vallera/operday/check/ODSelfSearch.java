package ru.vallera.operday.check;

import javax.persistence.EntityManager;

/**
 * Interfaces for jpa-classes for self search: finds the stored instance 
 * of the current object through the given <code>EntityManager</code>
 * 
 *
 */
public interface ODSelfSearch {
	
	/**
	 * Returns the stored instance that matches this object, or whatever the implementation decides
	 * when none is found.
	 */
	Object findMySelf(EntityManager entityManager);
}
