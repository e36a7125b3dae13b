/*
 * Converts an AMF position into the ODPositionEntity subtype that PositionPluginManager picks from
 * the simple class name of the AMF type, and fills the position fields. It then builds a separate
 * ODProductEntity from keys of the same flat object and attaches it. Insert type names are turned
 * into enum ordinals. The product measure comes either from a top-level measureCode or from a
 * nested measure object. PurchaseEntityDeserializer calls this for every element of a purchase's
 * positions list.
 */
package ru.vallera.operday.check.amf;

import flex.messaging.io.amf.ASObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static ru.vallera.commons.amf.io.AmfUtils.*;
import ru.vallera.operday.check.ODMeasureEntity;
import ru.vallera.operday.check.ODPositionEntity;
import ru.vallera.operday.check.ODProductEntity;
import ru.vallera.operday.entity.PositionPluginManager;
import ru.vallera.pos.check.InsertType;

public class PositionEntityDeserializer {

    /** Логирование */
    private static final Logger log = LoggerFactory.getLogger(PositionEntityDeserializer.class);

    private static String[] requiredFields = {
        "number"};

    private static String[][] requiredFieldGroups = {
        {
            "number"}};

    public static ODPositionEntity process(ASObject asObject) {
        // asObject.getType() must be non-null, or getSimpleClassName throws NullPointerException.
        String positionType = getSimpleClassName(asObject.getType());
        ODPositionEntity position = PositionPluginManager.getPosition(asObject, positionType);

        position.setNumber(getLong(asObject, "number"));
        position.setDateCommit(getDate(asObject, "dateTime"));
        position.setCalculateDiscount(getBool(asObject, "calculateDiscount"));
        position.setQnty(getLong(asObject, "qnty"));
        position.setSum(getLong(asObject, "sum"));
        position.setSumDiscount(getLong(asObject, "sumDiscount"));
        position.setDeleted(getBool(asObject, "deleted"));
        // Copied only when sent; otherwise the entity keeps its own value.
        if (asObject.get("numberInOriginal") != null) {
            position.setNumberInOriginal(getLong(asObject, "numberInOriginal"));
        }
        position.setSoftCheckNumber(getString(asObject, "softCheckNumber"));

        // The insert type arrives as an InsertType constant name and is stored as that constant's
        // ordinal. A null name leaves insertType unset.
        String insertTypeName = getString(asObject, "insertType");
        if (insertTypeName != null) {
            try {
                InsertType type = InsertType.valueOf(insertTypeName);
                position.setInsertType(type.ordinal());

            } catch (Exception e) {
                log.error("Cannot get ordinal value for InsertType = " + insertTypeName);
                position.setInsertType(0);
            }
        }
        position.setNdsSum(getLong(asObject, "ndsSum"));
        position.setPriceEnd(getLong(asObject, "priceEnd"));
        position.setSuccessProcessed(getBool(asObject, "successProcessed"));
        log.debug(String.format("[OperDay] Position successProcessed value from cash: %s", position.isSuccessProcessed()));

        // Product data is read from the same AMF object as the position, not from a nested object.
        ODProductEntity productEntity = new ODProductEntity();

        productEntity.setItem(getString(asObject, "item"));
        productEntity.setName(getString(asObject, "name"));
        productEntity.setBarCode(getString(asObject, "barCode"));
        productEntity.setNdsClass(getString(asObject, "ndsClass"));
        productEntity.setDepartNumber(getLong(asObject, "departNumber"));
        productEntity.setNds(getDouble(asObject, "nds"));
        productEntity.setTypePriceNumber(getInt(asObject, "typePriceNumber"));
        productEntity.setPriceStart(getLong(asObject, "priceStart"));
        productEntity.setDiscriminator(getString(asObject, "productType"));
        productEntity.setCategoryMask(getShort(asObject, "categoryMask"));
        // 0.0 is the getDouble fallback for precision.
        productEntity.setPrecision(getDouble(asObject, "precision", 0.0));
        String measureCode = getString(asObject, "measureCode");
        String measureName = null;
        log.debug("measureCode: [{}]", measureCode);

        // A nested measure object replaces the top-level measureCode, even when its own code is
        // null. It is also the only source of a measure name.
        if (asObject.get("measure") != null && asObject.get("measure") instanceof ASObject) {
            ASObject measure = (ASObject) asObject.get("measure");
            measureCode = getString(measure, "code");
            measureName = getString(measure, "name");
            log.debug("measure code: [{}], measure name : [{}]", measureCode, measureName);
        }

        // A measure entity is built only when some code exists. A top-level measureCode of X with
        // no nested measure yields code X and a null name, and a null code leaves the product
        // without a measure.
        if (measureCode != null) {
            ODMeasureEntity measure = new ODMeasureEntity();
            measure.setCode(measureCode);
            measure.setName(measureName);
            productEntity.setMeasure(measure);
        }

        // The guard makes the long format string and its getter calls run only when debug logging
        // is on.
        if (log.isDebugEnabled()) {
            log.debug(String.format("The position refers to product [item: %s, name: %s, measure-code: %s, bar-code: %s, "
                    + "nds-class: %s, depart-number: %s, nds: %s, type-price-number: %s, price-start: %s, discriminator: %s]",
                    productEntity.getItem(),
                    productEntity.getName(),
                    productEntity.getMeasure() == null ? "(NULL)" : productEntity.getMeasure().getCode(),
                    productEntity.getBarCode(),
                    productEntity.getNdsClass(),
                    productEntity.getDepartNumber(),
                    productEntity.getNds(),
                    productEntity.getTypePriceNumber(),
                    productEntity.getPriceStart(),
                    productEntity.getDiscriminator()));
        }
        position.setProduct(productEntity);


        return position;
    }

    /**
     * Возвращает имя класса с обрезанными значениями namespace
     * 
     * @param fullClassName
     *            полное имя класса
     * @return имя класса без namespaces
     */
    private static String getSimpleClassName(String fullClassName) {
        // lastIndexOf returns -1 for a name without dots, so the whole string is returned. For
        // a.b.C the result is C.
        return fullClassName.substring(fullClassName.lastIndexOf(".") + 1);
    }

}
