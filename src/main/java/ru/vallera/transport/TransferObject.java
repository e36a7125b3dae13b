package ru.vallera.transport;

import java.io.Serializable;

/**
 * One document on its way between a cash register and the server: the payload (AMF bytes of a
 * document, or a message object), its kind ({@link DataTypesEnum} code) and whether it is to be
 * added (load) or removed.
 */
public class TransferObject implements Serializable {

    private static final long serialVersionUID = 1L;

    public Serializable serializableObject;

    public int objectType;

    public boolean load;

    public TransferObject(Serializable serializableObject) {
        this.serializableObject = serializableObject;
        // Every constructor marks the object for loading. A removal must set load to false
        // afterwards.
        this.load = true;
    }

    public TransferObject(Serializable serializableObject, int objectType) {
        this(serializableObject);
        // With the one-argument constructor, objectType stays 0, a value no DataTypesEnum code
        // uses.
        this.objectType = objectType;
    }
}
