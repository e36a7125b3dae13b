package ru.vallera.operday.external;

import java.util.List;

import javax.ejb.Local;

/**
 * Cash registers heard from within the last activityTTL milliseconds, newest first.
 */
@Local
public interface CashActivityService {

	/**
	 * Limited to one shop; activityTTL is in milliseconds, e.g. 60000 for the last minute.
	 */
	public List<CashActivityVO> getActiveCashList(int shopNumber, long activityTTL);

	public List<CashActivityVO> getActiveCashList(long activityTTL);

}
