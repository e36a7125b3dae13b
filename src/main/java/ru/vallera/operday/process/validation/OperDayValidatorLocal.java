/*
 * Local EJB interface that declares no methods; OperDayValidator implements it.
 */
package ru.vallera.operday.process.validation;

import javax.ejb.Local;

@Local
public interface OperDayValidatorLocal {

}
