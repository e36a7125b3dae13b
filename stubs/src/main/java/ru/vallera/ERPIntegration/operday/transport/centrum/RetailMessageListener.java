/*
 * Stand-in of the central server's ERP integration: registers the files of operating day
 * documents a shop server has uploaded to the central file server.
 */
package ru.vallera.ERPIntegration.operday.transport.centrum;

import javax.ejb.Remote;

@Remote
public interface RetailMessageListener {

    /**
     * Registers an uploaded file (path relative to the file server root, e.g.
     * erpi/1/od_to_erp_docs_of_....zip) of a shop with its number of documents.
     *
     * @return the registration number; null if the registration failed
     */
    Long registerOperdayDocuments(String fileName, int shop, int docsCount);
}
