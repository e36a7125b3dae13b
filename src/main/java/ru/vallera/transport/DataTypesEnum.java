package ru.vallera.transport;

/**
 * Kinds of the documents a cash register sends in a {@link TransferObject}; the codes are the same
 * on both sides of the transport.
 */
public enum DataTypesEnum {

    PURCHASE_TYPE(1),
    REPORT_TYPE(2),
    WITHDRAWAL_TYPE(3),
    INTRODUCTION_TYPE(4),
    CASHONLINE_TYPE(5),
    PAYMENT_TRANSACTION_TYPE(6),
    CASHIER_DATA_TYPE(7);

    /**
     * TransferObject.objectType carries this code, so keep each constant's code unchanged even if
     * constants are reordered.
     */
    public final int code;

    private DataTypesEnum(int code) {
        this.code = code;
    }
}
