// Stand-in of the bank card payment plug-in's transaction entity (a plug-in module of the server).
package ru.vallera.operday.check;

import flex.messaging.io.amf.ASObject;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import ru.vallera.commons.amf.io.AmfUtils;

/**
 * Bank authorisation of a card payment, searched by the check filters.
 */
@Entity
@Table(name = "od_payment_transaction_bankcard")
public class ODBankCardPaymentTransactionEntity extends ODPaymentTransactionEntity {

    private static final long serialVersionUID = -3360839925302385866L;

    @Column(name = "bankid")
    private String bankid;

    @Column(name = "resultCode")
    private Long resultCode;

    @Column(name = "terminalId")
    private String terminalId;

    @Column(name = "authCode")
    private String authCode;

    @Column(name = "responseCode")
    private String responseCode;

    @Column(name = "cardNumber")
    private String cardNumber;

    @Override
    public ODPaymentTransactionEntity process(ASObject object) {
        bankid = AmfUtils.getString(object, "bankid");
        resultCode = AmfUtils.getLong(object, "resultCode");
        terminalId = AmfUtils.getString(object, "terminalId");
        authCode = AmfUtils.getString(object, "authCode");
        responseCode = AmfUtils.getString(object, "responseCode");
        cardNumber = AmfUtils.getString(object, "cardNumber");
        return this;
    }
}
