/*
 * Export form of an ODReportShiftEntity. After DocumentVO copies the shared keys, the constructor
 * copies ten totals one to one; no sum is recomputed or checked against another.
 */
package ru.vallera.operday.exporter.vo.zreport;

import ru.vallera.operday.check.ODReportShiftEntity;
import ru.vallera.operday.exporter.vo.DocumentVO;

/**
 * A Z-report (shift closing report) in the export: its sums and counters of sales and returns.
 */
public class ZReportVO extends DocumentVO {

    private static final long serialVersionUID = 1L;

    /**
     * Purchase total as the report stores it; it is not derived here from the cash and cashless
     * parts.
     */
    private Long sumPurchase;

    private Long sumReturn;

    private Long sumCashPurchase;

    private Long sumCashlessPurchase;

    private Long sumCashReturn;

    private Long sumCashlessReturn;

    /**
     * Counters of receipts, kept apart from the sums; Long wrappers, so a missing counter exports
     * as null rather than zero.
     */
    private Long countPurchase;

    private Long countReturn;

    /**
     * Copied from the report, not summed here from the introductions and withdrawals, which reach
     * the catalog as separate VOs only when they were queued.
     */
    private Long sumCashIn;

    private Long sumCashOut;

    /**
     * With the setters, allows filling a report field by field, every field starting null.
     */
    public ZReportVO() {
    }

    /**
     * Through the exporter only Z-reports reach this constructor, since ODDocumentsSender queues a
     * shift report only when getReportZ is true.
     */
    public ZReportVO(ODReportShiftEntity doc) {
        super(doc);
        sumPurchase = doc.getSumPurchase();
        sumReturn = doc.getSumReturn();
        sumCashPurchase = doc.getSumCashPurchase();
        sumCashlessPurchase = doc.getSumCashlessPurchase();
        sumCashReturn = doc.getSumCashReturn();
        sumCashlessReturn = doc.getSumCashlessReturn();
        countPurchase = doc.getCountPurchase();
        countReturn = doc.getCountReturn();
        sumCashIn = doc.getSumCashIn();
        sumCashOut = doc.getSumCashOut();
    }

    public Long getSumPurchase() {
        return sumPurchase;
    }

    public void setSumPurchase(Long sumPurchase) {
        this.sumPurchase = sumPurchase;
    }

    public Long getSumReturn() {
        return sumReturn;
    }

    public void setSumReturn(Long sumReturn) {
        this.sumReturn = sumReturn;
    }

    public Long getSumCashPurchase() {
        return sumCashPurchase;
    }

    public void setSumCashPurchase(Long sumCashPurchase) {
        this.sumCashPurchase = sumCashPurchase;
    }

    public Long getSumCashlessPurchase() {
        return sumCashlessPurchase;
    }

    public void setSumCashlessPurchase(Long sumCashlessPurchase) {
        this.sumCashlessPurchase = sumCashlessPurchase;
    }

    public Long getSumCashReturn() {
        return sumCashReturn;
    }

    public void setSumCashReturn(Long sumCashReturn) {
        this.sumCashReturn = sumCashReturn;
    }

    public Long getSumCashlessReturn() {
        return sumCashlessReturn;
    }

    public void setSumCashlessReturn(Long sumCashlessReturn) {
        this.sumCashlessReturn = sumCashlessReturn;
    }

    public Long getCountPurchase() {
        return countPurchase;
    }

    public void setCountPurchase(Long countPurchase) {
        this.countPurchase = countPurchase;
    }

    public Long getCountReturn() {
        return countReturn;
    }

    public void setCountReturn(Long countReturn) {
        this.countReturn = countReturn;
    }

    public Long getSumCashIn() {
        return sumCashIn;
    }

    public void setSumCashIn(Long sumCashIn) {
        this.sumCashIn = sumCashIn;
    }

    public Long getSumCashOut() {
        return sumCashOut;
    }

    public void setSumCashOut(Long sumCashOut) {
        this.sumCashOut = sumCashOut;
    }
}
