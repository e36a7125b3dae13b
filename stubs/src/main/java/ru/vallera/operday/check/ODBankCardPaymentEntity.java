// Stand-in of the bank card payment plug-in entity (a plug-in module of the server).
package ru.vallera.operday.check;

import flex.messaging.io.amf.ASObject;

import javax.persistence.Entity;
import javax.persistence.Table;

import ru.vallera.operday.entity.IPaymentPlugin;

/**
 * Payment by bank card: payment class 1; the card details are in its transactions.
 */
@Entity
@Table(name = "OD_Payment_BankCard")
public class ODBankCardPaymentEntity extends ODPaymentEntity implements IPaymentPlugin {

    private static final long serialVersionUID = 1718164580069932213L;

    @Override
    public ODPaymentEntity process(ASObject in) {
        setPaymentClass(1);
        return this;
    }
}
