// Stand-in of the children card payment plug-in's transaction entity (a plug-in module of the server).
package ru.vallera.operday.check;

import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Authorisation of a children's card payment; a bank card transaction, so the check filters find
 * its card number in the same column.
 */
@Entity
@Table(name = "od_payment_transaction_childrencard")
public class ODChildrenCardPaymentTransactionEntity extends ODBankCardPaymentTransactionEntity {

    private static final long serialVersionUID = 5580214707963124931L;
}
