/*
 * Common base of the export VOs. Its constructor copies the keys every exported document shares
 * from an ODDocumentEntity, and subclasses call it through super before adding their own fields.
 * The no-argument constructor and the setters let a VO be built field by field instead.
 */
package ru.vallera.operday.exporter.vo;

import java.io.Serializable;
import java.util.Date;

import ru.vallera.operday.check.ODDocumentEntity;
import ru.vallera.operday.check.ODShiftEntity;

/**
 * The keys of a document in the export: shop, cash, shift, number, dates and fiscal number.
 */
public abstract class DocumentVO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until set, like every field here; the Long wrappers let an absent value stay null in
     * the export.
     */
    private Long shopIndex;

    private Long cashNum;

    private Long shiftNum;

    private Long number;

    private Date dateCreate;

    private Date dateCommit;

    private String fiscalDocNum;

    protected DocumentVO() {
    }

    /**
     * Shop, cash and shift numbers come from the document's shift. When getShift returns null
     * those three stay null, and only the document's own number, dates and fiscal number are
     * filled.
     */
    protected DocumentVO(ODDocumentEntity doc) {
        ODShiftEntity shift = doc.getShift();
        if (shift != null) {
            shopIndex = shift.getShopIndex();
            cashNum = shift.getCashNum();
            shiftNum = shift.getNumShift();
        }
        number = doc.getNumber();
        dateCreate = doc.getDateCreate();
        dateCommit = doc.getDateCommit();
        fiscalDocNum = doc.getFiscalDocNum();
    }

    public Long getShopIndex() {
        return shopIndex;
    }

    public void setShopIndex(Long shopIndex) {
        this.shopIndex = shopIndex;
    }

    public Long getCashNum() {
        return cashNum;
    }

    public void setCashNum(Long cashNum) {
        this.cashNum = cashNum;
    }

    public Long getShiftNum() {
        return shiftNum;
    }

    public void setShiftNum(Long shiftNum) {
        this.shiftNum = shiftNum;
    }

    public Long getNumber() {
        return number;
    }

    public void setNumber(Long number) {
        this.number = number;
    }

    public Date getDateCreate() {
        return dateCreate;
    }

    public void setDateCreate(Date dateCreate) {
        this.dateCreate = dateCreate;
    }

    public Date getDateCommit() {
        return dateCommit;
    }

    public void setDateCommit(Date dateCommit) {
        this.dateCommit = dateCommit;
    }

    public String getFiscalDocNum() {
        return fiscalDocNum;
    }

    public void setFiscalDocNum(String fiscalDocNum) {
        this.fiscalDocNum = fiscalDocNum;
    }
}
