// Stand-in of the children card payment plug-in entity (a plug-in module of the server).
package ru.vallera.operday.check;

import flex.messaging.io.amf.ASObject;

import javax.persistence.Entity;
import javax.persistence.Table;

import ru.vallera.operday.entity.IPaymentPlugin;

/**
 * Payment by a children's benefit bank card: payment class 1; the card is in its transactions.
 */
@Entity
@Table(name = "OD_Payment_ChildrenCard")
public class ODChildrenCardPaymentEntity extends ODPaymentEntity implements IPaymentPlugin {

    private static final long serialVersionUID = 8425208187920357214L;

    @Override
    public ODPaymentEntity process(ASObject in) {
        setPaymentClass(1);
        return this;
    }
}
