/*
 * Copies the cash number, shift number, shop index, document number and date from an AMF object
 * into a new FullDocumentDescription, one AMF key per setter, with no checks or defaults of its
 * own.
 */
package ru.vallera.operday.check.amf;

import flex.messaging.io.amf.ASObject;

import static ru.vallera.commons.amf.io.AmfUtils.*;
import ru.vallera.operday.transport.request.cash.FullDocumentDescription;

public class FullDocumentDescriptionDeserializer {
    public static FullDocumentDescription process(ASObject asObject) {
        FullDocumentDescription description = new FullDocumentDescription();
        
        description.setCashNum(getLong(asObject, "cashNum"));
        description.setShiftNum(getLong(asObject, "shiftNum"));
        description.setShopIndex(getLong(asObject, "shopIndex"));
        description.setDocNum(getLong(asObject, "docNum"));
        description.setDate(getDate(asObject, "date"));
        
        return description;
    }
}
