/*
 * Builds an ODShiftEntity from an AMF shift object, then builds its starting session through
 * SessionEntityDeserializer. The shift's cash number is copied into that session, and its shop
 * index into the session's user.
 */
package ru.vallera.operday.check.amf;

import flex.messaging.io.amf.ASObject;

import ru.vallera.commons.amf.io.AmfUtils;
import ru.vallera.operday.check.ODSessionEntity;
import ru.vallera.operday.check.ODShiftEntity;

public class ShiftEntityDeserializer {

	private static String[] requiredFields = new String[]{
		"tabNum",
		"firstName",
		"lastName",
		"blocked"
	};

	private static String[][] requiredFieldGroups = new String[][]{
		{"magneticCard", "barCode", "password"}
	};

	public static ODShiftEntity process(ASObject asObject) {
		ODShiftEntity shift = new ODShiftEntity();
		
		
		shift.setShopIndex(AmfUtils.getLong(asObject, "shopIndex"));
		shift.setCashNum(AmfUtils.getLong(asObject, "cashNum"));
		shift.setEklzNum(AmfUtils.getString(asObject, "eklzNum"));
		shift.setFiscalNum(AmfUtils.getString(asObject, "fiscalNum"));
		shift.setNumShift(AmfUtils.getLong(asObject, "numShift"));
		shift.setRepair(AmfUtils.getBool(asObject, "repair"));
		shift.setShiftCreate(AmfUtils.getDate(asObject, "shiftCreate"));
		shift.setShiftOpen( AmfUtils.getDate(asObject, "shiftOpen") );
		
		// When only the open date is sent, it also serves as the creation date; a creation date
		// that is present is kept.
		if (shift.getShiftCreate() == null && shift.getShiftOpen() != null ) {
			shift.setShiftCreate(shift.getShiftOpen());
		}
		
		shift.setShiftClose( AmfUtils.getDate(asObject, "shiftClose") );
		shift.setShopIndex( AmfUtils.getLong(asObject, "shopIndex") );
		
		
		shift.setState( AmfUtils.getInt(asObject, "state") );
		shift.setSumCashBegin( AmfUtils.getLong(asObject, "sumCashBegin") );
		
		
		// sessionStart must hold an ASObject, because any other type throws ClassCastException at
		// this cast.
		ASObject sessionStartAsObject = (ASObject) asObject.get("sessionStart");
		ODSessionEntity session = SessionEntityDeserializer.process(sessionStartAsObject);
		
		// номер кассы переносим в сессию, номер магазина - в пользователя
		session.setCashNum( shift.getCashNum() );
		// This copying runs after cashNum and shopIndex are read above; a session without a user
		// keeps only the cash number.
		if (session.getUser() != null) {
			session.getUser().setShop( shift.getShopIndex() );
		}
		
		shift.setSessionStart(session);
		

		return shift;
	}

}
