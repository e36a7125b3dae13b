/*
 * JPA entity in table OD_OperDay_Cash_doc_request that stores a cash number, shift number and
 * document number for a shop index, together with a sent flag. The id comes from ODPKGenerated.
 */
package ru.vallera.operday.entity;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Table;

import ru.vallera.operday.check.ODPKGenerated;

@Entity
@Table(name = "OD_OperDay_Cash_doc_request")
public class CashDocRequestEntity extends ODPKGenerated implements Serializable {

    private Long cashNum;
    private Long numShift;
    private Long docNum;

    private Long shopIndex;
    /**
     * Primitive, so a new instance starts as false.
     */
    private boolean sent;

    public Long getCashNum() {
        return cashNum;
    }

    public void setCashNum(Long cashNum) {
        this.cashNum = cashNum;
    }

    public Long getNumShift() {
        return numShift;
    }

    public void setNumShift(Long numShift) {
        this.numShift = numShift;
    }

    public Long getDocNum() {
        return docNum;
    }

    public void setDocNum(Long docNum) {
        this.docNum = docNum;
    }

    public Long getShopIndex() {
        return shopIndex;
    }

    public void setShopIndex(Long shopIndex) {
        this.shopIndex = shopIndex;
    }


    public boolean isSent() {
        return sent;
    }


    public void setSent(boolean sent) {
        this.sent = sent;
    }


    @Override
    public String toString() {
        // A null Long formatted with %d prints "null"; shopIndex and sent are left out of the
        // text.
        String s = "CashDocRequestEntity(cashNum: %d, numShift: %d, docNum: %d)";
        return String.format(s, this.cashNum, this.numShift, this.docNum);
    }

}
