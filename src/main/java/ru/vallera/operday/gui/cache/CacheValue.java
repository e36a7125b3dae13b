/*
 * Holds the per-shift cache entry: the net sales amount for a shift and a cashier name, either of
 * which may be null.
 */
package ru.vallera.operday.gui.cache;

public class CacheValue {

    private Long amountPerShift;
    private String lastCashier;

    public Long getAmountPerShift() {
        return amountPerShift;
    }

    public void setAmountPerShift(Long amountPerShift) {
        this.amountPerShift = amountPerShift;
    }

    public String getLastCashier() {
        return lastCashier;
    }

    public void setLastCashier(String lastCashier) {
        this.lastCashier = lastCashier;
    }

}
