/*
 * Serializable snapshot of one operating day: its date, its status, the cash desks in it and a
 * preformatted total sum string.
 */
package ru.vallera.operday.gui.datastructs.operday;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

import ru.vallera.operday.gui.datastructs.cashdesk.CashDesk;

public class OperDay implements Serializable {
	
	
	private static final long serialVersionUID = 1L;
		
	public enum OperDayStatus{OPEN, CLOSED, READY_TO_CLOSE}
	public Date date;
	
	public OperDayStatus status;
	
	public Collection<CashDesk> cashDesks;
	
	public String totalSum;

	
}
