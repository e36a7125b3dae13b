/*
 * Local business view of the sender bean; it declares no methods.
 */
package ru.vallera.operday.transport.sending.erpi;

import javax.ejb.Local;

@Local
public interface SenderFiscalInfoToCentrumLocal {

}
