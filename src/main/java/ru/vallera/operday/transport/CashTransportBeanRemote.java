package ru.vallera.operday.transport;

import java.io.Serializable;

import javax.ejb.Remote;

import ru.vallera.transport.TransferObject;

/**
 * What a cash register calls on the server, over the HTTP transport servlet.
 */
@Remote
public interface CashTransportBeanRemote {

	/**
	 * Registers a documents file the cash put in the documents store.
	 *
	 * @param filePath the file's path relative to the store's URL (documents.files.access.url)
	 * @return the id of the inbound file row
	 */
	public Long registerDocument(String filePath, int shopNumber, int cashNumber, int docsCount);

	/**
	 * A ping: AMF bytes of the cash's online message (cashier, fiscal sum).
	 */
	public boolean savePingMessage(int shopNumber, int cashNumber, Serializable data);

	/**
	 * A stored receipt asked back by its AMF document description.
	 *
	 * @return the receipt as AMF bytes in a TransferObject, or null
	 */
	public Serializable getDocument(TransferObject transferObject);

	/**
	 * Stores a messenger event for the messenger processor.
	 */
	public boolean saveMessage(int shopNumber, int cashNumber, TransferObject transferObject);

	/**
	 * Whether the loyalty module holds a transaction for the receipt of an AMF document description.
	 */
	public boolean isLoyalTransactionExist(TransferObject transferObject);
}
