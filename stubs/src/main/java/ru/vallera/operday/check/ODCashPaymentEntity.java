// Stand-in of the cash payment plug-in entity (a plug-in module of the server).
package ru.vallera.operday.check;

import flex.messaging.io.amf.ASObject;

import javax.persistence.Entity;
import javax.persistence.Table;

import ru.vallera.operday.entity.IPaymentPlugin;

/**
 * Payment in cash: payment class 0.
 */
@Entity
@Table(name = "OD_Payment_Cash")
public class ODCashPaymentEntity extends ODPaymentEntity implements IPaymentPlugin {

    private static final long serialVersionUID = -5032474563734406215L;

    @Override
    public ODPaymentEntity process(ASObject in) {
        setPaymentClass(0);
        return this;
    }
}
