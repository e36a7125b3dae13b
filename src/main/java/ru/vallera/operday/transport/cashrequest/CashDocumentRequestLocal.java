/*
 * Local interface that holds the bean's JNDI name and the outgoing packet data type.
 */
package ru.vallera.operday.transport.cashrequest;

import javax.ejb.Local;

@Local
public interface CashDocumentRequestLocal {
    String JNDI_NAME = "SET/CashDocumentRequest";
    String DATA_TYPE = "OPERDAY_TO_CASH";
}
