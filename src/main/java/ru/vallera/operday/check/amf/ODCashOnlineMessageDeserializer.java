/*
 * Builds an ODCashOnlineMessage from an AMF object. A nested user object is handed to
 * UserEntityDeserializer, then fiscal number, fiscal sum and turnover are copied, with -1 mapped
 * to null for the two sums.
 */
package ru.vallera.operday.check.amf;

import flex.messaging.io.amf.ASObject;

import static ru.vallera.commons.amf.io.AmfUtils.*;
import ru.vallera.operday.check.ODCashOnlineMessage;
import ru.vallera.operday.check.ODUserEntity;

public class ODCashOnlineMessageDeserializer {
    public static ODCashOnlineMessage process(ASObject asObject) {

        ODCashOnlineMessage cashOnline = new ODCashOnlineMessage();

        // A missing user key gives null here and leaves the user null. A value that is not an
        // ASObject fails this cast with ClassCastException.
        ASObject userAsObject = (ASObject) asObject.get("user");

        final ODUserEntity user = userAsObject == null ? null : UserEntityDeserializer.process(userAsObject);
        cashOnline.setUser(user);

        cashOnline.setFiscalNum(getString(asObject, "fiscalNum"));
        cashOnline.setFiscalSum(getLong(asObject, "fiscalSum", -1L));
        // -1 is the fallback handed to getLong, so any -1, whether defaulted or actually sent, is
        // stored as null. Turnover below follows the same rule.
        if (cashOnline.getFiscalSum() == -1L) {
            cashOnline.setFiscalSum(null);
        }
        
        cashOnline.setTurnover(getLong(asObject, "turnover", -1L));
        if (cashOnline.getTurnover() == -1L) {
            cashOnline.setTurnover(null);
        }
        
        
        return cashOnline;
    }

}
