/*
 * Turns a payment or payment transaction received as an AMF ASObject into an entity by loading a
 * class named from className under ru.vallera.operday.check and passing the object to that class's
 * process method. A payment with no matching class falls back to a generic ODPaymentEntity that
 * holds the serialized object, while a transaction with no matching class gets an empty
 * ODPaymentTransactionEntity. Both methods are static and keep no state.
 */
package ru.vallera.operday.entity;

import flex.messaging.io.amf.ASObject;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.commons.amf.io.Utils;
import ru.vallera.operday.check.ODPaymentEntity;
import ru.vallera.operday.check.ODPaymentTransactionEntity;

public class PaymentPluginManager {
    private static final Logger log = LoggerFactory.getLogger(PaymentPluginManager.class);
    
    /**
     * Looks up ru.vallera.operday.check.OD plus className; e.g. "CashPaymentEntity" gives
     * ODCashPaymentEntity, which must implement IPaymentPlugin.
     */
    public static ODPaymentEntity getPayment(ASObject asobj, String className) {
        Class clazz = null;
        try{
            // Any exception from the lookup, such as ClassNotFoundException, sends the payment
            // down the fallback path.
            clazz = Class.forName("ru.vallera.operday.check." + "OD" + className);
        } catch (Exception ex) {
            // no plugin class: keep the raw serialized object instead
            ODPaymentEntity value = new ODPaymentEntity();
            try {
                value.setASObject(Utils.serialize(asobj));
                // The name is compared ignoring case, so "cashpaymententity" gives payment class 0
                // and any other name gives 1.
                if (className.equalsIgnoreCase("CashPaymentEntity")) {
                    value.setPaymentClass(0);
                } else {
                    value.setPaymentClass(1);
                }
                return value;
            } catch (IOException ex1) {
                throw new RuntimeException("Для класса " + className + " не найдет плагин и не удалось десериализировать ASObject " + asobj, ex);
            }
        }
        Object obj;
        try {
            // Needs a public no-argument constructor; a class that loads but does not implement
            // IPaymentPlugin fails with ClassCastException at the cast below.
            obj = clazz.newInstance();
        } catch (Exception ex){
            throw new RuntimeException(ex);
        }
        return ((IPaymentPlugin) obj).process(asobj);    
    }
    
    public static ODPaymentTransactionEntity getPaymentTransactionType(ASObject asobj, String className) {
        Class clazz = null;
        try{      
            // Every "Entity" in the name is removed, not only a trailing one: "CashPaymentEntity"
            // becomes ru.vallera.operday.check.ODCashPaymentTransactionEntity. The parameter is
            // reassigned, so the log messages show the full class name.
            className = "ru.vallera.operday.check." + "OD" 
                    + className.replace("Entity", "") + "TransactionEntity";
            clazz = Class.forName(className);
        } catch (Exception ex) {
            log.error("Cannot load payment transaction class :" + className);
            // A missing transaction class is logged and an empty entity is returned, so the caller
            // gets no exception in this case.
            return new ODPaymentTransactionEntity();
        }
        Object obj; 
        try {
            obj = clazz.newInstance();
        } catch (Exception ex) {
            log.error("Cannot instance payment transaction class :" + className, ex);
            throw new RuntimeException(ex);
        }
        // A loaded class that does not implement IPaymentTransactionPlugin throws
        // ClassCastException here.
        return ((IPaymentTransactionPlugin) obj).process(asobj);    
    }
}
