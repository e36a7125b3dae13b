/*
 * Local view exposing only the purge of old inbound document files.
 */
package ru.vallera.operday.transport.processing;

import javax.ejb.Local;

@Local
public interface OperDayMessageProcessorLocal {
	public void removeOldInputFiles();
}
