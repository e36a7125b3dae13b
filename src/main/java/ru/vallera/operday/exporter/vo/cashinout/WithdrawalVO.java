/*
 * Adds to the common document keys the withdrawn value, its base-currency value, the currency and
 * sumCoins, each copied unchanged from ODWithdrawalEntity.
 */
package ru.vallera.operday.exporter.vo.cashinout;

import ru.vallera.operday.check.ODWithdrawalEntity;
import ru.vallera.operday.exporter.vo.DocumentVO;

/**
 * A withdrawal of cash from the cash register in the export.
 */
public class WithdrawalVO extends DocumentVO {

    private static final long serialVersionUID = 1L;

    private Long value;

    private Long valueBaseCurrency;

    private String currency;

    /**
     * The one field introductions lack; filled from getSumCoins and otherwise null.
     */
    private Long sumCoins;

    public WithdrawalVO() {
    }

    /**
     * Runs DocumentVO's constructor first, so a withdrawal without a shift still gets its value
     * fields but null shop, cash and shift numbers.
     */
    public WithdrawalVO(ODWithdrawalEntity doc) {
        super(doc);
        value = doc.getValue();
        valueBaseCurrency = doc.getValueBaseCurrency();
        currency = doc.getCurrency();
        sumCoins = doc.getSumCoins();
    }

    public Long getValue() {
        return value;
    }

    public void setValue(Long value) {
        this.value = value;
    }

    public Long getValueBaseCurrency() {
        return valueBaseCurrency;
    }

    public void setValueBaseCurrency(Long valueBaseCurrency) {
        this.valueBaseCurrency = valueBaseCurrency;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public Long getSumCoins() {
        return sumCoins;
    }

    public void setSumCoins(Long sumCoins) {
        this.sumCoins = sumCoins;
    }
}
