// Stand-in of the bank card payment plug-in's transaction entity (a plug-in module of the server).
package ru.vallera.operday.check;

import flex.messaging.io.amf.ASObject;

import java.util.HashMap;
import java.util.Locale;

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

    /** The card, the terminal and the bank's answer, as the receipt card shows them. */
    @Override
    public HashMap<String, String> getPluginPropertiesForVisualisation(Locale locale) {
        HashMap<String, String> result = super.getPluginPropertiesForVisualisation(locale);
        put(result, "Card number", cardNumber);
        put(result, "Terminal", terminalId);
        put(result, "Bank", bankid);
        put(result, "Authorization code", authCode);
        put(result, "Response code", responseCode);
        put(result, "Result code", resultCode == null ? null : resultCode.toString());
        return result;
    }

    private static void put(HashMap<String, String> properties, String name, String value) {
        if (value != null) {
            properties.put(name, value);
        }
    }
}
