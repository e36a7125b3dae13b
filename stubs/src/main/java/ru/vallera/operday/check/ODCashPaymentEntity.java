// Stand-in of the cash payment plug-in entity (a plug-in module of the server).
package ru.vallera.operday.check;

import flex.messaging.io.amf.ASObject;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import ru.vallera.commons.amf.io.AmfUtils;
import ru.vallera.operday.entity.IPaymentPlugin;

/**
 * Payment in cash: payment class 0; the cash gives change, the paid sum less the change is the
 * sum of the receipt.
 */
@Entity
@Table(name = "OD_Payment_Cash")
public class ODCashPaymentEntity extends ODPaymentEntity implements IPaymentPlugin {

    private static final long serialVersionUID = -5032474563734406215L;

    @Column(name = "changeSum")
    private Long change;

    @Override
    public ODPaymentEntity process(ASObject in) {
        setPaymentClass(0);
        change = AmfUtils.getLong(in, "change");
        return this;
    }

    @Override
    public boolean isChangeAvailable() {
        return true;
    }

    @Override
    public Long getFinalSum() {
        return change == null || getSumPay() == null ? getSumPay() : getSumPay() - change;
    }
}
