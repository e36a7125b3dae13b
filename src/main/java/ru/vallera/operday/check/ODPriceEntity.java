/*
 * Holds a price with an optional validity window, a number and a department number, and checks
 * whether the price applies at the current time. It is a plain serializable object with no
 * persistence mapping.
 */
package ru.vallera.operday.check;

import java.io.Serializable;
import java.util.Date;

public class ODPriceEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long price;
	private Date beginDate;
	private Date endDate;
	private Integer number;
	private long departNumber;

	/**
	 * Delegates to Object.equals, so two instances are equal only when they are the same object,
	 * and the instanceof test does not widen that.
	 */
	@Override
	public boolean equals(Object obj) {
		return ((obj instanceof ODPriceEntity) && super.equals(obj));
	}

	/**
	 * A null date means no bound on that side, and beforeStartActiveDelay moves the start earlier
	 * by that many milliseconds. E.g. with beginDate 10:05, a delay of 300000 (5 min) and now
	 * 10:00, 10:05 minus 5 min is 10:00, which is <= now, so the price is active. endDate must be
	 * strictly after now.
	 */
	public boolean isActive(Long beforeStartActiveDelay) {
		if (null == beginDate && null == endDate)
			return true;
		long now = System.currentTimeMillis();
		if (null == beginDate && endDate.getTime() > now)
			return true;
		if (null == endDate && beginDate.getTime() - beforeStartActiveDelay <= now)
			return true;
		if (null != beginDate && null != endDate
				&& beginDate.getTime() - beforeStartActiveDelay <= now && endDate.getTime() > now)
			return true;
		else
			return false;
	}

	/**
	 * Hashes on the price truncated to int.
	 */
	@Override
	public int hashCode() {
		return price.intValue();
	}

	public long getPrice() {
		return price;
	}

	public void setPrice(long price) {
		this.price = price;
	}

	public Date getBeginDate() {
		return beginDate;
	}

	public void setBeginDate(Date beginDate) {
		this.beginDate = beginDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public Integer getNumber() {
		return number;
	}

	public void setNumber(Integer number) {
		this.number = number;
	}

	public long getDepartNumber() {
		return departNumber;
	}

	public void setDepartNumber(long departNumber) {
		this.departNumber = departNumber;
	}


}
