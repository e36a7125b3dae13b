/*
 * Stateless bean with no behaviour, implementing an interface that declares no methods.
 */
package ru.vallera.operday.process.validation;

import javax.ejb.Stateless;

@Stateless
public class OperDayValidator implements OperDayValidatorLocal {
}
