/*
 * JPA entity for table od_reportsshift_payments that stores one summed amount per payment type and
 * operation type of an x/z shift report. The unique constraint on (id_report, payment_type,
 * operation_type) allows at most one row for each pair within a report. Rows point back to their
 * ODReportShiftEntity through the non-null id_report column. The report's paymentsTypes set is
 * mapped by that column and cascades all operations to these rows.
 */
package ru.vallera.operday.check;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

/**
 * Endtity for report shift. Class allows store to database detailed information 
 * about sum of different payment type on x/z-reports. Class used only in x/z-reports 
 *  
 *
 */
@Entity
@Table(name = "od_reportsshift_payments", uniqueConstraints = {@UniqueConstraint(columnNames={"id_report", "payment_type", "operation_type"})})
public class ODReportPaymentTypeEntity implements Serializable {


	private static final long serialVersionUID = 1419626428662889720L;

	// The key is generated by the provider on persist and stays 0 until then.
	@Id
	@GeneratedValue (strategy = GenerationType.AUTO)
	private long id;
	
	/**
	 * единый идентификатор вида платежа
	 */
	@Column(name="payment_type", nullable = false, length = 40)
	@Basic(optional = false)
	private String paymentType;
	/**
	 * признак: покупка или возврат
	 */
	@Column(name="operation_type", nullable = false)
	@Basic(optional = false)
	private char operationType;
	/**
	 * Ссылка на исходный отчёт
	 */
	@ManyToOne
	@JoinColumn(name="id_report",nullable = false)
	private ODReportShiftEntity reportShift;
	/**
	 * Сумма
	 */
	@Column(name="p_summ", nullable = false)
	@Basic(optional = false)
	private long pSumm;	
	
	// reportShift is left null and pSumm is left 0, so the caller must set the report before
	// persisting because id_report is non-null.
	public ODReportPaymentTypeEntity(String paymentType, char operationType) {
		super();
		this.paymentType = paymentType;
		this.operationType = operationType;
	}
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public char getOperationType() {
		return operationType;
	}
	// Only the first character of the string is kept, so "RET" stores 'R'. A null or empty string
	// leaves the previous value unchanged.
	public void setOperationType(String operationType) {
		if (operationType!=null && operationType.length()>0){
			this.operationType = operationType.charAt(0);	
		}		
	}
	public String getPaymentType() {
		return paymentType;
	}
	public void setPaymentType(String paymentType) {
		this.paymentType = paymentType;
	}
	public long getpSumm() {
		return pSumm;
	}
	public void setpSumm(long pSumm) {
		this.pSumm = pSumm;
	}
	public ODReportPaymentTypeEntity() {
		super();		
	}
	// Returns the same field as getpSumm.
	public long getPSumm() {
		return pSumm;
	}
	// The cast truncates toward zero, so 12.99 is stored as 12 and -3.7 as -3.
	public void setPSumm(double pSumm) {
		this.pSumm = (long)pSumm;
	}
	public ODReportShiftEntity getReportShift() {
		return reportShift;
	}
	public void setReportShift(ODReportShiftEntity reportShift) {
		this.reportShift = reportShift;
	}
	@Override	
	public String toString() {
		// This calls reportShift.getId(), so the report must be set before toString is called.
		return "ru.vallera.pos.check.ReportPaymentTypeEntity[ idReport=" + reportShift.getId() + ", paymentType=" + paymentType + ", operationType=" + operationType + " ]";
	}	
}
