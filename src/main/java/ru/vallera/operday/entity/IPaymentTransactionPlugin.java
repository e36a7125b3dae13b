/*
 * Plugin contract that turns a Flex AMF ASObject into an ODPaymentTransactionEntity.
 */
package ru.vallera.operday.entity;

import flex.messaging.io.amf.ASObject;

import ru.vallera.operday.check.ODPaymentTransactionEntity;

public interface IPaymentTransactionPlugin {

    ODPaymentTransactionEntity process(ASObject in);
}
