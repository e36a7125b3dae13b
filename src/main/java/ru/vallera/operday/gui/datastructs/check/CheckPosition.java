/*
 * One line of a receipt, stored as public display strings plus a commit date. Clone produces a
 * field-by-field copy, and toString joins the fields with slashes.
 */
package ru.vallera.operday.gui.datastructs.check;

import java.io.Serializable;
import java.util.Date;

public class CheckPosition implements Serializable, Cloneable {
	public String name;
	public String quantity;
	public String unit;
	public String price;
	public String cost;
	public String discount;
	public String advertisingActionName;
	public String advertisingActionType;
	public String currency;
	public String barcode;
	public String item;
	public String positionOrder;
	public String extensionString;
	public Date dateCommit;

	@Override
	public CheckPosition clone() throws CloneNotSupportedException {
		super.clone();
		// The copy is filled through a fresh instance, not the object returned by super.clone.
		// Strings are shared, and dateCommit points to the same Date, so changing that Date
		// through one copy shows in the other.
		CheckPosition result = new CheckPosition();
		result.name = name;
		result.quantity = quantity;
		result.unit = unit;
		result.price = price;
		result.cost = cost;
		result.barcode = barcode;
		result.item = item;
		result.discount = discount;
		result.advertisingActionName = advertisingActionName;
		result.advertisingActionType = advertisingActionType;
		result.currency = currency;
		result.positionOrder = positionOrder;
		result.extensionString = extensionString;
		result.dateCommit = dateCommit;
		return result;
	}

	@Override
	public String toString() {
		// Currency and dateCommit are not printed, and null fields appear as null between the
		// slashes.
		return name + "/" + quantity + "/" + unit + "/" + price + "/" + cost + "/" + barcode + "/" + item + "/" + discount + "/" + advertisingActionName + "/" + advertisingActionType + "/" + positionOrder + "/" + extensionString;
	}

}
