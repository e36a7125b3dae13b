package ru.vallera.operday.process.documents.persistence;

import javax.ejb.Local;

import ru.vallera.operday.check.ODDocumentEntity;

/**
 * Local contract for linking an incoming document to entities already in the database.
 */
@Local
public interface ODDocumentPersister {

    /**
     * links the doc to the managed session and shift; returns null if the doc can't be linked
     */
    ODDocumentEntity persistDocument(ODDocumentEntity doc);

}
