/*
 * Plugin contract that turns a Flex AMF ASObject into an ODPositionEntity and exposes an extension
 * string.
 */
package ru.vallera.operday.entity;

import flex.messaging.io.amf.ASObject;

import ru.vallera.operday.check.ODPositionEntity;

public interface IPositionPlugin {

	public ODPositionEntity process(ASObject in);

	public String getExtensionString();

}
