/*
 * Turns an AMF object describing an introduction into an ODIntroductionEntity. Shift and session
 * are attached first through EntityDeserializer.extractShiftAndSession, then the scalar fields are
 * copied key by key.
 */
package ru.vallera.operday.check.amf;

import flex.messaging.io.amf.ASObject;

import static ru.vallera.commons.amf.io.AmfUtils.*;
import ru.vallera.operday.check.ODIntroductionEntity;

public class IntroductionEntityDeserializer {

    /**
     * обработка внесения
     *
     * @param asObject
     *            amf объект, представляющий внесение
     * @return сущность внесения, pojo
     */
    public static ODIntroductionEntity process(ASObject asObject) {

        ODIntroductionEntity introduction = new ODIntroductionEntity();

        // Runs before the scalar fields. It sets shift and session only when those keys hold
        // nested ASObjects, so either may stay unset on the returned entity.
        EntityDeserializer.extractShiftAndSession(introduction, asObject);

        introduction.setId(getLong(asObject, "id"));
        introduction.setDateCommit(getDate(asObject, "dateCommit"));
        introduction.setDateCreate(getDate(asObject, "dateCreate"));
        introduction.setFiscalDocNum(getString(asObject, "fiscalDocNum"));
        introduction.setNumber(getLong(asObject, "number"));
        // The base-currency amount and the amount in the document currency come from separate
        // keys; neither is computed from the other here.
        introduction.setValueBaseCurrency(getLong(asObject, "valueBaseCurrency"));
        introduction.setValue(getLong(asObject, "value"));
        introduction.setWasBefore(getLong(asObject, "wasBefore"));
        introduction.setCurrency(getString(asObject, "currency"));

        return introduction;
    }
}
