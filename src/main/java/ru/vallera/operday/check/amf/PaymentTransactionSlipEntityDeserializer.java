/*
 * Creates a slip entity that holds only the textData string of the AMF object.
 * PaymentTransactionEntityDeserializer sets its transaction link and key afterwards.
 */
package ru.vallera.operday.check.amf;

import flex.messaging.io.amf.ASObject;

import static ru.vallera.commons.amf.io.AmfUtils.*;
import ru.vallera.operday.check.ODPaymentTransactionSlipEntity;

public class PaymentTransactionSlipEntityDeserializer {

    public static ODPaymentTransactionSlipEntity process(ASObject asObject) {
        ODPaymentTransactionSlipEntity slip = new ODPaymentTransactionSlipEntity();
        slip.setTextData(getString(asObject, "textData"));
        return slip;
    }
}
