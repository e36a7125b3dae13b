/*
 * Entity in OD_cash_status with one row per cash register per shop. It holds the last activity
 * time, the cashier name and a cash amount. The key is composite: CashStatusEntityPK must declare
 * fields with the same names and types as the two @Id fields here.
 */
package ru.vallera.operday.entity;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

@Entity
@Table(name = "OD_cash_status")
@IdClass(CashStatusEntityPK.class)
@NamedQueries({
	// The two IN filters are independent, so for cashes (1,2) and shops (10,20) it also returns
	// cash 2 of shop 10; any combination matches, not only listed pairs.
	@NamedQuery(name = "get-cash-statuses-by-cashes", query = "SELECT c FROM CashStatusEntity c WHERE c.cashNum IN (:cashes) AND c.shopNum IN (:shops)"),
	@NamedQuery(name = "get-all-cash-statuses", query = "SELECT c FROM CashStatusEntity c")
})
public class CashStatusEntity implements Serializable {

	private static final long	serialVersionUID	= -6250165087691688770L;

	// Primitive ids default to 0 when never set.
	@Id
	private long				cashNum;
	@Id
	private long				shopNum;
	private Date				lastActivity;
	private String				cashierName;
	// Nullable, unlike the key fields.
	private Long				cashAmount;

	public long getCashNum() {
		return cashNum;
	}

	public void setCashNum(long cashNum) {
		this.cashNum = cashNum;
	}

	public Date getLastActivity() {
		return lastActivity;
	}

	public void setLastActivity(Date lastActivity) {
		this.lastActivity = lastActivity;
	}

	public String getCashierName() {
		return cashierName;
	}

	public void setCashierName(String cashierName) {
		this.cashierName = cashierName;
	}

	public Long getCashAmount() {
		return cashAmount;
	}

	public void setCashAmount(Long cashAmount) {
		this.cashAmount = cashAmount;
	}

	public long getShopNum() {
		return shopNum;
	}

	public void setShopNum(long shopNum) {
		this.shopNum = shopNum;
	}
}
