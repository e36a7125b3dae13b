/*
 * Maps a check payment to the OD_Payment table with joined inheritance, so subclass tables can add
 * their own columns while this base keeps the sums, dates, type, currency, status, number and the
 * link to the owning purchase. The named query loads payments whose purchase id is in one list and
 * whose payment class is in another; both are bound as collection parameters. Most behaviour
 * methods return neutral defaults (the raw type, empty collections, the unchanged usage argument,
 * null, false) that subclasses can override. equalsReturn decides whether another payment may be
 * matched for a return. The transactions set is the inverse side of
 * ODPaymentTransactionEntity.payment.
 */
package ru.vallera.operday.check;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import ru.vallera.cards.transport.BonusCardOfflineUsage;
import ru.vallera.cards.transport.PresentCardOfflineUsage;
import ru.vallera.operday.gui.datastructs.check.Card;
import ru.vallera.pos.catalog.PluginProperty;

/**
 * Базовая сущность платежа чека.
 * 
 * @see ODPurchaseEntity
 * 
 */
@Entity
@Table(name = "OD_Payment")
@Inheritance(strategy = InheritanceType.JOINED)
@NamedQuery(name = "get-payments-by-purchase-ids-and-payment-classes", query = "SELECT p FROM ODPaymentEntity p WHERE p.purchase.id IN (:purchaseIds) AND p.paymentClass IN (:paymentClasses)")
public class ODPaymentEntity extends ODPKGenerated implements Serializable,
                Cloneable {

        /**
         * Fixed so that serialized forms stay compatible when the class is recompiled.
         */
        private static final long serialVersionUID = -1546167490799445375L;

        // ---------------------------------------------- временные колонки
        @Column(name = "dateCreate")
        @Temporal(TemporalType.TIMESTAMP)
        private Date dateCreate;

        @Column(name = "dateCommit")
        @Temporal(TemporalType.TIMESTAMP)
        private Date dateCommit;

        // ---------------------------------------------- суммы платежа
        @Column(name = "sumPay")
        private Long sumPay;

        /**
         * Kept alongside sumPay, but getFinalSum returns sumPay, not this value.
         */
        @Column(name = "sumPayBaseCurrency")
        private Long sumPayBaseCurrency;

        // ---------------------------------------------- ассоциации с другими
        // классами
        @ManyToOne
        @JoinColumn(name = "id_Purchase")
        private ODPurchaseEntity purchase;

        // ---------------------------------------------- расширение
        @Column(name = "paymentType", length = 100)
        private String paymentType;

        /**
         * Limited to three characters, like id_currency; equalsReturn compares currency, not this
         * field.
         */
        @Column(name = "id_baseCurrency", length = 3)
        private String baseCurrency;

        @Column(name = "paymentStatus")
        private Integer paymentStatus;

        /**
         * The value the named query filters on with IN (:paymentClasses).
         */
        @Column(name = "paymentClass")
        private Integer paymentClass;

        /**
         * New instances start as true; a loaded row takes the stored column value instead.
         */
        @Column(name = "success_processed")
        private boolean successProcessed = true;

        @Column(name = "id_currency", length = 3)
        private String currency;

        /**
         * Inverse side: the transaction's payment field owns the id_payment key, so adding to this
         * set alone writes no link. The initial empty HashSet keeps new instances from returning
         * null.
         */
        @OneToMany(mappedBy = "payment")
        private Set<ODPaymentTransactionEntity> transactions = new HashSet<ODPaymentTransactionEntity>();

        /**
         * Raw bytes stored as a LOB column; the accessors hand out and accept the same array
         * reference without copying it.
         */
        @Column(name = "ASObject")
        @Lob
        private byte[] ASObject;

        @Column(name = "numberField")
        private Long number;

        @Column(name = "originalPaymentNumber")
        private Long originalPaymentNumber;

        public byte[] getASObject() {
                return ASObject;
        }

        public void setASObject(byte[] ASObject) {
                this.ASObject = ASObject;
        }

        /**
         * Метод для сравнения двух платежей при возврате.
         * Переопределенный метод должен не только сравнивать
         * типы платежей, но и проверять доп. свойства, если необходимо.
         * Реализация по умолчанию проверяет две строки - paymentType и
         * currency
         * 
         * @param payment
         *            платеж, поданный на возврат
         * @return true, если платеж можно передать на возврат
         */
        public boolean equalsReturn(ODPaymentEntity payment) {
                // Both types must be non-null and equal; a null on either side rejects the match
                // rather than treating two nulls as equal. The argument itself must be non-null or
                // the call throws NullPointerException.
                if (this.paymentType == null
                                || payment.getPaymentType() == null
                                || !this.paymentType.equals(payment
                                                .getPaymentType())) {
                        return false;
                }

                // Same rule for currency: type "CARD" with "RUB" against "CARD" with "USD" fails
                // here and returns false.
                if (this.currency == null || payment.getCurrency() == null
                                || !this.currency.equals(payment.getCurrency())) {
                        return false;
                }

                return true;
        }

        /**
         * Shallow copy through the superclass clone: the copy shares the transactions set,
         * purchase, ASObject array and Date objects with the source, and is returned already cast
         * to ODPaymentEntity.
         */
        public ODPaymentEntity cloneLight() throws CloneNotSupportedException {
                return (ODPaymentEntity) super.clone();
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
                // Same shallow copy as cloneLight, returned as Object.
                return super.clone();
        }

        public Integer getPaymentClass() {
                return paymentClass;
        }

        public void setPaymentClass(Integer paymentClass) {
                this.paymentClass = paymentClass;
        }

        public Long getSumPay() {
                return sumPay;
        }

        public void setSumPay(Long sumPay) {
                this.sumPay = sumPay;
        }

        public void setPurchase(ODPurchaseEntity purchase) {
                this.purchase = purchase;
        }

        public ODPurchaseEntity getPurchase() {
                return purchase;
        }

        public void setSumPayBaseCurrency(Long sumPayBaseCurrency) {
                this.sumPayBaseCurrency = sumPayBaseCurrency;
        }

        public Long getSumPayBaseCurrency() {
                return sumPayBaseCurrency;
        }

        public void setPaymentStatus(Integer paymentStatus) {
                this.paymentStatus = paymentStatus;
        }

        public Integer getPaymentStatus() {
                return paymentStatus;
        }

        public void setDateCommit(Date dateCommit) {
                this.dateCommit = dateCommit;
        }

        public Date getDateCommit() {
                return dateCommit;
        }

        public void setDateCreate(Date dateCreate) {
                this.dateCreate = dateCreate;
        }

        public Date getDateCreate() {
                return dateCreate;
        }

        public void setPaymentType(String paymentType) {
                this.paymentType = paymentType;
        }

        public String getPaymentType() {
                return paymentType;
        }

        public void setCurrency(String currency) {
                this.currency = currency;
        }

        public String getCurrency() {
                return currency;
        }

        public Set<ODPaymentTransactionEntity> getTransactions() {
                return transactions;
        }

        public void setTransactions(
                        Set<ODPaymentTransactionEntity> transactions) {
                this.transactions = transactions;
        }

        public void setBaseCurrency(String baseCurrency) {
                this.baseCurrency = baseCurrency;
        }

        public String getBaseCurrency() {
                return baseCurrency;
        }

        public boolean isSuccessProcessed() {
                return successProcessed;
        }

        public void setSuccessProcessed(boolean successProcessed) {
                this.successProcessed = successProcessed;
        }

        public String getStringView() {
                // A null type yields a fixed placeholder, so callers never get null here.
                if (paymentType != null) {
                        return paymentType;
                } else {
                        return "[unknown type]";
                }
        }

        public String getPaymentName() {
                return "Payment";
        }

        /**
         * Returns sumPay as is, so it is null when sumPay is null.
         */
        public Long getFinalSum() {
                return this.sumPay;
        }

        public boolean isChangeAvailable() {
                return false;
        }
        
        /**
         * Returns the argument untouched so the call can be used inline; overriding classes can
         * fill it with their own data first.
         */
        public PresentCardOfflineUsage fillPresentCardOfflineUsage(PresentCardOfflineUsage usage) {
                return usage;
        }
        
        public BonusCardOfflineUsage fillBonusCardOfflineUsage(BonusCardOfflineUsage usage) {
                return usage;
        }
        
        /**
         * Returns null rather than an empty list, so callers must check for null.
         */
        public List<Card> fillUsedCards(){
            return null;
        }

		/**
		 * A new empty map on every call, so callers may modify it without affecting other callers.
		 */
		public HashMap<String, String> getPluginPropertiesForVisualisation(Locale locale)  {
			    return new HashMap<>();
		}

		public List<PluginProperty> getPluginProperties() {
			return new LinkedList<PluginProperty>();
		}

		public Long getNumber() {
			return number;
		}

		public void setNumber(Long number) {
			this.number = number;
		}
		
		public Long getOriginalPaymentNumber() {
			return originalPaymentNumber;
		}
		
		public void setOriginalPaymentNumber(Long originalPaymentNumber) {
			this.originalPaymentNumber = originalPaymentNumber;
		}
		
}
