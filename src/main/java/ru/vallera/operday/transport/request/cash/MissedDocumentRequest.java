package ru.vallera.operday.transport.request.cash;

import java.io.Serializable;
import java.util.List;

/**
 * Asks a cash register to send again the documents the server has not received.
 */
public class MissedDocumentRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<DocumentDescription> documents;

    public List<DocumentDescription> getDocuments() {
        return documents;
    }

    /**
     * The list is kept as given, not copied, so the caller's later changes show here. It is null
     * until set.
     */
    public void setDocuments(List<DocumentDescription> documents) {
        this.documents = documents;
    }
}
