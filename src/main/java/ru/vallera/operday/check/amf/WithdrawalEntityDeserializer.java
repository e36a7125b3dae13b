/*
 * Builds an ODWithdrawalEntity from an AMF object. Shift and session data go through
 * EntityDeserializer.extractShiftAndSession and scalar fields through AmfUtils, and an optional
 * list of banknote counts becomes ODInventoryEntity objects, each with its banknote and currency.
 */
package ru.vallera.operday.check.amf;

import flex.messaging.io.ArrayCollection;
import flex.messaging.io.amf.ASObject;

import java.util.ArrayList;
import java.util.List;

import ru.vallera.commons.amf.io.AmfUtils;
import ru.vallera.operday.check.ODBankNoteEntity;
import ru.vallera.operday.check.ODCurrencyEntity;
import ru.vallera.operday.check.ODInventoryEntity;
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

		// the banknote inventory: count, banknote and its currency
		if (asObject.get("inventories") instanceof ArrayCollection) {
			List<ODInventoryEntity> inventories = new ArrayList<ODInventoryEntity>();
			for (Object o : (ArrayCollection) asObject.get("inventories")) {
				// Each element nests bankNote, which nests currency. count comes from the element,
				// value from bankNote, and guid and name from currency.
				ASObject bankNoteAsObject = (ASObject) ((ASObject) o).get("bankNote");
				ASObject currencyAsObject = (ASObject) bankNoteAsObject.get("currency");
				// A new currency entity is made for each element, so two elements with the same
				// guid yield two separate ODCurrencyEntity objects.
				ODCurrencyEntity currency = new ODCurrencyEntity();
				currency.setGuid( AmfUtils.getLong(currencyAsObject, "guid") );
				currency.setName( AmfUtils.getString(currencyAsObject, "name") );
				ODBankNoteEntity bankNote = new ODBankNoteEntity();
				bankNote.setValue( AmfUtils.getLong(bankNoteAsObject, "value") );
				bankNote.setCurrency(currency);
				ODInventoryEntity inventory = new ODInventoryEntity();
				inventory.setCount( AmfUtils.getLong((ASObject) o, "count") );
				inventory.setBankNote(bankNote);
				inventories.add(inventory);
			}
			// The resulting list keeps the element order of the AMF collection.
			withdrawal.setInventories(inventories);
		}
		
		return withdrawal;
	}


}
