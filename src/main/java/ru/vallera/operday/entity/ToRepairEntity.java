/*
 * JPA entity in od_messanger_to_repair that stores the cash, shop and shift numbers and the fiscal
 * number taken from a ToRepair message. One constructor copies these values from the message, and
 * the no-argument one, which JPA requires, leaves every field null.
 */
package ru.vallera.operday.entity;

import javax.persistence.Entity;
import javax.persistence.Table;

import ru.vallera.operday.check.ODPKGenerated;
import ru.vallera.pos.operdaymessanger.message.cash.ToRepair;

/**
 * Stored copy of a ToRepair message, with the key coming from ODPKGenerated.
 */
@Entity
@Table(name = "od_messanger_to_repair")
public class ToRepairEntity extends ODPKGenerated{
    
    private static final long serialVersionUID = 2055066497059229968L;

    private Long cashNum;

    private Long shopNum;

    private Long shiftNum;

    private String fiscalNum;
    
    public ToRepairEntity() {
    }
    
    /**
     * The message must not be null; its values are copied once, so later setter calls on the
     * message do not reach this entity.
     */
    public ToRepairEntity(ToRepair message){
        this.cashNum = message.getCashNum();
        this.shiftNum = message.getShiftNum();
        this.fiscalNum = message.getFiscalNum();
        this.shopNum = message.getShopNum();
    }
    
    @Override
    public String toString() {
        // Shows only the cash number, so log lines cannot tell apart records from different shops
        // or shifts that share a cash number.
        return "cashNum: " + cashNum;
    }

    public Long getCashNum() {
        return cashNum;
    }

    public void setCashNum(Long cashNum) {
        this.cashNum = cashNum;
    }

    public Long getShopNum() {
        return shopNum;
    }

    public void setShopNum(Long shopNum) {
        this.shopNum = shopNum;
    }

    public Long getShiftNum() {
        return shiftNum;
    }

    public void setShiftNum(Long shiftNum) {
        this.shiftNum = shiftNum;
    }

    public String getFiscalNum() {
        return fiscalNum;
    }

    public void setFiscalNum(String fiscalNum) {
        this.fiscalNum = fiscalNum;
    }

}
