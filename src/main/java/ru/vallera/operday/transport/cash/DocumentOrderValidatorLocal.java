/*
 * Empty local interface under which the missing-document validator singleton is registered.
 */
package ru.vallera.operday.transport.cash;

import javax.ejb.Local;

@Local
public interface DocumentOrderValidatorLocal {
}
