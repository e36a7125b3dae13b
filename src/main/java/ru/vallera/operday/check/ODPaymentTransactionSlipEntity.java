/*
 * Maps one slip text row of od_payment_transaction_slip, identified by an embedded key made of the
 * transaction id and a slip number. The transaction_id column is written only through the key; the
 * association to ODPaymentTransactionEntity reads the same column but is marked not insertable and
 * not updatable. A slip built with only an entity reference therefore needs its key's
 * transactionId set to match before it is stored. Equality and hashing come from the key alone.
 */
package ru.vallera.operday.check;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Сущность, соответствующая таблице билетиков, выдаваемых при опеределенных
 * платежах. Например, при оплате банковскими картами
 * 
 */
@Entity
@Table(name = "od_payment_transaction_slip")
public class ODPaymentTransactionSlipEntity implements Serializable {
    
        private static final long serialVersionUID = 1L;
        /**
         * Supplies both transaction_id and number; this is the only writable path for
         * transaction_id.
         */
        @EmbeddedId
        protected ODPaymentTransactionSlipEntityPK paymentTransactionSlipEntityPK;

        /**
         * Required; length Integer.MAX_VALUE asks the provider for the largest text column it can
         * map.
         */
        @Basic(optional = false)
        @Column(name = "text_data", nullable = false, length = Integer.MAX_VALUE)
        private String textData;

        /**
         * Read-only view of transaction_id: changing this reference does not change the stored key
         * column.
         */
        @JoinColumn(name = "transaction_id", referencedColumnName = "id", nullable = false, insertable = false, updatable = false)
        @ManyToOne(optional = false)
        private ODPaymentTransactionEntity paymentTransactionEntity;

        public ODPaymentTransactionSlipEntity() {
        }

        /**
         * Конструктор с параметром. Производит инициализацию как самой
         * сущности, так и ссылки на транзакцию
         * 
         * @param transactionEntity
         *            сущность транзакции
         * @param number
         *            номер билета
         */
        public ODPaymentTransactionSlipEntity(
                        ODPaymentTransactionEntity transactionEntity, int number) {
                // Sets the association but builds the key from the number alone, so the key's
                // transactionId stays 0 until it is set.
                this.paymentTransactionEntity = transactionEntity;
                paymentTransactionSlipEntityPK = new ODPaymentTransactionSlipEntityPK(
                                number);
        }

        public ODPaymentTransactionSlipEntity(
                        ODPaymentTransactionSlipEntityPK paymentTransactionSlipEntityPK) {
                this.paymentTransactionSlipEntityPK = paymentTransactionSlipEntityPK;
        }

        public ODPaymentTransactionSlipEntity(
                        ODPaymentTransactionSlipEntityPK paymentTransactionSlipEntityPK,
                        String textData) {
                this.paymentTransactionSlipEntityPK = paymentTransactionSlipEntityPK;
                this.textData = textData;
        }

        /**
         * Builds the full key from a known transaction id; the association stays null until set or
         * loaded.
         */
        public ODPaymentTransactionSlipEntity(long transactionId, int number) {
                this.paymentTransactionSlipEntityPK = new ODPaymentTransactionSlipEntityPK(
                                transactionId, number);
        }

        public ODPaymentTransactionSlipEntityPK getPaymentTransactionSlipEntityPK() {
                return paymentTransactionSlipEntityPK;
        }

        public void setPaymentTransactionSlipEntityPK(
                        ODPaymentTransactionSlipEntityPK paymentTransactionSlipEntityPK) {
                this.paymentTransactionSlipEntityPK = paymentTransactionSlipEntityPK;
        }

        public String getTextData() {
                return textData;
        }

        public void setTextData(String textData) {
                this.textData = textData;
        }

        public ODPaymentTransactionEntity getPaymentTransactionEntity() {
                return paymentTransactionEntity;
        }

        public void setPaymentTransactionEntity(
                        ODPaymentTransactionEntity paymentTransactionEntity) {
                this.paymentTransactionEntity = paymentTransactionEntity;
        }

        @Override
        public int hashCode() {
                int hash = 0;
                // The key's hash, or 0 when there is no key.
                hash += (paymentTransactionSlipEntityPK != null ? paymentTransactionSlipEntityPK
                                .hashCode() : 0);
                return hash;
        }

        @Override
        public boolean equals(Object object) {
                // TODO: Warning - this method won't work in the case the id
                // fields are not
                // set
                if (!(object instanceof ODPaymentTransactionSlipEntity)) {
                        return false;
                }
                ODPaymentTransactionSlipEntity other = (ODPaymentTransactionSlipEntity) object;
                // Equal when both keys are null or the keys are equal.
                if ((this.paymentTransactionSlipEntityPK == null && other.paymentTransactionSlipEntityPK != null)
                                || (this.paymentTransactionSlipEntityPK != null && !this.paymentTransactionSlipEntityPK
                                                .equals(other.paymentTransactionSlipEntityPK))) {
                        return false;
                }
                return true;
        }

        @Override
        public String toString() {
                // Prints only the key.
                return "ru.vallera.operday.check.ODBPaymentTransactionSlipEntity[ ODPaymentTransactionSlipEntityPK="
                                + paymentTransactionSlipEntityPK + " ]";
        }

}
