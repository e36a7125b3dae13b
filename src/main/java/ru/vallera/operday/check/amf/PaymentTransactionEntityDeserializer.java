/*
 * Builds a payment transaction from AMF. PaymentPluginManager chooses the concrete
 * ODPaymentTransactionEntity from the discriminator key, and the common fields are copied. Each
 * slip is parsed by PaymentTransactionSlipEntityDeserializer, linked back to the transaction and
 * numbered by its position. PurchaseEntityDeserializer calls this for each entry of a purchase's
 * transactions list.
 */
package ru.vallera.operday.check.amf;

import flex.messaging.io.ArrayCollection;
import flex.messaging.io.amf.ASObject;

import java.util.ArrayList;

import static ru.vallera.commons.amf.io.AmfUtils.*;
import ru.vallera.operday.check.ODPaymentTransactionEntity;
import ru.vallera.operday.check.ODPaymentTransactionSlipEntity;
import ru.vallera.operday.check.ODPaymentTransactionSlipEntityPK;
import ru.vallera.operday.entity.PaymentPluginManager;

public class PaymentTransactionEntityDeserializer {

    public static ODPaymentTransactionEntity process(ASObject asObject) {
        String paymentTransactionType = getString(asObject, "discriminator");
        // The discriminator drives both the subtype choice here and the discriminator value stored
        // below.
        ODPaymentTransactionEntity transaction = PaymentPluginManager.getPaymentTransactionType(asObject, paymentTransactionType);
        transaction.setShopIndex(getLong(asObject, "shopIndex"));
        transaction.setCashNum(getLong(asObject, "cashNum"));
        transaction.setNumShift(getLong(asObject, "numShift"));
        transaction.setCashGuid(getLong(asObject, "cashGuid"));
        transaction.setDiscriminator(paymentTransactionType);
        transaction.setCreateTime(getDate(asObject, "createTime"));
        transaction.setSumPay(getLong(asObject, "sumPay"));
        //slips
        if (asObject.get("slips") != null && asObject.get("slips") instanceof ArrayCollection) {
            ArrayCollection slips = (ArrayCollection) asObject.get("slips");
            if (slips != null && !slips.isEmpty()) {
                for (Object slipObject : slips) {
                    // Every slip element is cast to ASObject, so a slip of any other type throws
                    // ClassCastException.
                    ODPaymentTransactionSlipEntity slip = PaymentTransactionSlipEntityDeserializer.process((ASObject)slipObject);
                    slip.setPaymentTransactionEntity(transaction);
                    // The slip list is created lazily on the first slip. A transaction without
                    // slips keeps whatever list the plugin manager left, possibly null.
                    if(transaction.getSlips() == null) {
                        transaction.setSlips(new ArrayList<ODPaymentTransactionSlipEntity>());
                    }
                    // The key is the list size before adding, so slips are numbered 0, 1, 2 in
                    // arrival order. If the plugin manager already put slips in the list,
                    // numbering continues after them.
                    slip.setPaymentTransactionSlipEntityPK(new ODPaymentTransactionSlipEntityPK(transaction.getSlips().size()));
                    transaction.getSlips().add(slip);
                }
            }
        }       
        
         
        return transaction;
    }
}
