/*
 * JPA entity for x/z shift reports that extends ODDocumentEntity, which provides the shift
 * reference used by getTransNumber and the named query. It holds nullable Long totals, counters
 * and range numbers, each mapped one-to-one to a column and only set and read through accessors.
 * It also owns a cascading set of ODReportPaymentTypeEntity rows with per-payment-type sums. The
 * named query get-zreports-by-shifts returns the reports with reportZ true whose shift is in the
 * :shifts list, newest dateCommit first.
 */
package ru.vallera.operday.check;

import java.io.Serializable;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * Endtity for shift, x/z-reports
 *
 */
@Entity
@Table(name="OD_ReportShift")
@NamedQuery(name = "get-zreports-by-shifts", query = "SELECT r FROM ODReportShiftEntity r WHERE r.reportZ = true AND r.shift IN (:shifts) ORDER BY r.dateCommit DESC")
public class ODReportShiftEntity extends ODDocumentEntity implements Serializable{

	private static final long serialVersionUID = -6041545824366747722L;
	
	/**
	 * The named query filters on this flag being true. A primitive boolean defaults to false until
	 * it is set.
	 */
	@Column(name="reportZ")
	private boolean reportZ;
	/**
	 * Wrapper Longs map to nullable columns, so null means a value was never set, which differs
	 * from 0. The cash and cashless purchase, return and discount sums are kept as separate
	 * independent columns.
	 */
	@Column(name="sumCashPurchase")
	private Long sumCashPurchase;
	@Column(name="sumCashlessPurchase")
	private Long sumCashlessPurchase;
	@Column(name="sumCashReturn")
	private Long sumCashReturn;
	@Column(name="sumCashlessReturn")
	private Long sumCashlessReturn;
	@Column(name="sumCashDiscount")
	private Long sumCashDiscount;
	@Column(name="sumCashlessDiscount")
	private Long sumCashlessDiscount;

	/**
	 * Overall and fiscal purchase and return sums are stored as given. Nothing in this class
	 * derives them from the cash and cashless split.
	 */
	@Column(name="sumPurchase")
	private Long sumPurchase;
	@Column(name="sumReturn")
	private Long sumReturn;
	@Column(name="sumPurchaseFiscal")
	private Long sumPurchaseFiscal;
	@Column(name="sumReturnFiscal")
	private Long sumReturnFiscal;
	
	@Column(name="sumCashIn")
	private Long sumCashIn;
	@Column(name="sumCashOut")
	private Long sumCashOut;
	/**
	 * The counter* fields and the count* fields below are separate columns. This class does not
	 * compute either group from the other.
	 */
	@Column(name="counterCashPurchase")
	private Long counterCashPurchase;
	@Column(name="counterCashlessPurchase")
	private Long counterCashlessPurchase;
	@Column(name="counterCashReturn")
	private Long counterCashReturn;
	@Column(name="counterCashlessReturn")
	private Long counterCashlessReturn;
	@Column(name="returnDiscountCashPay")
	private Long returnDiscountCashPay;
	@Column(name="returnDiscountCashlessPay")
	private Long returnDiscountCashlessPay;
	
	@Column(name = "countCashPurchase")
	private Long countCashPurchase;
	@Column(name = "countCashlessPurchase")
	private Long countCashlessPurchase;
	@Column(name = "countCashReturn")
	private Long countCashReturn;
	@Column(name = "countCashlessReturn")
	private Long countCashlessReturn;
	@Column(name = "countPurchase")
	private Long countPurchase;
	@Column(name = "countReturn")
	private Long countReturn;
	
	@Column(name = "countCashIn")
	private Long countCashIn;
	@Column(name = "countCashOut")
	private Long countCashOut;
	

    /**
     * numFirst and numLast are stored as given, with no check that first is less than or equal to
     * last.
     */
    @Column(name="numFirst")
	private Long numFirst;
	@Column(name="numLast")
	private Long numLast;
	
	@Column(name="sumCashBegin")
	private Long sumCashBegin;
	@Column(name="sumCashEnd")
	private Long sumCashEnd;
	@Column(name = "countPurchaseCancel")
	private Long countPurchaseCancel;
	@Column(name="sumPurchaseCancel")
	private Long sumPurchaseCancel;
	
	@Column(name="incresent_total_start")
	private Long incresentTotalStart;
	@Column(name="incresent_total_finish")
	private Long incresentTotalFinish;
	@Column(name="incresent_total_ret_start")
	private Long incresentTotalReturnStart;
	@Column(name="incresent_total_ret_finish")
	private Long incresentTotalReturnFinish;
	
	/**
	 * mappedBy makes each child's reportShift field the owner of id_report. Adding a child to this
	 * set without setting its reportShift does not link it in the database. CascadeType.ALL makes
	 * persist, merge and remove of the report reach the children in the set.
	 */
	@OneToMany(mappedBy = "reportShift",cascade=CascadeType.ALL)
	private Set<ODReportPaymentTypeEntity> paymentsTypes;  
	
	/**
	 * JPA requires a no-argument constructor, and every total starts as null.
	 */
	public ODReportShiftEntity() {

	}
	
	/**
	 * Builds a transaction number from the shift number taken from the inherited shift reference,
	 * which must be non-null. A null shift number gives 0. The result is returned boxed and is
	 * never null.
	 */
	public Long getTransNumber(){
		long result = 0;
		Long shiftNum = this.getShift().getNumShift();
		if (shiftNum != null){
			// если номер смены не меньше 900000, то уменьшаем
			if (shiftNum / 900000 > 0) {
				// For example, 900005 becomes 5 and then 100005, and 1800003 becomes 3 and then
				// 100003. A shift number of 12 skips this step and gives 100012, so non-negative
				// input always ends in the range 100000 to 999999.
				shiftNum = shiftNum % 900000;
			}
			result += shiftNum + 100000;
		}

		return result;
	}
	
	/**
	 * Double dispatch: the visitor's visit overload for ODReportShiftEntity is chosen at compile
	 * time from the static type of this.
	 */
	@Override
	public void acceptVisitor(ODDocumentEntityVisitor visitor) {
		visitor.visit(this);		
	}
	
	public Set<ODReportPaymentTypeEntity> getPaymentsTypes() {
		return paymentsTypes;
	}

	/**
	 * This replaces the collection reference. Children dropped from the old set are not deleted by
	 * the cascade, because no orphan removal is declared.
	 */
	public void setPaymentsTypes(Set<ODReportPaymentTypeEntity> paymentsTypes) {
		this.paymentsTypes = paymentsTypes;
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

	public Long getSumCashDiscount() {
		return sumCashDiscount;
	}

	public void setSumCashDiscount(Long sumCashDiscount) {
		this.sumCashDiscount = sumCashDiscount;
	}

	public Long getSumCashlessDiscount() {
		return sumCashlessDiscount;
	}

	public void setSumCashlessDiscount(Long sumCashlessDiscount) {
		this.sumCashlessDiscount = sumCashlessDiscount;
	}
	
	public Long getSumCashBegin() {
		return sumCashBegin;
	}

	public void setSumCashBegin(Long sumCashBegin) {
		this.sumCashBegin = sumCashBegin;
	}

	public Long getSumCashEnd() {
		return sumCashEnd;
	}

	public void setSumCashEnd(Long sumCashEnd) {
		this.sumCashEnd = sumCashEnd;
	}

	public Long getCounterCashPurchase() {
		return counterCashPurchase;
	}

	public void setCounterCashPurchase(Long counterCashPurchase) {
		this.counterCashPurchase = counterCashPurchase;
	}

	public Long getCounterCashlessPurchase() {
		return counterCashlessPurchase;
	}

	public void setCounterCashlessPurchase(Long counterCashlessPurchase) {
		this.counterCashlessPurchase = counterCashlessPurchase;
	}

	public Long getCounterCashReturn() {
		return counterCashReturn;
	}

	public void setCounterCashReturn(Long counterCashReturn) {
		this.counterCashReturn = counterCashReturn;
	}

	public Long getCounterCashlessReturn() {
		return counterCashlessReturn;
	}
	
	public void setCounterCashlessReturn(Long counterCashlessReturn) {
		this.counterCashlessReturn = counterCashlessReturn;
	}

	public Long getReturnDiscountCashPay() {
		return returnDiscountCashPay;
	}

	public void setReturnDiscountCashPay(Long returnDiscountCashPay) {
		this.returnDiscountCashPay = returnDiscountCashPay;
	}

	public Long getReturnDiscountCashlessPay() {
		return returnDiscountCashlessPay;
	}

	public void setReturnDiscountCashlessPay(Long returnDiscountCashlessPay) {
		this.returnDiscountCashlessPay = returnDiscountCashlessPay;
	}

	public Long getCountCashPurchase() {
		return countCashPurchase;
	}

	public void setCountCashPurchase(Long countCashPurchase) {
		this.countCashPurchase = countCashPurchase;
	}

	public Long getCountCashlessPurchase() {
		return countCashlessPurchase;
	}

	public void setCountCashlessPurchase(Long countCashlessPurchase) {
		this.countCashlessPurchase = countCashlessPurchase;
	}

	public Long getCountCashReturn() {
		return countCashReturn;
	}

	public void setCountCashReturn(Long countCashReturn) {
		this.countCashReturn = countCashReturn;
	}

	public Long getCountCashlessReturn() {
		return countCashlessReturn;
	}

	public void setCountCashlessReturn(Long countCashlessReturn) {
		this.countCashlessReturn = countCashlessReturn;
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

	public Long getNumFirst() {
		return this.numFirst;
	}

	public void setNumFirst(Long numFirst) {
		this.numFirst = numFirst;
	}

	public Long getNumLast() {
		return this.numLast;
	}

	public void setNumLast(Long numLast) {
		this.numLast = numLast;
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

	public Long getCountCashIn() {
		return countCashIn;
	}

	public void setCountCashIn(Long countCashIn) {
		this.countCashIn = countCashIn;
	}

	public Long getCountCashOut() {
		return countCashOut;
	}

	public void setCountCashOut(Long countCashOut) {
		this.countCashOut = countCashOut;
	}

	public void setReportZ(boolean reportZ) {
		this.reportZ = reportZ;
	}

	/**
	 * Uses the get prefix for a boolean, so any bean-style tooling sees the property as reportZ
	 * through this getter.
	 */
	public boolean getReportZ() {
		return reportZ;
	}

	public void setSumPurchaseFiscal(Long sumPurchaseFiscal) {
		this.sumPurchaseFiscal = sumPurchaseFiscal;
	}

	public Long getSumPurchaseFiscal() {
		return sumPurchaseFiscal;
	}

	public void setSumReturnFiscal(Long sumReturnFiscal) {
		this.sumReturnFiscal = sumReturnFiscal;
	}

	public Long getSumReturnFiscal() {
		return sumReturnFiscal;
	}
	
	public void setCountPurchaseCancel( Long countPurchaseCancel) {
		this.countPurchaseCancel = countPurchaseCancel;
	}

	public Long getCountPurchaseCancel() {
		return countPurchaseCancel;
	}
	
	public void setSumPurchaseCancel(Long sumPurchaseCancel) {
		this.sumPurchaseCancel = sumPurchaseCancel;
	}

	public Long getSumPurchaseCancel() {
		return sumPurchaseCancel;
	}
	
	public Long getIncresentTotalStart() {
		return incresentTotalStart;
	}

	public void setIncresentTotalStart(Long incresentTotalStart) {
		this.incresentTotalStart = incresentTotalStart;
	}

	public Long getIncresentTotalFinish() {
		return incresentTotalFinish;
	}

	public void setIncresentTotalFinish(Long incresentTotalFinish) {
		this.incresentTotalFinish = incresentTotalFinish;
	}

	public Long getIncresentTotalReturnStart() {
		return incresentTotalReturnStart;
	}

	public void setIncresentTotalReturnStart(Long incresentTotalReturnStart) {
		this.incresentTotalReturnStart = incresentTotalReturnStart;
	}

	/**
	 * The return-side incresent pair mirrors the purchase-side start and finish pair above, and
	 * each is stored independently.
	 */
	public Long getIncresentTotalReturnFinish() {
		return incresentTotalReturnFinish;
	}

	public void setIncresentTotalReturnFinish(Long incresentTotalReturnFinish) {
		this.incresentTotalReturnFinish = incresentTotalReturnFinish;
	}
}
