/*
 * Lists the three states a check can take.
 */
package ru.vallera.operday.check;

public enum ODCheckStatus {

	Registered,
	
	Cancelled,
	
	/**
	 * Отложенный чек
	 */
	Deferred

}
