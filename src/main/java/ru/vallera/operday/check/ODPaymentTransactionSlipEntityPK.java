/*
 * Composite key of a slip row: the owning transaction's id plus the slip number. Both fields are
 * primitives, so an unset value reads as 0, not null. equals compares both fields numerically, and
 * hashCode adds them together.
 */
package ru.vallera.operday.check;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Составной ключ для сущности, соответствующей таблице билетиков.
 */
@Embeddable
public class ODPaymentTransactionSlipEntityPK implements Serializable {

        /**
         * Defaults to 0 when the number-only constructor is used.
         */
        @Basic(optional = false)
        @Column(name = "transaction_id", nullable = false)
        private long transactionId;

        @Basic(optional = false)
        @Column(name = "number", nullable = false)
        private int number;

        public ODPaymentTransactionSlipEntityPK() {
        }

        public ODPaymentTransactionSlipEntityPK(int number) {
                this.number = number;
        }

        public ODPaymentTransactionSlipEntityPK(long transactionId,
                        int number) {
                this.transactionId = transactionId;
                this.number = number;
        }

        public long getTransactionId() {
                return transactionId;
        }

        public void setTransactionId(long transactionId) {
                this.transactionId = transactionId;
        }

        public int getNumber() {
                return number;
        }

        public void setNumber(int number) {
                this.number = number;
        }

        @Override
        public int hashCode() {
                int hash = 0;
                // Sum of the low 32 bits of transactionId and number: (10, 2) and (11, 1) both
                // give 12, so equal hashes do not imply equal keys.
                hash += (int) transactionId;
                hash += number;
                return hash;
        }

        @Override
        public boolean equals(Object object) {
                // TODO: Warning - this method won't work in the case the id
                // fields are not
                // set
                if (!(object instanceof ODPaymentTransactionSlipEntityPK)) {
                        return false;
                }
                ODPaymentTransactionSlipEntityPK other = (ODPaymentTransactionSlipEntityPK) object;
                // Both fields are compared with == since they are primitives.
                if (this.transactionId != other.transactionId) {
                        return false;
                }
                if (this.number != other.number) {
                        return false;
                }
                return true;
        }

        @Override
        public String toString() {
                // Prints transactionId under the label paymentId.
                return "ru.vallera.operday.check.ODBankCardPaymentTransactionSlipEntityPK[ paymentId="
                                + transactionId + ", number=" + number + " ]";
        }

}
