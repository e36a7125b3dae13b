package ru.vallera.operday.process;

/**
 * Lifecycle pair for the operating day service; start may throw a checked exception.
 */
public interface OperDayServiceManagement {

	public void start() throws Exception;
	public void stop();
	
}
