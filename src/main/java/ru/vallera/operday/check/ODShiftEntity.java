/*
 * Maps a cash desk shift to OD_Shift and links it to its operational day, to the session that
 * started it and to the documents recorded in it. The named queries select shifts by state, by day
 * or operational day, by fiscal identity or because they need attention, and one of them returns a
 * shift's operational day. In Java a shift is identified by shop, cash, shift number and fiscal
 * number, while the database key is the generated id. Because of this, equals and hashCode give
 * the same results before and after the row is saved.
 */
package ru.vallera.operday.check;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import ru.vallera.operday.entity.OperDayEntity;

/**
 * One shift of a cash desk: state 0 open, 1 closed and valid, 2 closed with a correction document,
 * 3 closed with the stored sums not matching the fiscal ones.
 */
@Entity
@Table(name = "OD_Shift")
@NamedQueries({
	// get-all-problematic-shifts returns shifts in state 3, shifts flagged for repair, and open
	// shifts whose cash status row (matched on cash and shop) was last active before :minPingDate;
	// an open shift with no status row is not returned. get-shift-by-number-and-fiscal-num needs
	// all five parameters and matches shiftCreate exactly.
	@NamedQuery(name = "get-shifts-by-state", query = "SELECT s FROM ODShiftEntity s WHERE s.state = :state"),
	@NamedQuery(name = "get-shifts-by-day-of-operday", query = "SELECT s FROM ODShiftEntity s WHERE s.operDay.date = :day"),
	@NamedQuery(name = "get-shifts-by-operday", query = "SELECT s FROM ODShiftEntity s WHERE s.operDay = :operday"),
	@NamedQuery(name = "get-all-problematic-shifts", query = "SELECT s FROM ODShiftEntity s WHERE s.state = 3 OR s.repair = true"
			+ " OR (s.state = 0 AND EXISTS (SELECT c FROM CashStatusEntity c WHERE c.cashNum = s.cashNum AND c.shopNum = s.shopIndex"
			+ " AND c.lastActivity < :minPingDate))"),
	@NamedQuery(name = "get-shifts-where-shiftopen-is-null", query = "SELECT s FROM ODShiftEntity s WHERE s.shiftOpen IS NULL AND s.operDay IS NOT NULL"),
	@NamedQuery(name = "get-shift-by-number-and-fiscal-num", query = "SELECT s FROM ODShiftEntity s WHERE s.fiscalNum = :fiscalNum"
			+ " AND s.numShift = :numShift AND s.shopIndex = :shopnum AND s.cashNum = :cashNum AND s.shiftCreate = :shiftCreate"),
	@NamedQuery(name = "get-shift-by-fiscal-num-and-number-and-begin-date", query = "SELECT s FROM ODShiftEntity s WHERE s.fiscalNum = :fiscalNum"
			+ " AND s.numShift = :numShift AND s.shiftOpen = :shiftOpen"),
	@NamedQuery(name = "get-operday-by-shift", query = "SELECT s.operDay FROM ODShiftEntity s WHERE s = :shift")
})
public class ODShiftEntity implements Serializable {

	private static final long serialVersionUID = -2380317470945926551L;

	// The persistence provider assigns the id when the row is first stored, so it is null on a
	// shift that has not been saved.
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long id;

	@Column(name = "cashNum")
	private Long cashNum;

	@Column(name = "shopIndex")
	private Long shopIndex;

	@Column(name = "numShift")
	private Long numShift;

	@Column(name = "eklzNum")
	private String eklzNum;

	@Column(name = "fiscalNum")
	private String fiscalNum;

	@Column(name = "fiscalSum")
	private Long fiscalSum;

	@Column(name = "sumCashBegin")
	private Long sumCashBegin;

	// A Boolean that may be null; the problematic-shifts query selects only rows where it is true.
	@Column(name = "repair")
	private Boolean repair;

	// A primitive int, so a new shift starts in state 0.
	@Column(name = "state")
	private int state;

	// get-shift-by-number-and-fiscal-num compares this for equality, so it must hold exactly the
	// stored timestamp.
	@Column(name = "shiftCreate")
	@Temporal(TemporalType.TIMESTAMP)
	private Date shiftCreate;

	// get-shifts-where-shiftopen-is-null finds shifts where this is null and that already have an
	// operational day.
	@Column(name = "shiftOpen")
	@Temporal(TemporalType.TIMESTAMP)
	private Date shiftOpen;

	@Column(name = "shiftClose")
	@Temporal(TemporalType.TIMESTAMP)
	private Date shiftClose;

	@ManyToOne
	@JoinColumn(name = "id_OperDay")
	private OperDayEntity operDay;

	@ManyToOne
	@JoinColumn(name = "id_SessionStart")
	private ODSessionEntity sessionStart;

	// The document side owns the relation through its shift field, and it is loaded lazily, so
	// reading it outside an open persistence context may fail.
	@OneToMany(mappedBy = "shift", fetch = FetchType.LAZY)
	private Set<ODDocumentEntity> documents;

	/**
	 * Equal when shop, cash, shift number and fiscal number are equal; dates and id are left out,
	 * so a shift parsed from a cash message equals its stored row.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof ODShiftEntity))
			return false;
		ODShiftEntity other = (ODShiftEntity) obj;
		// Example: two shifts with shop 5, cash 2, shift 10 and fiscal number "F1" are equal even
		// when one has id 7 and state 1 and the other has no id and state 0.
		return eq(shopIndex, other.shopIndex) && eq(cashNum, other.cashNum) && eq(numShift, other.numShift)
				&& eq(fiscalNum, other.fiscalNum);
	}

	// Null-safe: two nulls count as equal.
	private static boolean eq(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses exactly the fields that equals compares, so equal shifts get the same hash;
		// changing any of these fields while the shift is in a HashSet makes it unreachable there.
		result = prime * result + ((shopIndex == null) ? 0 : shopIndex.hashCode());
		result = prime * result + ((cashNum == null) ? 0 : cashNum.hashCode());
		result = prime * result + ((numShift == null) ? 0 : numShift.hashCode());
		result = prime * result + ((fiscalNum == null) ? 0 : fiscalNum.hashCode());
		return result;
	}

	@Override
	public String toString() {
		return String.format("ODShiftEntity [id=%s, shopIndex=%s, cashNum=%s, numShift=%s, fiscalNum=%s, state=%s, shiftOpen=%s, shiftClose=%s]",
				id, shopIndex, cashNum, numShift, fiscalNum, state, shiftOpen, shiftClose);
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

	public String getEklzNum() {
		return eklzNum;
	}

	public void setEklzNum(String eklzNum) {
		this.eklzNum = eklzNum;
	}

	public String getFiscalNum() {
		return fiscalNum;
	}

	public void setFiscalNum(String fiscalNum) {
		this.fiscalNum = fiscalNum;
	}

	public Long getFiscalSum() {
		return fiscalSum;
	}

	public void setFiscalSum(Long fiscalSum) {
		this.fiscalSum = fiscalSum;
	}

	public Long getSumCashBegin() {
		return sumCashBegin;
	}

	public void setSumCashBegin(Long sumCashBegin) {
		this.sumCashBegin = sumCashBegin;
	}

	public Boolean getRepair() {
		return repair;
	}

	public void setRepair(Boolean repair) {
		this.repair = repair;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public Date getShiftCreate() {
		return shiftCreate;
	}

	public void setShiftCreate(Date shiftCreate) {
		this.shiftCreate = shiftCreate;
	}

	public Date getShiftOpen() {
		return shiftOpen;
	}

	public void setShiftOpen(Date shiftOpen) {
		this.shiftOpen = shiftOpen;
	}

	public Date getShiftClose() {
		return shiftClose;
	}

	public void setShiftClose(Date shiftClose) {
		this.shiftClose = shiftClose;
	}

	public OperDayEntity getOperDay() {
		return operDay;
	}

	public void setOperDay(OperDayEntity operDay) {
		this.operDay = operDay;
	}

	public ODSessionEntity getSessionStart() {
		return sessionStart;
	}

	public void setSessionStart(ODSessionEntity sessionStart) {
		this.sessionStart = sessionStart;
	}

	public Set<ODDocumentEntity> getDocuments() {
		return documents;
	}

	public void setDocuments(Set<ODDocumentEntity> documents) {
		this.documents = documents;
	}
}
