/*
 * Messenger event that carries only the unknown barcode, passed in once at construction and read
 * back through getBarcode.
 */
package ru.vallera.pos.operdaymessanger.message.cash;

import ru.vallera.pos.operdaymessanger.message.Request;
import ru.vallera.pos.operdaymessanger.message.RequestVisitor;
import ru.vallera.pos.operdaymessanger.message.RequestVisitorInterface;

/**
 * The cash scanned a barcode it does not know.
 */
public class BarcodeNotFound extends Request implements RequestVisitorInterface {

    private static final long serialVersionUID = 1L;

    private String barcode;

    public BarcodeNotFound(String barcode) {
        this.barcode = barcode;
    }

    public String getBarcode() {
        return barcode;
    }

    @Override
    public void acceptVisitor(RequestVisitor visitor) {
        // The static type of this selects the visit(BarcodeNotFound) overload.
        visitor.visit(this);
    }
}
