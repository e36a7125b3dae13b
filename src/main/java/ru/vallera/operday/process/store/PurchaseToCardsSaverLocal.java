/*
 * Local visitor interface of the bean that stores purchase messages for Cards.
 */
package ru.vallera.operday.process.store;

import javax.ejb.Local;

import ru.vallera.operday.check.ODDocumentEntityVisitor;

@Local
public interface PurchaseToCardsSaverLocal extends ODDocumentEntityVisitor {
}
