package ru.vallera.operday.exporter;

import javax.ejb.Local;

import ru.vallera.operday.exporter.vo.OperdayDocumentsCatalogVO;

/**
 * Turns the documents queued for the ERP export into export VOs.
 */
@Local
public interface OperdayDocumentsExporter {

    /**
     * Takes a batch of the queue: the VOs of its documents; the batch's rows are removed in the
     * caller's transaction, so a rollback puts them back.
     */
    OperdayDocumentsCatalogVO getDocumentsForExport();
}
