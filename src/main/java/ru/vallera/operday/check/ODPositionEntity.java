/*
 * Maps a check line to OD_Position with joined inheritance, holding the number, quantity, sums,
 * price, flags, commit date, owning purchase and product. Unlike the id-based entities, equals and
 * hashCode are built from the purchase and the position number, so two rows of the same purchase
 * with equal numbers are equal even when their ids differ. compareTo orders positions by number.
 * The plugin hooks (process, getExtensionString, getPluginProperties, fillUsedCards,
 * fillPresentCardOfflineUsage, isGoodsEquals) return fixed defaults that subclasses can override.
 */
package ru.vallera.operday.check;

import flex.messaging.io.amf.ASObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import ru.vallera.cards.transport.PresentCardOfflineUsage;
import ru.vallera.operday.entity.IPositionPlugin;
import ru.vallera.operday.gui.datastructs.check.Card;
import ru.vallera.pos.catalog.PluginProperty;

@Entity
@Inheritance(strategy = InheritanceType.JOINED)
@Table(name = "OD_Position")
public class ODPositionEntity implements Serializable, Cloneable, IPositionPlugin,  Comparable<ODPositionEntity> {
	
    /**
     * Fixed so that serialized forms stay compatible when the class is recompiled.
     */
    private static final long serialVersionUID = -8478207185282840752L;

    @Override
        public boolean equals(Object another) {
            // Stays false unless both the purchase and the number match.
            boolean result = false;
            // A null argument fails the instanceof test, so it yields false.
            if (another != null & another instanceof ODPositionEntity) {
                ODPositionEntity pos = (ODPositionEntity) another;
                // The other position's purchase and number must both be non-null, so a position
                // lacking either is not equal even to itself.
                if (pos.getPurchase() != null 
                   && pos.getPurchase().equals(this.getPurchase())
                   && pos.getNumber() != null 
                   && pos.getNumber().equals(this.getNumber())) {
                    result = true;
                }
            }
            return result;
        }

        @Override
        public int hashCode() {
            // Purchase hash shifted left by 8 bits plus the number: a purchase hash of 3 and
            // number 5 give 768 + 5 = 773. Null parts contribute 0.
            int result = 0;
            if (this.getPurchase() != null) {
                result = this.getPurchase().hashCode() << 8;
            }
            if (this.getNumber() != null) {
                // The int plus the Long number is computed as a long, then narrowed back to int.
                result = (int) (result + this.getNumber());
            }
            return result;
        }

        /**
         * Generated with AUTO; not part of equals, hashCode or compareTo.
         */
        @Id
        @GeneratedValue(strategy = GenerationType.AUTO)
        private Long id;

        public Long getId() {
                return id;
        }

        public void setId(Long id) {
                this.id = id;
        }

        @Column(name = "numberField")
        private Long number;

        @Column(name = "qnty")
        private Long qnty;

        @Column(name = "sumField")
        private Long sum;

        @Column(name = "priceEnd")
        private Long priceEnd;

        @Column(name = "ndsSum")
        private Long ndsSum;

        @Column(name = "insertType")
        private Integer insertType;

        @Column(name = "calculateDiscount")
        private Boolean calculateDiscount;

        @Column(name = "sumdiscount")
        private Long sumDiscount;

        @Column(name = "deleted")
        private Boolean deleted;

        /**
         * New instances start as true; loaded rows take the stored value.
         */
        @Column(name = "success_processed")
        private boolean successProcessed = true;

        // ---------------------------------------------- временные колонки
        // чека

        @Column(name = "dateCommit")
        private Date dateCommit;

        // ---------------------------------------------- ассоциации с другими
        // классами
        @ManyToOne
        @JoinColumn(name = "id_Purchase")
        private ODPurchaseEntity purchase;

        @ManyToOne
        private ODProductEntity product;

        @Column(name = "ASObject")
        @Lob
        private byte[] ASObject;

        /**
         * Both columns allow null.
         */
        @Column(name = "number_in_original", nullable = true)
        private Long numberInOriginal;
        
        @Column(name = "soft_check_number", nullable = true)
        private String softCheckNumber;
        
        public byte[] getASObject() {
                return ASObject;
        }
    
		public List<PluginProperty> getPluginProperties() {
			return new ArrayList<PluginProperty>();
		}
    
        public void setASObject(byte[] ASObject) {
                this.ASObject = ASObject;
        }

        
        /**
         * Shallow copy: it shares the purchase, product, ASObject array and commit date with the
         * source.
         */
        public ODPositionEntity cloneLight() throws CloneNotSupportedException {
                return (ODPositionEntity) super.clone();
        }
        
        /**
         * The base class never reports two positions as holding the same goods.
         */
        public boolean isGoodsEquals(ODPositionEntity position) {
            return false;
        }

        public Long getNumber() {
                return number;
        }

        public void setNumber(Long number) {
                this.number = number;
        }

        public Boolean getDeleted() {
                return deleted;
        }

        public void setDeleted(Boolean deleted) {
                this.deleted = deleted;
        }

        public Date getDateCommit() {
                return dateCommit;
        }

        public void setDateCommit(Date dateCommit) {
                this.dateCommit = dateCommit;
        }

        public void setPurchase(ODPurchaseEntity purchase) {
                this.purchase = purchase;
        }

        public ODPurchaseEntity getPurchase() {
                return purchase;
        }

        public void setSum(Long sum) {
                this.sum = sum;
        }

        public Long getSum() {
                return sum;
        }

        public Long getSumDiscount() {
                return sumDiscount;
        }

        public void setSumDiscount(Long sumDiscount) {
                this.sumDiscount = sumDiscount;
        }

        public void setQnty(Long qnty) {
                this.qnty = qnty;
        }

        public Long getQnty() {
                return qnty;
        }

        public void setPriceEnd(Long priceEnd) {
                this.priceEnd = priceEnd;
        }

        public Long getPriceEnd() {
                return priceEnd;
        }

        public void setInsertType(Integer insertType) {
                this.insertType = insertType;
        }

        public Integer getInsertType() {
                return insertType;
        }

        public void setCalculateDiscount(Boolean calculateDiscount) {
                this.calculateDiscount = calculateDiscount;
        }

        public Boolean getCalculateDiscount() {
                return calculateDiscount;
        }

        public void setNdsSum(Long ndsSum) {
                this.ndsSum = ndsSum;
        }

        public Long getNdsSum() {
                return ndsSum;
        }

        public ODProductEntity getProduct() {
                return product;
        }

        public void setProduct(ODProductEntity product) {
                this.product = product;
        }

        public boolean isSuccessProcessed() {
                return successProcessed;
        }

        public void setSuccessProcessed(boolean successProcessed) {
                this.successProcessed = successProcessed;
        }

        public String getPositionName() {
                return "Position";
        }

        @Override
        public ODPositionEntity process(ASObject object) {
                // Ignores the argument and returns a new empty position, not this instance.
                return new ODPositionEntity();
        }

        @Override
        public String getExtensionString() {
                return "";
        }

        public PresentCardOfflineUsage fillPresentCardOfflineUsage(
                        PresentCardOfflineUsage usage) {
                return usage;
        }

        @Override
        public int compareTo(ODPositionEntity o) {
            // при отсутствии номера у одной из позиций они считаются равными
            try {
                // Difference of the two numbers narrowed to int: 7 against 3 gives 4. A null
                // number unboxes to a NullPointerException, which is handled below.
                Long result = this.getNumber() - o.getNumber();
                return result.intValue();
            } catch (Exception e) {
                // Any exception, including a null argument or a null number, makes the two
                // positions compare equal.
                return 0;
            }
        }
        
        /**
         * Returns null rather than an empty list, so callers must check for null.
         */
        public List<Card> fillUsedCards(){
            return null;
        }

		public Long getNumberInOriginal() {
			return numberInOriginal;
		}

		public void setNumberInOriginal(Long numberInOriginal) {
			this.numberInOriginal = numberInOriginal;
		}

		public String getSoftCheckNumber() {
			return softCheckNumber;
		}

		public void setSoftCheckNumber(String softCheckNumber) {
			this.softCheckNumber = softCheckNumber;
		}
		
}
