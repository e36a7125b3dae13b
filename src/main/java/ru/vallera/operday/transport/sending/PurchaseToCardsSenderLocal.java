/*
 * Local EJB view of the purchase-to-cards sender; it declares no methods.
 */
package ru.vallera.operday.transport.sending;

import javax.ejb.Local;

@Local
public interface PurchaseToCardsSenderLocal {
}
