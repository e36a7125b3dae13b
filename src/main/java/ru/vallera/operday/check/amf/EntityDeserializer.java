package ru.vallera.operday.check.amf;

import flex.messaging.io.amf.ASObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.operday.check.ODDocumentEntity;
import ru.vallera.operday.check.ODSessionEntity;
import ru.vallera.operday.check.ODShiftEntity;
import ru.vallera.transport.DataTypesEnum;

public class EntityDeserializer {

    /** Логирование */
    private static final Logger LOG = LoggerFactory.getLogger(EntityDeserializer.class);

    /**
     * Copies the shift and session maps into the document; either one is skipped when its key is
     * absent or is not an ASObject.
     */
    public static void extractShiftAndSession(ODDocumentEntity doc, ASObject asObject) {
        ODShiftEntity shift = null;

        // обработка shift
        if (asObject.get("shift") != null && asObject.get("shift") instanceof ASObject) {
            ASObject shiftAsObject = (ASObject) asObject.get("shift");

            shift = ShiftEntityDeserializer.process(shiftAsObject);

            LOG.info("Document shift after deserealize: {}", shift);
            doc.setShift(shift);
        }

        // The session is handled after the shift because it takes its cash number and the user's
        // shop from the shift parsed above; without a shift those stay as the session deserializer
        // set them.
        if (asObject.get("session") != null && asObject.get("session") instanceof ASObject) {
            ASObject sessionAsObject = (ASObject) asObject.get("session");

            final ODSessionEntity session = SessionEntityDeserializer.process(sessionAsObject);

            doc.setSession(session);
            if (shift != null) {
                session.setCashNum(shift.getCashNum());
                if (session.getUser() != null) {
                    session.getUser().setShop(shift.getShopIndex());
                }
            }
        }

    }

    /**
     * Валидация обязательных полей
     * 
     * @return true если валидация по объекту пройдена и false - в противном случае (т.к. не получено одно из требуемых полей и т.п.)
     */
    public static boolean validate(
            ASObject asObject,
            String[] requiredFields,
            String[][] requiredFieldGroups) {
        // With a null type the type check in the full overload passes, so only the field rules
        // apply.
        return EntityDeserializer.validate(asObject, requiredFields, requiredFieldGroups, null, null);
    }

    /**
     * Валидация обязательных полей
     * 
     * @param type
     *            - идентификатор получаемой версии класса, соответствующее идентификатору DataTypesEnum(соотв. ID класса), дополнительное поле
     * @param requiredType
     *            - проверяемый тип(который мы ожидаем)
     * @return true если валидация по объекту пройдена и false - в противном случае (т.к. не получено одно из требуемых полей и т.п.)
     */
    public static boolean validate(
            ASObject asObject,
            String[] requiredFields,
            String[][] requiredFieldGroups,
            Integer type,
            DataTypesEnum requiredType) {
        // Compares an Integer with the code field; when type is null, every object of any version
        // passes this check.
        if (type == null || type == requiredType.code) {
            // Each required field must be present and non-null; the first missing one fails
            // validation.
            for (String field : requiredFields) {
                if (asObject.get(field) == null) {
                    return false;
                }
            }

            // Each group needs at least one non-null member; an empty group always fails, and an
            // empty group array adds no rule.
            for (String[] requiredGroup : requiredFieldGroups) {
                boolean hasOne = false;
                for (String groupField : requiredGroup) {
                    if (asObject.get(groupField) != null) {
                        hasOne = true;
                    }
                }

                if (!hasOne) {
                    return false;
                }
            }

            return true;
        } else {
            return false;
        }
    }
}
