/*
 * Holds the tab number and shop pair that identifies an ODUserEntity; it serves as that entity's
 * JPA id class and as a lookup key.
 */
package ru.vallera.operday.check;

import java.io.Serializable;

/**
 * Composite key of ODUserEntity: the tab number within a shop.
 */
public class ODUserEntityPK implements Serializable {

	private static final long serialVersionUID = 7183940523171934416L;

	private String tabNum;

	private Long shop;

	/**
	 * The persistence provider needs this no-argument constructor to build keys.
	 */
	public ODUserEntityPK() {
	}

	public ODUserEntityPK(String tabNum, Long shop) {
		this.tabNum = tabNum;
		this.shop = shop;
	}

	public String getTabNum() {
		return tabNum;
	}

	public void setTabNum(String tabNum) {
		this.tabNum = tabNum;
	}

	public Long getShop() {
		return shop;
	}

	public void setShop(Long shop) {
		this.shop = shop;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof ODUserEntityPK))
			return false;
		ODUserEntityPK other = (ODUserEntityPK) obj;
		return (tabNum == null ? other.tabNum == null : tabNum.equals(other.tabNum))
				&& (shop == null ? other.shop == null : shop.equals(other.shop));
	}

	@Override
	public int hashCode() {
		// A null field counts as 0, so a key with both fields null hashes to 0.
		return 31 * (tabNum == null ? 0 : tabNum.hashCode()) + (shop == null ? 0 : shop.hashCode());
	}
}
