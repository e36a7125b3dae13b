package ru.vallera.operday.gui.flexendpoints.cashdesk;

import java.util.Collection;
import java.util.Date;

import javax.ejb.Local;

import ru.vallera.operday.gui.datastructs.OperDayInfo;
import ru.vallera.operday.gui.datastructs.cashdesk.CashDesk;
import ru.vallera.operday.gui.datastructs.operday.OperDay;
import ru.vallera.operday.gui.datastructs.operday.Shift;

/**
 * Local EJB view of the cash desk manager; the overloads without odbName leave the database choice
 * to the implementation.
 */
@Local
public interface CashDeskManagerLocal {

	/**
	 * Returns the oper day for the given date together with its cash desks.
	 */
	public OperDay findCashDesks(String sessionId,
			Date date);

	public OperDay findCashDesks(String sessionId,
			Date date, String odbName);

	public Collection<Shift> getProblematicShifts();

	public OperDayInfo getOperDayInfo(String sessionId, 
			Date date);

	public OperDayInfo getOperDayInfo(String sessionId, 
			Date date, String odbName);

	public CashDesk getCashDeskInfo(String sessionId, 
			CashDesk key);

	public CashDesk getCashDeskInfo(String sessionId, 
			CashDesk cashDesk, String odbName);

	/**
	 * Only shift and desk numbers identify the target here, unlike the cashier-based overload
	 * below.
	 */
	public void sendMessage(String sessionId, 
			Integer shftNmbr, Integer nmbrDsk,
			String message);

	public OperDay closeOperDay(String sessionId,
			OperDay operDay);

	public Boolean repair(String sessionId, 
			CashDesk cashDesk, long id, Date operDay);

	public void sendMessageToCashier(String sessionId, 
			Integer cashierIng, Integer cashDeskNumber,
			String message);

	/**
	 * statusCode is passed as a plain string; its allowed values are set by the implementation.
	 */
	public void changeCashDeskStatus(String sessionId, 
			Integer cashierNumber, Integer cashDeskNumber,
			String statusCode);

}
