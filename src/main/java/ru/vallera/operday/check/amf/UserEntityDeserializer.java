/*
 * Builds an ODUserEntity from the name fields of an AMF user object and stores tabNum as text,
 * whatever its wire type.
 */
package ru.vallera.operday.check.amf;

import flex.messaging.io.amf.ASObject;

import ru.vallera.commons.amf.io.AmfUtils;
import ru.vallera.operday.check.ODUserEntity;

public class UserEntityDeserializer {

	public static ODUserEntity process(ASObject asObject) {
		ODUserEntity userEntity = new ODUserEntity();

		userEntity.setFirstName( AmfUtils.getString(asObject, "firstName") );
		userEntity.setLastName( AmfUtils.getString(asObject, "lastName") );
		userEntity.setMiddleName( AmfUtils.getString(asObject, "middleName") );
		
		if ( asObject != null ) {
			// A String tabNum is kept as is; any other value is read as a Long and formatted, so
			// 1234 becomes "1234".
			if ( asObject.get("tabNum") instanceof String)
				userEntity.setTabNum( AmfUtils.getString(asObject, "tabNum") );
			else
				userEntity.setTabNum( AmfUtils.getLong(asObject, "tabNum").toString() );
		}
		
		return userEntity;
	}

}
