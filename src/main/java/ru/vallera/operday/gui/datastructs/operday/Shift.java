package ru.vallera.operday.gui.datastructs.operday;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import ru.vallera.operday.gui.datastructs.cashdesk.CashDesk;
import ru.vallera.operday.gui.datastructs.check.Tab;

/**
 * Serializable shift record; it refers back to its CashDesk, which holds a list of shifts, so the
 * pair forms a cycle. Java serialization handles the cycle, but recursive toString or equals code
 * over these two classes would loop.
 */
public class Shift implements Serializable {
	
		
	private static final long serialVersionUID = 1L;
	
	/**
	 * статусы смены
	 *
	 */
	public enum ShiftStatus{OPEN, CLOSED, CLOSED_FIXDOC, CLOSED_NONVALID}
	
	private Long number;
	private ShiftStatus status;
	private Date openDate;
	private Date closeDate;
	private String description;
	/**
	 * Boolean object, so it is null when unknown; unboxing it without a null check throws.
	 */
	private Boolean repair;
	
	private String fiscalNum;
	/**
	 * Formatted total; amountPerShiftL is the numeric twin, and the two are set independently.
	 */
	private String amountPerShift;
	private Long amountPerShiftL;
	private Collection<Tab> tabs;
	/**
	 * Holds only the date of the operating day, not an OperDay object.
	 */
	private Date operDay;
	/**
	 * Back-reference to the owning desk; setting it does not add this shift to the desk's shift
	 * list.
	 */
	private CashDesk cashDesk;
	
	/**
	 * Возвращает номер смены
	 */
	public Long getNumber() {
		return number;
	}
	/**
	 * устанавливает номер смены
	 */
	public void setNumber(Long number) {
		this.number = number;
	}
	/**
	 * Возвращает статус смены
	 * @return
	 */
	public ShiftStatus getStatus() {
		return status;
	}
	/**
	 * Устанавливает значение статуса смены
	 * @param status
	 */
	public void setStatus(ShiftStatus status) {
		this.status = status;
	}
	/**
	 * Возвращает дату открытия смены
	 * @return
	 */
	public Date getOpenDate() {
		return openDate;
	}
	/**
	 * устанавливает значение даты открытия смены
	 * @param openDate
	 */
	public void setOpenDate(Date openDate) {
		this.openDate = openDate;
	}
	/**
	 * Возвращает дату закрытия смены
	 * @return
	 */
	public Date getCloseDate() {
		return closeDate;
	}
	/**
	 * устанавливает значение даты закрытия смены
	 * @param closeDate
	 */
	public void setCloseDate(Date closeDate) {
		this.closeDate = closeDate;
	}
	/**
	 * Возвращает текстовое описание
	 * @return
	 */
	public String getDescription() {
		return description;
	}
	/**
	 * Устанавливает значение текстового описания
	 * @param description
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	/**
	 * Возвращает флаг восстановленной смены
	 * @return
	 */
	public Boolean getRepair() {
		return repair;
	}
	/**
	 * Устанвливает значение флага восстановленной смены
	 * @param repair
	 */
	public void setRepair(Boolean repair) {
		this.repair = repair;
	}
	/**
	 * Возвращает фискальный номер смены
	 * @return
	 */
	public String getFiscalNum() {
		return fiscalNum;
	}
	/**
	 * Устнавливает значение фискального номера смены
	 * @param fiscalNum
	 */
	public void setFiscalNum(String fiscalNum) {
		this.fiscalNum = fiscalNum;
	}
	/**
	 * Устанавливает сумму продаж по смене
	 * @param amountPerShift
	 */
	public void setAmountPerShift(String amountPerShift) {
		this.amountPerShift = amountPerShift;
		
	}
	
	/**
	 * Возвращает сумму продаж по смене
	 * @return
	 */
	public String getAmountPerShift() {
		return amountPerShift;
	}

	public void setAmountPerShiftL(Long amountPerShiftL) {
		this.amountPerShiftL = amountPerShiftL;
	}


	public Long getAmountPerShiftL() {
		return amountPerShiftL;
	}

	/**
	 * возвращает список вкладок смены
	 * @return
	 */
	public Collection<Tab> getTabs() {
		if(tabs==null)
			tabs = new ArrayList<Tab>();
		return tabs;
	}
	/**
	 * устанавливает список вкладок смены
	 * @param tabs
	 */
	public void setTabs(Collection<Tab> tabs) {
		this.tabs = tabs;
	}
	
	/**
	 * Рабочий день, к которому относится смена
	 */
	public Date getOperDay() {
		return operDay;
	}
	public void setOperDay(Date operDay) {
		this.operDay = operDay;
	}
	/**
	 * Касса, для которой создана смена
	 */
	public CashDesk getCashDesk() {
		return cashDesk;
	}
	public void setCashDesk(CashDesk cashDesk) {
		this.cashDesk = cashDesk;
	}
	
	
}
