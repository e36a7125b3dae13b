/*
 * Embeddable composite key made of the same three columns that ODReportPaymentTypeEntity
 * constrains as unique: id_report, payment_type and operation_type. equals compares all three
 * fields, and hashCode adds their hashes together, so equal keys always produce equal hashes.
 */
package ru.vallera.operday.check;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Pk For ODReportPaymentTypeEntity
 * 
 *
 */
@Embeddable
public class ODReportPaymentTypeEntityPK implements Serializable {
    private static final long serialVersionUID = -983401818536460209L;
    
    @Basic(optional = false)
    @Column(name = "id_report", nullable = false)
    private long idReport;
    @Basic(optional = false)
    @Column(name = "payment_type", nullable = false, length = 40)
    private String paymentType;
    @Basic(optional = false)
    @Column(name = "operation_type", nullable = false)
    private char operationType;

    /**
     * JPA needs a no-argument constructor to instantiate the embeddable.
     */
    public ODReportPaymentTypeEntityPK() {}

    public ODReportPaymentTypeEntityPK(long idReport, String paymentType, char operationType) {
        this.idReport = idReport;
        this.paymentType = paymentType;
        this.operationType = operationType;
    }

    public long getIdReport() {
        return idReport;
    }

    public void setIdReport(long idReport) {
        this.idReport = idReport;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public char getOperationType() {
        return operationType;
    }

    public void setOperationType(char operationType) {
        this.operationType = operationType;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // The cast keeps only the low 32 bits of the long. For example, idReport 5 with
        // operationType 'A' (65) contributes 70 before the paymentType hash is added.
        hash += (int) idReport;
        hash += (paymentType != null ? paymentType.hashCode() : 0);
        hash += (int) operationType;
        return hash;
    }

    @Override
    public boolean equals(Object object) {
		// instanceof is false for null, so equals(null) returns false without any explicit check.
		if (!(object instanceof ODReportPaymentTypeEntityPK)) {
            return false;
        }
        ODReportPaymentTypeEntityPK other = (ODReportPaymentTypeEntityPK) object;
        if (this.idReport != other.idReport) {
            return false;
        }
        // Two null payment types count as equal. A null on only one side makes the keys unequal.
        if ((this.paymentType == null && other.paymentType != null) || (this.paymentType != null && !this.paymentType.equals(other.paymentType))) {
            return false;
        }
        if (this.operationType != other.operationType) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "ru.vallera.pos.check.ReportPaymentTypeEntityPK[ idReport=" + idReport + ", paymentType=" + paymentType + ", operationType=" + operationType + " ]";
    }
    
}
