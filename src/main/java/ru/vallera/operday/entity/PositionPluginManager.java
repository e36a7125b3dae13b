/*
 * Converts a position received as an AMF ASObject into an ODPositionEntity, using the same naming
 * rule as payments. A plugin class processes the object when it exists, and without one the
 * serialized object is stored in a plain ODPositionEntity. The class keeps no state.
 */
package ru.vallera.operday.entity;

import flex.messaging.io.amf.ASObject;

import java.io.IOException;

import ru.vallera.commons.amf.io.Utils;
import ru.vallera.operday.check.ODPositionEntity;

public class PositionPluginManager {
    
    /**
     * Same lookup as for payments: OD plus className in ru.vallera.operday.check, which must
     * implement IPositionPlugin.
     */
    public static ODPositionEntity getPosition(ASObject asobj, String className) {
        Class clazz = null;
        try{
            clazz = Class.forName("ru.vallera.operday.check." + "OD" + className);
        } catch(Exception ex) {
            // no plugin class: keep the raw serialized object instead
            ODPositionEntity value = new ODPositionEntity();
            try {
                value.setASObject(Utils.serialize(asobj));
                return value;
            } catch (IOException ex1) {
                // Reached only when no plugin class is found and serialization also fails, so the
                // caller gets an unchecked exception whose message names both the class and the
                // object.
                throw new RuntimeException("Для класса " + className + " не найдет плагин и не удалось десериализировать ASObject " 
                        + asobj, ex);
            }
        }
        Object obj;
        try {
            // Needs a public no-argument constructor; a class that does not implement
            // IPositionPlugin throws ClassCastException at the cast below.
            obj = clazz.newInstance();
        } catch(Exception ex){
            throw new RuntimeException(ex);
        }
        return ((IPositionPlugin) obj).process(asobj);    
    }   

}
