/*
 * Local view of the message saver, adding nothing to the visitor contract.
 */
package ru.vallera.operday.transport.processing;

import javax.ejb.Local;

import ru.vallera.pos.operdaymessanger.message.RequestVisitor;

@Local
public interface ODMessageSaverLocal extends RequestVisitor {

}
