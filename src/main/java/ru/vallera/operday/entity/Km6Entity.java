/*
 * Entity in od_km6 with one record per cash register shift in a shop. It holds the shop, cash and
 * shift numbers, a record date and the shift start date, a tab number and printing details, and
 * five sums. The sums are stored exactly as set: nothing here computes them or checks that they
 * agree, for example that the end sum follows from the start, debit and refund sums. Every field
 * is boxed, so any of them can be null.
 */
package ru.vallera.operday.entity;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "od_km6")
public class Km6Entity implements Serializable {

    /**
     * The id is generated on persist and has no setter, so it is null on new instances.
     */
    @Id
    @GeneratedValue
    @Column(name = "id")
    private Long id;
    
    @Column(name="shop_index")
    private Long shopIndex;
    
    @Column(name="cash_num")
    private Long cashNum;
    
    @Column(name="num_shift")
    private Long numShift;
    
    /**
     * Kept apart from shiftStartDate; the two are set independently and nothing links them.
     */
    @Column(name="date")
    private Date date;
    
    @Column(name="tab_num")
    private String tabNum;
    
    /**
     * Boxed, so null is possible besides true and false.
     */
    @Column(name="is_printed")
    private Boolean isPrinted;
    
    @Column(name="printed_user_id")
    private Long printedUserId;
    
    /**
     * Stored in its own column, shift_start_date, separate from the date column.
     */
    @Column(name="shift_start_date")
    private Date shiftStartDate;
    
    /**
     * This sum and the four after it are Long, so null means "not set", which differs from a sum
     * of 0.
     */
    @Column(name = "start_sum")
    private Long startSum;
    
    @Column(name = "end_sum")
    private Long endSum;
        
    @Column(name = "debit_day_sum")
    private Long debitDaySum;
    
    @Column(name = "refund_sum")
    private Long refundSum;
    
    @Column(name = "cash_sum")
    private Long cashSum;
    
   
    /**
     * Returns null until the provider assigns an id on persist.
     */
    public Long getId() {
        return id;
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

    public Long getNumShift() {
        return numShift;
    }

    public void setNumShift(Long numShift) {
        this.numShift = numShift;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getTabNum() {
        return tabNum;
    }

    public void setTabNum(String tabNum) {
        this.tabNum = tabNum;
    }

    public Boolean getIsPrinted() {
        return isPrinted;
    }

    public void setIsPrinted(Boolean isPrinted) {
        this.isPrinted = isPrinted;
    }

    public Long getPrintedUserId() {
        return printedUserId;
    }

    public void setPrintedUserId(Long printedUserId) {
        this.printedUserId = printedUserId;
    }

    public Long getStartSum() {
        return startSum;
    }
    
    public void setStartSum(Long startSum) {
        this.startSum = startSum;
    }
    
    public Long getEndSum() {
        return endSum;
    }

    public void setEndSum(Long endSum) {
        this.endSum = endSum;
    }

    public Long getDebitDaySum() {
        return debitDaySum;
    }

    public void setDebitDaySum(Long debitDaySum) {
        this.debitDaySum = debitDaySum;
    }

    public Long getRefundSum() {
        return refundSum;
    }

    public void setRefundSum(Long refundSum) {
        this.refundSum = refundSum;
    }

    public Long getCashSum() {
        return cashSum;
    }

    public void setCashSum(Long cashSum) {
        this.cashSum = cashSum;
    }

    public Date getShiftStartDate() {
        return shiftStartDate;
    }

    public void setShiftStartDate(Date shiftStartDate) {
        this.shiftStartDate = shiftStartDate;
    }
}
