/*
 * Adds to the common document keys the introduced value, its value in the base currency and the
 * currency, all copied from ODIntroductionEntity.
 */
package ru.vallera.operday.exporter.vo.cashinout;

import ru.vallera.operday.check.ODIntroductionEntity;
import ru.vallera.operday.exporter.vo.DocumentVO;

/**
 * An introduction of cash into the cash register in the export.
 */
public class IntroductionVO extends DocumentVO {

    private static final long serialVersionUID = 1L;

    private Long value;

    private Long valueBaseCurrency;

    private String currency;

    public IntroductionVO() {
    }

    /**
     * super(doc) fills the shared keys first, including those taken from the shift, then the three
     * own fields are copied unchanged.
     */
    public IntroductionVO(ODIntroductionEntity doc) {
        super(doc);
        value = doc.getValue();
        valueBaseCurrency = doc.getValueBaseCurrency();
        currency = doc.getCurrency();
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
}
