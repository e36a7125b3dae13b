package ru.vallera.operday.exporter.vo;

import java.io.Serializable;

/**
 * One search condition: type is a CheckQueryType name, value its comma-separated values.
 */
public class SearchArgumentVO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String type;

	private String value;

	public SearchArgumentVO() {
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		// With type A and value 1,2 this gives A=1,2; a null part prints as null.
		return type + "=" + value;
	}

}
