/*
 * Local contract for processing one transfer object, reporting OK, ERROR or SHUTDOWN as outcome.
 */
package ru.vallera.operday.process.documents;

import javax.ejb.Local;

import ru.vallera.transport.TransferObject;

@Local
public interface DocumentManagerLocal {

    DocumentProcessingStatus processDocument(TransferObject object);

    public static enum DocumentProcessingStatus { OK, ERROR, SHUTDOWN };
}
