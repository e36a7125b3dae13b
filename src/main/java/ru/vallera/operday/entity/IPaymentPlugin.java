/*
 * Plugin contract that turns a Flex AMF ASObject into an ODPaymentEntity.
 */
package ru.vallera.operday.entity;

import flex.messaging.io.amf.ASObject;

import ru.vallera.operday.check.ODPaymentEntity;

public interface IPaymentPlugin {

    ODPaymentEntity process(ASObject in);
}
