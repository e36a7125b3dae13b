/*
 * Local view of the cash transport bean, exposing its remote operations.
 */
package ru.vallera.operday.transport.listening;

import javax.ejb.Local;

import ru.vallera.operday.transport.CashTransportBeanRemote;

@Local
public interface CashTransportBeanLocal extends CashTransportBeanRemote {

}
