/*
 * Composite key class for CashStatusEntity; two keys are equal exactly when both the shop and the
 * cash numbers match.
 */
package ru.vallera.operday.entity;

import java.io.Serializable;

public class CashStatusEntityPK implements Serializable {

	private static final long	serialVersionUID	= 1L;

	/**
	 * JPA needs a public no-argument constructor for id classes.
	 */
	public CashStatusEntityPK() {
		// do nothing
	}

	/**
	 * The shop number comes first; swapping the arguments gives a different key.
	 */
	public CashStatusEntityPK(long shopNum, long cashNum) {
		this.shopNum = shopNum;
		this.cashNum = cashNum;
	}

	private long	shopNum;
	private long	cashNum;

	public long getShopNum() {
		return shopNum;
	}

	public void setShopNum(long shopNum) {
		this.shopNum = shopNum;
	}

	public long getCashNum() {
		return cashNum;
	}

	public void setCashNum(long cashNum) {
		this.cashNum = cashNum;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		} else if (o == null || getClass() != o.getClass()) {
			return false;
		}
		final CashStatusEntityPK that = (CashStatusEntityPK) o;

		if (this.cashNum != that.cashNum) {
			return false;
		}
		if (this.shopNum != that.shopNum) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		// For shop 1 and cash 2 the result is 31*1+2=33; the cast keeps only the low 32 bits of
		// the long.
		long result = shopNum;
		result = 31 * result + cashNum;
		return (int) result;
	}
}
