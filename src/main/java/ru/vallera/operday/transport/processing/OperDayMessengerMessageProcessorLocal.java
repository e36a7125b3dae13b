/*
 * Local view with no methods, used to reference the messenger processor bean.
 */
package ru.vallera.operday.transport.processing;

import javax.ejb.Local;

@Local
public interface OperDayMessengerMessageProcessorLocal {
}
