/*
 * Local EJB view of the fiscal-info re-request bean; it declares no methods.
 */
package ru.vallera.operday.transport.sending.erpi;

import javax.ejb.Local;

@Local
public interface ReRequestExistFiscalInfoLocal {
}
