package ru.vallera.commons.amf.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.ASObject;
import flex.messaging.io.amf.Amf3Input;
import flex.messaging.io.amf.Amf3Output;

/**
 * AMF3 codec of the documents a cash register sends. The cash-side classes are not on the server,
 * so objects are read as plain ASObjects that keep the sender's class name as their type.
 */
public class Utils {

    public static ASObject deserialize(byte[] data) throws IOException, ClassNotFoundException {
        // Null data fails as an IOException, the same as unreadable data, so callers handle one
        // kind of failure.
        if (data == null) {
            throw new IOException("No AMF data");
        }
        SerializationContext context = new SerializationContext();
        context.instantiateTypes = false;
        context.createASObjectForMissingType = true;
        Amf3Input input = new Amf3Input(context);
        input.setInputStream(new ByteArrayInputStream(data));
        Object object = input.readObject();
        // A top-level string, number or array is rejected, so callers can always use the AmfUtils
        // readers on the result.
        if (!(object instanceof ASObject)) {
            throw new IOException("AMF data holds no object: " + (object == null ? null : object.getClass().getName()));
        }
        return (ASObject) object;
    }

    public static byte[] serialize(Object object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Amf3Output output = new Amf3Output(new SerializationContext());
        output.setOutputStream(bytes);
        output.writeObject(object);
        // Flushed before toByteArray() so no bytes still buffered in the writer are lost.
        output.flush();
        return bytes.toByteArray();
    }
}
