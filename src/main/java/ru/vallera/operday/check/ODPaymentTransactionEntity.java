/*
 * Maps a payment transaction row of od_payment_transaction, linked to a purchase through
 * id_purchase and to a payment through id_payment, and owning a list of slip rows. Joined
 * inheritance with a string discriminator column lets subclasses add their own tables; that column
 * is also mapped as the plain discriminator field. The named query finds transactions by cashGuid,
 * cashNum, shopIndex and numShift together. Identity for equals and hashCode is the generated id
 * alone, and process, the plugin hook, returns the same instance.
 */
package ru.vallera.operday.check;

import flex.messaging.io.amf.ASObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import ru.vallera.operday.entity.IPaymentTransactionPlugin;
import ru.vallera.operday.exporter.vo.purchase.PluginPropertyVO;

/**
 * Сущность транзакции, соответствующая таблице od_payment_transaction
 */
@Entity
@Table(name = "od_payment_transaction")
@DiscriminatorColumn(name = "discriminator", discriminatorType = DiscriminatorType.STRING)
@NamedQuery(name = "findODPaymentTransactionEntity", query = "SELECT t FROM ODPaymentTransactionEntity t WHERE "
                + "t.cashGuid=:cashGuid AND t.cashNum=:cashNum AND t.shopIndex=:shopIndex AND t.numShift=:numShift")
@Inheritance(strategy = InheritanceType.JOINED)
public class ODPaymentTransactionEntity implements IPaymentTransactionPlugin,
                Serializable {

        /**
         * Assigned by the provider with the AUTO strategy; null until persisted, and equals and
         * hashCode depend only on it.
         */
        @Id
        @GeneratedValue(strategy = GenerationType.AUTO)
        private Long id;

        @Column(name = "cashNum")
        private Long cashNum;

        @Column(name = "shopIndex")
        private Long shopIndex;

        @Column(name = "numshift")
        private Long numShift;

        @Column(name = "cash_guid")
        private Long cashGuid;

        @Column(name = "discriminator", length = 100)
        private String discriminator;

        @Column(name = "createTime")
        @Temporal(TemporalType.TIMESTAMP)
        private Date createTime;

        /**
         * Declared non-nullable, so a transaction must have a sum before it is written.
         */
        @Column(name = "sumPay", nullable = false)
        private Long sumPay;

        @JoinColumn(name = "id_purchase", referencedColumnName = "id")
        @ManyToOne
        private ODPurchaseEntity purchase;

        /**
         * Owning side of ODPaymentEntity.transactions: setting this field is what writes
         * id_payment.
         */
        @JoinColumn(name = "id_payment", referencedColumnName = "id")
        @ManyToOne
        private ODPaymentEntity payment;

        /**
         * Cascades MERGE, REMOVE and REFRESH but not PERSIST, so new slips need their own persist
         * call; removing a transaction also removes its slips. The list starts empty rather than
         * null.
         */
        @OneToMany(cascade = { CascadeType.MERGE, CascadeType.REMOVE, CascadeType.REFRESH }, mappedBy = "paymentTransactionEntity")
        private List<ODPaymentTransactionSlipEntity> slips = new ArrayList<ODPaymentTransactionSlipEntity>();

        public ODPaymentTransactionEntity() {
        }

        public ODPaymentTransactionEntity(Long id) {
                this.id = id;
        }

        public Long getId() {
                return id;
        }

        public void setId(Long id) {
                this.id = id;
        }

        public Long getCashNum() {
                return cashNum;
        }

        public void setCashNum(Long cashNum) {
                this.cashNum = cashNum;
        }

        public Long getShopIndex() {
                return shopIndex;
        }

        public void setShopIndex(Long shopIndex) {
                this.shopIndex = shopIndex;
        }

        public Long getNumShift() {
                return numShift;
        }

        public void setNumShift(Long numShift) {
                this.numShift = numShift;
        }

        public Long getCashGuid() {
                return cashGuid;
        }

        public void setCashGuid(Long cashGuid) {
                this.cashGuid = cashGuid;
        }

        public String getDiscriminator() {
                return discriminator;
        }

        public void setDiscriminator(String discriminator) {
                this.discriminator = discriminator;
        }

        public Date getCreateTime() {
                return createTime;
        }

        public void setCreateTime(Date createTime) {
                this.createTime = createTime;
        }

        public Long getSumPay() {
                return sumPay;
        }

        public void setSumPay(Long sumPay) {
                this.sumPay = sumPay;
        }

        public ODPurchaseEntity getPurchase() {
                return purchase;
        }

        public void setPurchase(ODPurchaseEntity purchase) {
                this.purchase = purchase;
        }

        public ODPaymentEntity getPayment() {
                return payment;
        }

        public void setPayment(ODPaymentEntity payment) {
                this.payment = payment;
        }

        public List<ODPaymentTransactionSlipEntity> getSlips() {
                return slips;
        }

        public void setSlips(List<ODPaymentTransactionSlipEntity> slips) {
                this.slips = slips;
        }

        /**
         * Ignores the argument and returns this instance unchanged.
         */
        @Override
        public ODPaymentTransactionEntity process(ASObject object) {
                return this;
        }

		/**
		 * A new empty list on every call.
		 */
		public List<PluginPropertyVO> getPluginProperties() {
			return new LinkedList<PluginPropertyVO>();
		}

        public HashMap<String, String> getPluginPropertiesForVisualisation(Locale locale) {
			return new HashMap<String, String>();
		}
        
        @Override
        public int hashCode() {
                // Only the id contributes: 0 when id is null, otherwise the Long hash.
                int hash = 0;
                hash += (id != null ? id.hashCode() : 0);
                return hash;
        }

        @Override
        public boolean equals(Object object) {
                // TODO: Warning - this method won't work in the case the id
                // fields are not
                // set
                if (!(object instanceof ODPaymentTransactionEntity)) {
                        return false;
                }
                ODPaymentTransactionEntity other = (ODPaymentTransactionEntity) object;
                // Equal when both ids are null or both are equal; a subclass instance passes the
                // instanceof test, so it can equal a base instance with the same id.
                if ((this.id == null && other.id != null)
                                || (this.id != null && !this.id.equals(other.id))) {
                        return false;
                }
                return true;
        }

        @Override
        public String toString() {
                // Prints only the id, the key fields and the discriminator, not sums, dates or
                // associations.
                return "ODPaymentTransactionEntity{" + "id=" + id + ", cashNum="
                                + cashNum + ", shopIndex=" + shopIndex
                                + ", numShift=" + numShift + ", cashGuid="
                                + cashGuid + ", discriminator=" + discriminator
                                + '}';
        }

}
