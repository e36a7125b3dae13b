/*
 * Local visitor interface of the shift-closing bean, exposing its JNDI name as a constant.
 */
package ru.vallera.operday.process.shifts;

import javax.ejb.Local;

import ru.vallera.operday.check.ODDocumentEntityVisitor;

@Local
public interface OperDayShiftsManagerLocal extends ODDocumentEntityVisitor {
	public static final String JNDI_NAME = "OperDayShiftsManager";
}
