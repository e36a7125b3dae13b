package ru.vallera.operday.process.sender;

import javax.ejb.Local;

import ru.vallera.operday.check.ODDocumentEntityVisitor;
import ru.vallera.operday.check.ODPaymentTransactionEntity;

/**
 * Queues saved documents and payment transactions for the export to the ERP.
 */
@Local
public interface ODDocumentsSenderLocal extends ODDocumentEntityVisitor {

	/**
	 * Payment transactions are not visited documents, so they have their own queueing method.
	 */
	public void sendTransactionToERPI(ODPaymentTransactionEntity transaction);
}
