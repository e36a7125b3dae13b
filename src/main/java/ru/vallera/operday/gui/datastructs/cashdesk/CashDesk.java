package ru.vallera.operday.gui.datastructs.cashdesk;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import ru.vallera.operday.gui.datastructs.operday.Shift;
import ru.vallera.operday.util.FormatHelper;

/**
 * Serializable holder for one cash desk's display data; totals are kept both as formatted strings
 * and, where a Long twin exists, as raw numbers.
 */
public class CashDesk implements Serializable {
	
	
	
	private static final long serialVersionUID = 1L;
	/**
	 * статусы кассы
	 *
	 */
	public enum CashDeskStatus{ONLINE, OFFLINE}
	
	
	public CashDesk(){
	}
	
	/**
	 * A new desk starts OFFLINE with a cash sum formatted from zero, so the display never shows a
	 * null sum; FIO, currency and shifts stay unset.
	 */
	public CashDesk(int shopNumber,Long cashNumber){
		this.shopNumber = shopNumber;
		this.number = cashNumber;
		this.status = CashDeskStatus.OFFLINE;
		this.cashSum = FormatHelper.formatCurrency(0L);
	}
	
	private Long number;
	
	
	/**
	 * Возвращает номер кассы
	 */
	public Long getNumber() {
		return number;
	}
	/**
	 * Устанавливает номер кассы
	 */
	public void setNumber(Long number) {
		this.number = number;
	}
	
	
	private int shopNumber;
	
	/**
	 * Возвращает номер магазина кассы
	 * @return
	 */
	public int getShopNumber() {
		return shopNumber;
	}
	
	/**
	 * Устанавливает значение номера магазина кассы
	 * @param shopNumber
	 */
	public void setShopNumber(int shopNumber) {
		this.shopNumber = shopNumber;
	}
	
	private CashDeskStatus status;
	
	/**
	 * Возвращает статус кассы
	 * @return
	 */
	public CashDeskStatus getStatus() {
		return status;
	}
	
	/**
	 * Устанавливает значение статуса кассы
	 * @param status
	 */
	public void setStatus(CashDeskStatus status) {
		this.status = status;
	}

	private String FIO;
	
	/**
	 * возвращает фамилию И.О. пользователя,открывшего смену
	 * @return
	 */
	public String getFIO() {
		return FIO;
	}
	
	/**
	 * Устанавливает фамилию И.О. пользователя, открывшего смену
	 * @param fIO
	 */
	public void setFIO(String fIO) {
		FIO = fIO;
	}
	

	private String cashSum;
	
	/**
	 * возвращает сумму, находящуюся в кассе
	 * @return
	 */
	public String getCashSum() {
		return cashSum;
	}
	
	/**
	 * устанавливает сумму, находящуюся в кассе
	 * @param cashSum
	 */
	public void setCashSum(String cashSum) {
		this.cashSum = cashSum;
	}
	
	private String currency;
	
	/**
	 * возвращает код локальной валюты
	 * @return
	 */
	public String getCurrency() {
		return currency;
	}
	
	/**
	 * устанавливает код локальной валюты
	 * @param currency
	 */
	public void setCurrency(String currency) {
		this.currency = currency;
	}
	
	

	private List<Shift> shifts;
	
	/**
	 * Возвращает список смен кассы
	 */
	public List<Shift> getShifts() {
		if(shifts==null)
			shifts = new LinkedList<Shift>();
		return shifts;
	}
	
	/**
	 * устанавливает список смен кассы
	 */
	public void setShifts(List<Shift> shifts) {
		this.shifts = shifts;
	}
	
	
	private String shopName;
	
	public void setShopName(String shopName) {
		this.shopName = shopName;
	}
	
	public String getShopName() {
		
		return shopName;
	}

	/**
	 * Formatted text of the shop's sales amount; amountPerShopL holds the numeric value, and the
	 * two are set separately, so nothing keeps them in step.
	 */
	private String amountPerShop;
	/**
	 * Сумма продажи по всем кассам
	 * @param amountPerShop
	 */
	public void setAmountPerShop(String amountPerShop) {
		this.amountPerShop = amountPerShop;
		
	}

	public String getAmountPerShop() {
		
		return amountPerShop;
	}
	
	
	/**
	 * Numeric form of amountPerShop; may be null when only the text was set.
	 */
	private Long amountPerShopL;

	public void setAmountPerShopL(Long amountPerShopL) {
		this.amountPerShopL = amountPerShopL;
	}

	public Long getAmountPerShopL() {
		return amountPerShopL;
	}

	
	
}
