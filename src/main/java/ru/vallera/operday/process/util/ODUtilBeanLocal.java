/*
 * Local EJB view of the operday utility bean: recording a file's processing outcome, id lookup by
 * guid and version, and handling cash document requests.
 */
package ru.vallera.operday.process.util;

import javax.ejb.Local;

import ru.vallera.operday.check.ODDocumentEntity;
import ru.vallera.operday.entity.CashDocRequestEntity;
import ru.vallera.operday.entity.ODInboundFileEntity;
import ru.vallera.operday.transport.processing.OperDayMessageProcessor;
import ru.vallera.pos.PKGeneratedGuidVersion;

@Local
public interface ODUtilBeanLocal {

    void changeMessageStatus(ODInboundFileEntity message, OperDayMessageProcessor.Status status);

    /**
     * Returns null when no row has the entity's guid and version.
     */
    Long getId(PKGeneratedGuidVersion entity);
    
    void checkRequestedDocument(ODDocumentEntity doc);
    
    boolean requestAlreadyExists(CashDocRequestEntity doc);

    void createRequest(CashDocRequestEntity request);

    void setCashDocRequestSent(CashDocRequestEntity request);
}
