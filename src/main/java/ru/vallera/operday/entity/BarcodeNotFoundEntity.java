package ru.vallera.operday.entity;

import javax.persistence.Entity;
import javax.persistence.Table;

import ru.vallera.operday.check.ODPKGenerated;
import ru.vallera.pos.operdaymessanger.message.cash.BarcodeNotFound;

/**
 * Stored copy of a BarcodeNotFound message: a barcode a cash could not find.
 */
@Entity
@Table(name = "od_messanger_barcode_not_found")
public class BarcodeNotFoundEntity extends ODPKGenerated {

    /**
     * The only stored field is the barcode; the message is read once, at construction.
     */
    private static final long serialVersionUID = -1935581541870066312L;

    private String barcode;

    public BarcodeNotFoundEntity() {
    }

    /**
     * Throws NullPointerException for a null message.
     */
    public BarcodeNotFoundEntity(BarcodeNotFound message) {
        this.barcode = message.getBarcode();
    }
}
