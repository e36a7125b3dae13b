/*
 * Local EJB view of the cash-desk message sender, holding its JNDI name and packet data type.
 */
package ru.vallera.operday.transport.sending;

import javax.ejb.Local;

@Local
public interface MessengerMessageSenderLocal {

	static final String JNDI_NAME = "SET/Operday/MessengerMessageSender";
	static final String DATA_TYPE = "OPERDAY_TO_CASH";
	
	void sendMessage(String line, int shopIndex, int numCash);
}
