package ru.vallera.operday.check;

/**
 * Statuse for trying to send checks from cash to upper systems
 * 
 *
 */
public enum ODSentToServerStatus {
	NO_SENT,
	WAIT_ACKNOWLEDGEMENT,
	SENT,
	SENT_ERROR,
	//требуется перезапросить информацию с сервера
	REQUESTED;
	
}
