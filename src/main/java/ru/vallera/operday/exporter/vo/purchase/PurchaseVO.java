/*
 * Full export form of an ODPurchaseEntity. The constructor fills the shared document keys through
 * DocumentVO and turns the status enum into its name. It then converts each position and payment
 * into a PositionVO or PaymentVO, in the order the entity returns them. The result holds only
 * plain values and nested VOs.
 */
package ru.vallera.operday.exporter.vo.purchase;

import java.util.ArrayList;
import java.util.List;

import ru.vallera.operday.check.ODPaymentEntity;
import ru.vallera.operday.check.ODPositionEntity;
import ru.vallera.operday.check.ODPurchaseEntity;
import ru.vallera.operday.exporter.vo.DocumentVO;

/**
 * A receipt in the export: sale (operationType true) or return, its status, total and discount,
 * positions and payments.
 */
public class PurchaseVO extends DocumentVO {

    private static final long serialVersionUID = 1L;

    private Boolean operationType;

    private String checkStatus;

    private Long checkSumEnd;

    private Long discountValueTotal;

    /**
     * Starts empty, so the no-argument constructor leaves usable lists; the setters replace the
     * list objects outright.
     */
    private List<PositionVO> positions = new ArrayList<PositionVO>();

    private List<PaymentVO> payments = new ArrayList<PaymentVO>();

    public PurchaseVO() {
    }

    public PurchaseVO(ODPurchaseEntity doc) {
        super(doc);
        operationType = doc.getOperationType();
        // The status is stored by enum constant name, so renaming a constant changes the exported
        // string; a null status exports as null instead of failing on name().
        checkStatus = doc.getCheckStatus() == null ? null : doc.getCheckStatus().name();
        checkSumEnd = doc.getCheckSumEnd();
        discountValueTotal = doc.getDiscountValueTotal();
        // Iterates getPositions directly, so that collection must be non-null here. A purchase
        // with no positions, or no payments below, gives an empty list.
        for (ODPositionEntity position : doc.getPositions()) {
            positions.add(new PositionVO(position));
        }
        for (ODPaymentEntity payment : doc.getPayments()) {
            payments.add(new PaymentVO(payment));
        }
    }

    public Boolean getOperationType() {
        return operationType;
    }

    public void setOperationType(Boolean operationType) {
        this.operationType = operationType;
    }

    public String getCheckStatus() {
        return checkStatus;
    }

    public void setCheckStatus(String checkStatus) {
        this.checkStatus = checkStatus;
    }

    public Long getCheckSumEnd() {
        return checkSumEnd;
    }

    public void setCheckSumEnd(Long checkSumEnd) {
        this.checkSumEnd = checkSumEnd;
    }

    public Long getDiscountValueTotal() {
        return discountValueTotal;
    }

    public void setDiscountValueTotal(Long discountValueTotal) {
        this.discountValueTotal = discountValueTotal;
    }

    public List<PositionVO> getPositions() {
        return positions;
    }

    public void setPositions(List<PositionVO> positions) {
        this.positions = positions;
    }

    public List<PaymentVO> getPayments() {
        return payments;
    }

    public void setPayments(List<PaymentVO> payments) {
        this.payments = payments;
    }
}
