/*
 * Flat copy of an ODPositionEntity for a receipt's positions list. The constructor reads the
 * position's own number, quantity and sums, and pulls item, name and barcode from its linked
 * product. PurchaseVO creates one per position; the setters let a position be filled field by
 * field as well.
 */
package ru.vallera.operday.exporter.vo.purchase;

import java.io.Serializable;

import ru.vallera.operday.check.ODPositionEntity;
import ru.vallera.operday.check.ODProductEntity;

/**
 * A position of a receipt in the export: the product's item, name and barcode, the quantity and
 * the sums.
 */
public class PositionVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long number;

    private String item;

    private String name;

    private String barCode;

    /**
     * Quantity as a Long, copied as the entity holds it; no scaling is applied here.
     */
    private Long qnty;

    private Long priceEnd;

    /**
     * Copied as stored, not recomputed here from priceEnd and qnty.
     */
    private Long sum;

    private Long sumDiscount;

    private Long ndsSum;

    public PositionVO() {
    }

    public PositionVO(ODPositionEntity position) {
        number = position.getNumber();
        ODProductEntity product = position.getProduct();
        // With no product linked, item, name and barCode stay null while the quantity and sums are
        // still copied, so the position is kept rather than skipped.
        if (product != null) {
            item = product.getItem();
            name = product.getName();
            barCode = product.getBarCode();
        }
        qnty = position.getQnty();
        priceEnd = position.getPriceEnd();
        sum = position.getSum();
        sumDiscount = position.getSumDiscount();
        ndsSum = position.getNdsSum();
    }

    public Long getNumber() {
        return number;
    }

    public void setNumber(Long number) {
        this.number = number;
    }

    public String getItem() {
        return item;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBarCode() {
        return barCode;
    }

    public void setBarCode(String barCode) {
        this.barCode = barCode;
    }

    public Long getQnty() {
        return qnty;
    }

    public void setQnty(Long qnty) {
        this.qnty = qnty;
    }

    public Long getPriceEnd() {
        return priceEnd;
    }

    public void setPriceEnd(Long priceEnd) {
        this.priceEnd = priceEnd;
    }

    public Long getSum() {
        return sum;
    }

    public void setSum(Long sum) {
        this.sum = sum;
    }

    public Long getSumDiscount() {
        return sumDiscount;
    }

    public void setSumDiscount(Long sumDiscount) {
        this.sumDiscount = sumDiscount;
    }

    public Long getNdsSum() {
        return ndsSum;
    }

    public void setNdsSum(Long ndsSum) {
        this.ndsSum = ndsSum;
    }
}
