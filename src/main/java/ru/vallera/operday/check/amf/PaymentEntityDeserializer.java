/*
 * Converts an AMF payment object into the ODPaymentEntity subtype that PaymentPluginManager picks
 * for its paymentType, then fills the common fields. Nested transactions become stubs that carry
 * only cashGuid. PurchaseEntityDeserializer later swaps each stub for the fully parsed purchase
 * transaction with the same cashGuid.
 */
package ru.vallera.operday.check.amf;

import flex.messaging.io.ArrayCollection;
import flex.messaging.io.amf.ASObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static ru.vallera.commons.amf.io.AmfUtils.*;
import ru.vallera.operday.check.ODPaymentEntity;
import ru.vallera.operday.check.ODPaymentTransactionEntity;
import ru.vallera.operday.entity.PaymentPluginManager;

public class PaymentEntityDeserializer {

    private static final Logger log = LoggerFactory.getLogger(PaymentEntityDeserializer.class);
    
    private static String[] requiredFields = {
        "baseCurrency",
        "currency",
        "sumPay"};

    private static String[][] requiredFieldGroups = {
        {
            "baseCurrency",
            "currency",
            "sumPay"}};

    public static ODPaymentEntity process(ASObject asObject) {
        String paymentType = getString(asObject, "paymentType");
        // The plugin manager gets the whole AMF object along with the type, so fields specific to
        // a subtype are read there. paymentType is read again below and stored on the entity.
        ODPaymentEntity payment = PaymentPluginManager.getPayment(asObject, paymentType);

        payment.setBaseCurrency(getString(asObject, "baseCurrency"));
        payment.setCurrency(getString(asObject, "currency"));
        payment.setDateCommit(getDate(asObject, "dateCommit"));
        payment.setDateCreate(getDate(asObject, "dateCreate"));
        payment.setPaymentStatus(getInt(asObject, "paymentStatus"));
        payment.setPaymentType(getString(asObject, "paymentType"));
        payment.setSumPay(getLong(asObject, "sumPay"));
        payment.setSumPayBaseCurrency(getLong(asObject, "sumPayBaseCurrency"));
        payment.setNumber(getLong(asObject, "number"));
        // Set only when the key is present; otherwise the entity keeps its own value.
        if (asObject.get("originalPaymentNumber") != null) {
            payment.setOriginalPaymentNumber(getLong(asObject, "originalPaymentNumber"));
        }
        
        
        
        //transactions  
        if (asObject.get("transactions") != null && asObject.get("transactions") instanceof ArrayCollection) {
            ArrayCollection transactions = (ArrayCollection) asObject.get("transactions");
            if (transactions != null && !transactions.isEmpty()) {
                // Each element must be an ASObject or the cast throws ClassCastException. Only
                // cashGuid is kept, because PurchaseEntityDeserializer resolves the link by
                // cashGuid against the purchase's own transaction list.
                for (Object transaction : transactions) {
                    ODPaymentTransactionEntity paymentTransaction = new ODPaymentTransactionEntity();
                    paymentTransaction.setCashGuid(getLong((ASObject)transaction, "cashGuid"));
                    payment.getTransactions().add(paymentTransaction);
                }
            }
        }       
        // successProcessed is read after the transactions and logged at debug level, as the cash
        // sent it.
        payment.setSuccessProcessed(getBool(asObject, "successProcessed"));
        
        log.debug(String.format("[OperDay] Payment successProcessed value from cash: %s",payment.isSuccessProcessed()));
        return payment;
    }
}
