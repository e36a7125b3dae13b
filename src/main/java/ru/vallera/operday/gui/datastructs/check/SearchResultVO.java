package ru.vallera.operday.gui.datastructs.check;

import java.io.Serializable;
import java.util.Collection;

/**
 * One page of search results together with the number of all matches (the page may be capped by
 * a query limit).
 */
public class SearchResultVO<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	private Collection<T> values;

	/**
	 * Can exceed values.size() when the page is capped; 1200 matches with a limit of 500 give 500
	 * values.
	 */
	private int maxCount;

	public Collection<T> getValues() {
		return values;
	}

	public void setValues(Collection<T> values) {
		this.values = values;
	}

	public int getMaxCount() {
		return maxCount;
	}

	public void setMaxCount(int maxCount) {
		this.maxCount = maxCount;
	}

}
