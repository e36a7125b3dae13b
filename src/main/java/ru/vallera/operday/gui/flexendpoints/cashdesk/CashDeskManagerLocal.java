/*
 * Declares the local EJB operations behind the cash desk screens: looking up the operating day's
 * cash desks and its summary, reading one desk, closing the operating day, repairing a shift,
 * messaging, and changing a desk's status. Most calls take a session id first. Lookups come in
 * pairs, one with and one without a locale.
 */
package ru.vallera.operday.gui.flexendpoints.cashdesk;

import java.util.Collection;
import java.util.Date;

import javax.ejb.Local;

import ru.vallera.operday.gui.datastructs.OperDayInfo;
import ru.vallera.operday.gui.datastructs.cashdesk.CashDesk;
import ru.vallera.operday.gui.datastructs.operday.OperDay;
import ru.vallera.operday.gui.datastructs.operday.Shift;

/**
 * Local EJB view of the cash desk manager; the overloads without locale use the server locale.
 */
@Local
public interface CashDeskManagerLocal {

	public OperDay findCashDesks(String sessionId,
			Date date);

	public OperDay findCashDesks(String sessionId,
			Date date, String locale);

	public Collection<Shift> getProblematicShifts();

	public OperDayInfo getOperDayInfo(String sessionId, 
			Date date);

	public OperDayInfo getOperDayInfo(String sessionId, 
			Date date, String locale);

	public CashDesk getCashDeskInfo(String sessionId, 
			CashDesk cashDesk);

	public CashDesk getCashDeskInfo(String sessionId, 
			CashDesk cashDesk, String locale);

	/**
	 * The shop and desk numbers identify the target, as in sendMessageToCashier below.
	 */
	public void sendMessage(String sessionId, 
			Integer shopNumber, Integer cashDeskNumber,
			String message);

	/**
	 * Takes the operating day to close and returns an OperDay, so callers should use the returned
	 * object rather than the one they passed in.
	 */
	public OperDay closeOperDay(String sessionId,
			OperDay operDay);

	/**
	 * Identifies the work by desk, shift number and operating day date, and returns a boxed
	 * Boolean result.
	 */
	public Boolean repair(String sessionId, 
			CashDesk cashDesk, long numShift, Date operDayDate);

	public void sendMessageToCashier(String sessionId, 
			Integer shopNumber, Integer cashDeskNumber,
			String message);

	/**
	 * The new status is passed as a code string, not as a typed value.
	 */
	public void changeCashDeskStatus(String sessionId, 
			Integer shopNumber, Integer cashDeskNumber,
			String statusCode);

}
