/*
 * JPA entity storing one validation result for a shift: fiscal and cash sums for purchases and
 * returns, an invalid-numeration flag and the time of validation, with the key coming from
 * ODPKGenerated. getShiftValidStatusByShift returns the rows linked to a given shift, and because
 * the link is many-to-one, a shift can have several such rows. The accessors are plain and do no
 * checks.
 */
package ru.vallera.operday.entity;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import ru.vallera.operday.check.ODShiftEntity;
import ru.vallera.operday.check.ODPKGenerated;

@Entity
@Table(name = "OD_OperDay_shift_valid_status")
@NamedQueries (
    @NamedQuery(name = "getShiftValidStatusByShift",
                query = "SELECT o FROM ShiftValidationStatusEntity o WHERE o.shift = :shift")
)
public class ShiftValidationStatusEntity extends ODPKGenerated implements Serializable {
    private static final long serialVersionUID = 8113879837944553955L;

    // The foreign key is stored in id_Shift; the named query compares whole entities, so its
    // :shift parameter must be an ODShiftEntity, not an id.
    @ManyToOne
    @JoinColumn(name = "id_Shift")
    private ODShiftEntity shift;
    // The sums are Long wrappers, so an unset sum is null rather than 0, and any arithmetic or
    // comparison on them must handle null.
    private Long fiscalSumPurchase;
    private Long fiscalSumReturn;
    private Long cashSumPurchase;
    private Long cashSumReturn;
    // Boolean wrapper: null means the flag was never set, which is different from false.
    private Boolean invalidNumeration;
    private Date validateDate;

    public ODShiftEntity getShift() {
        return shift;
    }

    public void setShift(ODShiftEntity shift) {
        this.shift = shift;
    }

    public Long getFiscalSumPurchase() {
        return fiscalSumPurchase;
    }

    public void setFiscalSumPurchase(Long fiscalSumPurchase) {
        this.fiscalSumPurchase = fiscalSumPurchase;
    }

    public Long getFiscalSumReturn() {
        return fiscalSumReturn;
    }

    public void setFiscalSumReturn(Long fiscalSumReturn) {
        this.fiscalSumReturn = fiscalSumReturn;
    }

    public Long getCashSumPurchase() {
        return cashSumPurchase;
    }

    public void setCashSumPurchase(Long cashSumPurchase) {
        this.cashSumPurchase = cashSumPurchase;
    }

    public Long getCashSumReturn() {
        return cashSumReturn;
    }

    public void setCashSumReturn(Long cashSumReturn) {
        this.cashSumReturn = cashSumReturn;
    }

    public Boolean getInvalidNumeration() {
        return invalidNumeration;
    }

    public void setInvalidNumeration(Boolean invalidNumeration) {
        this.invalidNumeration = invalidNumeration;
    }

    // Being static, this method is not treated as a persistent property, even though its name
    // looks like a getter.
    public static long getSerialversionuid() {
        return serialVersionUID;
    }

    public Date getValidateDate() {
        return validateDate;
    }

    public void setValidateDate(Date validateDate) {
        this.validateDate = validateDate;
    }
}
