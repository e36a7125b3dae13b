package ru.vallera.operday.check.amf;

import flex.messaging.io.amf.ASObject;

import ru.vallera.commons.amf.io.AmfUtils;
import ru.vallera.operday.check.ODWithdrawalEntity;

public class WithdrawalEntityDeserializer {
	
	private static String[] requiredFields = new String[]{
		"firstName"
	};
	
	private static String[][] requiredFieldGroups = new String[][]{
		{"firstName"}
	};
	
	public static ODWithdrawalEntity process(ASObject asObject) {
		ODWithdrawalEntity withdrawal = new ODWithdrawalEntity();

		EntityDeserializer.extractShiftAndSession(withdrawal, asObject);

		withdrawal.setDateCommit( AmfUtils.getDate(asObject, "dateCommit") );
		withdrawal.setDateCreate( AmfUtils.getDate(asObject, "dateCreate") );
		withdrawal.setFiscalDocNum( AmfUtils.getString(asObject, "fiscalDocNum") );
		withdrawal.setNumber( AmfUtils.getLong(asObject, "number") );
		withdrawal.setSumCoins( AmfUtils.getLong(asObject, "sumCoins") );
		withdrawal.setValueBaseCurrency( AmfUtils.getLong(asObject, "valueBaseCurrency") );

		withdrawal.setId( AmfUtils.getLong(asObject, "id") );
		withdrawal.setValue( AmfUtils.getLong(asObject, "value") );
		withdrawal.setWasBefore( AmfUtils.getLong(asObject, "wasBefore") );

		withdrawal.setCurrency( AmfUtils.getString(asObject, "currency") );

		
		return withdrawal;
	}


}
