/*
 * Local visitor interface of the bean that deletes stored documents.
 */
package ru.vallera.operday.process.store;

import javax.ejb.Local;

import ru.vallera.operday.check.ODDocumentEntityVisitor;

@Local
public interface ODDocumentsRemoverLocal extends ODDocumentEntityVisitor {
	
}
