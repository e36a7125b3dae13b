/*
 * Stateless bean that returns a fixed JNDI name for the report regeneration queue.
 */
package ru.vallera.operday.process;

import javax.ejb.Stateless;

@Stateless(name = "SET/OperDay/QueueManager")
public class QueueManagerBean implements QueueManager {

	@Override
	public String getReportsRegenerationQueueName() {
		// The queue name is a constant, so changing it means changing this code.
		return "java:/queue/OD_REPORTS_REGENERATION_REQUEST";
	}

}
