/*
 * Local view that supplies the name of the report regeneration queue.
 */
package ru.vallera.operday.process;

import javax.ejb.Local;

@Local
public interface QueueManager {

	public String getReportsRegenerationQueueName();
	
}
