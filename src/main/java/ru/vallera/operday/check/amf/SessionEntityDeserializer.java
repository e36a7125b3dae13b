/*
 * Builds an ODSessionEntity from an AMF object: its begin and end dates, plus a user built by
 * UserEntityDeserializer when the "user" value is an ASObject.
 */
package ru.vallera.operday.check.amf;

import flex.messaging.io.amf.ASObject;

import ru.vallera.commons.amf.io.AmfUtils;
import ru.vallera.operday.check.ODSessionEntity;
import ru.vallera.operday.check.ODUserEntity;

public class SessionEntityDeserializer {

	public static ODSessionEntity process(ASObject asObject) {
		ODSessionEntity session = new ODSessionEntity();

		
		session.setDateBegin( AmfUtils.getDate(asObject, "dateBegin") );
		session.setDateEnd( AmfUtils.getDate(asObject, "dateEnd") );

		// Any other value, including null, leaves the session without a user.
		if (asObject.get("user")!=null && asObject.get("user") instanceof ASObject){
			ASObject userAsObject = (ASObject) asObject.get("user");
			ODUserEntity user = UserEntityDeserializer.process(userAsObject);
			session.setUser(user);
		}
		
		return session;
	}

}
