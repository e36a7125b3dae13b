package ru.vallera.pos.check;

/**
 * How a position was entered at the cash. Stored by ordinal: the order is fixed, new values go last.
 */
public enum InsertType {
    /**
     * HAND has ordinal 0. A constant added anywhere but last shifts every stored value after it.
     */
    HAND,
    SCANNER,
    MSR,
    CATALOG,
    HOT_KEY,
    WEIGHT
}
