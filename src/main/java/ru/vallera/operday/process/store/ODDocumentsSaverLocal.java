/*
 * Local visitor interface for saving documents, with one extra call for storing a single payment
 * transaction.
 */
package ru.vallera.operday.process.store;

import javax.ejb.Local;

import ru.vallera.operday.check.ODDocumentEntityVisitor;
import ru.vallera.operday.check.ODPaymentTransactionEntity;

@Local
public interface ODDocumentsSaverLocal extends ODDocumentEntityVisitor {
    void savePaymentTransactionEntity(ODPaymentTransactionEntity paymentTransaction);
}
