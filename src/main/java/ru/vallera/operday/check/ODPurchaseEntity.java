/*
 * Maps a receipt, a sale or a return, to od_purchase on top of ODDocumentEntity. It links the
 * receipt to the cards, taxes, payments, positions and payment transactions that point back to it,
 * and to the sale that a return refers to. The named queries load purchases by id with all child
 * collections, by shift and status, or by receipt number within a cash desk shift, and one returns
 * ids of registered receipts. Status helpers turn checkStatus into the deferred, deleted and
 * committed flags, and acceptVisitor routes a visitor to its purchase overload.
 */
package ru.vallera.operday.check;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.QueryHint;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "od_purchase")
@NamedQueries({
// DISTINCT is needed because each LEFT JOIN FETCH repeats the purchase row once per child row. The
// Hibernate fetchSize hint of 10000 sets how many rows the JDBC driver pulls per round trip.
@NamedQuery(name = "get-purchases-by-ids-eagerly", query = "SELECT DISTINCT p FROM ODPurchaseEntity p " + "LEFT JOIN FETCH p.cards cards " + "LEFT JOIN FETCH p.taxes taxes " + "LEFT JOIN FETCH p.payments payments " + "LEFT JOIN FETCH p.positions positions " + "LEFT JOIN FETCH p.transactions transactions " + "WHERE p.id in (:ids) ", hints = { @QueryHint(name = "org.hibernate.fetchSize", value = "10000") }),
@NamedQuery(name = "get-purchases-of-shifts-and-status-with-payments-and-positions", query = "SELECT DISTINCT p FROM ODPurchaseEntity p "
		+ "LEFT JOIN FETCH p.payments LEFT JOIN FETCH p.positions WHERE p.shift IN (:shifts) AND p.checkStatus = :checkStatus"),
@NamedQuery(name = "get-commited-receipts-by-number-shift-date-and-cash-desk", query = "SELECT p FROM ODPurchaseEntity p WHERE p.number = :checkNum "
		+ "AND p.shift.cashNum = :cashNum AND p.shift.numShift = :shiftNum AND (:shopNum IS NULL OR p.shift.shopIndex = :shopNum) AND p.dateCommit = :date"),
@NamedQuery(name = "get-postponed-receipts-by-number-shift-date-and-cash-desk", query = "SELECT p FROM ODPurchaseEntity p WHERE p.number = :checkNum "
		+ "AND p.shift.cashNum = :cashNum AND p.shift.numShift = :shiftNum AND (:shopNum IS NULL OR p.shift.shopIndex = :shopNum) AND p.dateCreate = :date"),
@NamedQuery(name = "get-purchase-ids-by-shift-id-and-operation-type", query = "SELECT p.id FROM ODPurchaseEntity p WHERE p.shift.id = :shiftId "
		+ "AND p.operationType = :operationType AND p.checkStatus = ru.vallera.operday.check.ODCheckStatus.Registered")
})
public class ODPurchaseEntity extends ODDocumentEntity implements Serializable, Cloneable {
	private static final long serialVersionUID = 6806597103272585308L;

	// Returns super.clone() cast to this type. If the call reaches Object.clone, implementing
	// Cloneable keeps it from throwing CloneNotSupportedException.
	public ODPurchaseEntity cloneLight() throws CloneNotSupportedException {
		return (ODPurchaseEntity) super.clone();
	}

	@Override
	public void acceptVisitor(ODDocumentEntityVisitor visitor) {
		visitor.visit(this);
	}

	// These are the values for operationType: true for a sale and false for a return.
	public static final Boolean OPERATION_TYPE_SALE = true;

	public static final Boolean OPERATION_TYPE_RETURN = false;

	/*
	 * контрольная сумма вытакающая из строки (Attributes7)
	 */
	@Column(name = "checksumend")
	private Long checkSumEnd;

	/*
	 * уникальный идентификатор транзакции) BigNumber = pTick в логе из признака
	 * Transactionid=""
	 */
	@Column(name = "checksumstart")
	private Long checkSumStart;

	/*
	 * Тип операции Sale=true Retuen=false В логе признаки
	 * TransactionId/Type=Sale TransactionId/Type=ReturnSale
	 * TransactionId/Type=CancelSale TransactionId/Type=Unknown
	 */
	@Column(name = "operationtype")
	private Boolean operationType;

	// ссылка для возвратов на чеки продаж, от которых мы делаем возврат
	@ManyToOne
	@JoinColumn(name = "id_purchaseref")
	private ODPurchaseEntity superPurchase;

	// дочерние чеки, ссылающиеся на данный через superPurchase
	@OneToMany(mappedBy="superPurchase",cascade = {CascadeType.REMOVE})
	private Set<ODPurchaseEntity> subPurchases = new HashSet<ODPurchaseEntity>();

	// The only child set that is loaded eagerly and cascaded for every operation. The other
	// collections follow the JPA lazy default unless a query such as get-purchases-by-ids-eagerly
	// fetches them.
	@OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, mappedBy = "purchase")
	private Set<ODPurchaseCardsEntity> cards;

	// Taxes, payments and positions are removed together with the purchase. The transactions list
	// has no cascade, so removing the purchase does not remove them.
	@OneToMany(mappedBy="purchase",cascade ={CascadeType.REMOVE})
	private Set<ODPurchaseTaxesEntity> taxes;

	@OneToMany(mappedBy="purchase",cascade ={CascadeType.REMOVE})
	private Set<ODPaymentEntity> payments = new HashSet<ODPaymentEntity>();

	@OneToMany(mappedBy="purchase")
	private List<ODPaymentTransactionEntity> transactions = new ArrayList<ODPaymentTransactionEntity>();

	/*
	 * в атрибуте BalanceSingleCheckAttribute со значением Value = "2064" рядом
	 * с ‘Summ и ’Total
	 */
	@Column(name = "discountvaluetotal")
	private Long discountValueTotal;

	@OneToMany(mappedBy="purchase",cascade ={CascadeType.REMOVE})
	private Set<ODPositionEntity> positions = new HashSet<ODPositionEntity>();

	// статус чека (из сеты: Закрыт 1, зарегистрирован 2, отложен 4, отменен 8)
	// подставляется логически, значение соответствует эквиваленту из сеты
	@Column(name = "checkstatus")
	private ODCheckStatus checkStatus;

	// поле ReceiveDate из четверки
	@Temporal(TemporalType.TIMESTAMP)
	private Date receiveDate;

	public Long getCheckSumEnd() {
		return checkSumEnd;
	}

	public void setCheckSumEnd(Long checkSumEnd) {
		this.checkSumEnd = checkSumEnd;
	}

	public Long getCheckSumStart() {
		return checkSumStart;
	}

	public void setCheckSumStart(Long checkSumStart) {
		this.checkSumStart = checkSumStart;
	}

	public Boolean getOperationType() {
		return operationType;
	}

	public void setOperationType(Boolean operationType) {
		this.operationType = operationType;
	}

	public void setSuperPurchase(ODPurchaseEntity superPurchase) {
		this.superPurchase = superPurchase;
	}

	public ODPurchaseEntity getSuperPurchase() {
		return superPurchase;
	}

	public void setSubPurchases(Set<ODPurchaseEntity> subPurchases) {
		this.subPurchases = subPurchases;
	}

	public Set<ODPurchaseEntity> getSubPurchases() {
		return subPurchases;
	}

	public void setPositions(Set<ODPositionEntity> positions) {
		this.positions = positions;
	}

	public Set<ODPositionEntity> getPositions() {
		return positions;
	}

	public void setPayments(Set<ODPaymentEntity> payments) {
		this.payments = payments;
	}

	public Set<ODPaymentEntity> getPayments() {
		return payments;
	}

	public List<ODPaymentTransactionEntity> getTransactions() {
		return transactions;
	}
	
	public void setTransactions(List<ODPaymentTransactionEntity> transactions) {
		this.transactions = transactions;
	}

	public void setDiscountValueTotal(Long discountValueTotal) {
		this.discountValueTotal = discountValueTotal;
	}

	public Long getDiscountValueTotal() {
		return discountValueTotal;
	}


	// A null status counts as not deferred, and getDeleted follows the same rule.
	public Boolean getDeferred() {
		return this.checkStatus == null ? false : this.checkStatus == ODCheckStatus.Deferred;
	}

	public Boolean getDeleted() {
		return this.checkStatus == null ? false : this.checkStatus == ODCheckStatus.Cancelled;
	}

	// Committed only when the status is Registered and a fiscal document number exists, and false
	// when either is missing.
	@Override
	public Boolean getCommited() {
		return this.checkStatus == null || getFiscalDocNum() == null ? false : this.checkStatus == ODCheckStatus.Registered;
	}

	// Creates an empty set on first access, so callers can add cards without a null check.
	public Set<ODPurchaseCardsEntity> getCards() {
		if (cards == null) {
			cards = new HashSet<ODPurchaseCardsEntity>();
		}
		return cards;
	}

	public void setCards(Set<ODPurchaseCardsEntity> cards) {
		this.cards = cards;
	}

	public ODCheckStatus getCheckStatus() {
		return checkStatus;
	}

	public void setCheckStatus(ODCheckStatus checkStatus) {
		this.checkStatus = checkStatus;
	}

	public void setTaxes(Set<ODPurchaseTaxesEntity> taxes) {
		this.taxes = taxes;
	}

	public Set<ODPurchaseTaxesEntity> getTaxes() {
		return taxes;
	}

	public Date getReceiveDate() {
		return receiveDate;
	}

	public void setReceiveDate(Date receiveDate) {
		this.receiveDate = receiveDate;
	}
	
	// The value labelled compositeDocNum is the fiscal document number.
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(getClass().getSimpleName());
		builder.append(" [id=");
		builder.append(getId());
		builder.append(", number=");
		builder.append(getNumber());
		builder.append(", dateCreate=");
		builder.append(getDateCreate());
		builder.append(", dateCommit=");
		builder.append(getDateCommit());
		builder.append(", compositeDocNum=");
		builder.append(getFiscalDocNum());
		builder.append("]");
		return builder.toString();
	}
	
	@Column(name = "set5CheckNumber")
	private String set5CheckNumber;

	// Returns true whenever set5CheckNumber is non-null, even if it is an empty string.
	public boolean isSet5Check(){
		return set5CheckNumber != null;
	}

	public String getSet5CheckNumber() {
		return set5CheckNumber;
	}

	public void setSet5CheckNumber(String set5CheckNumber) {
		this.set5CheckNumber = set5CheckNumber;
	}
}
