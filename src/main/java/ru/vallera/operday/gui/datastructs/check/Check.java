/*
 * Serializable receipt record built from public fields: header numbers, cashier, dates and totals,
 * plus collections of positions, payments, transactions, discounts and cards. The nested status
 * enum carries a display label for each receipt kind, and toString renders only the identifying
 * header.
 */
package ru.vallera.operday.gui.datastructs.check;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import ru.vallera.operday.gui.datastructs.CheckDiscount;

public class Check implements Serializable {

	public enum CheckStatus {
		CHECK("Продажа"),
		REFUND_CHECK("Возврат"),
		CANCEL_CHECK("Отмена");

		CheckStatus(String type) {
			this.type = type;
		}

		private String type;

		public String getType() {
			return type;
		}

		/**
		 * Enum constants are single instances, so changing the label here changes it for every use
		 * of that constant in the running program.
		 */
		public void setType(String type) {
			this.type = type;
		}
	}

	private static final long serialVersionUID = 1L;
	public Long id;
	public Long number;
	
	public Long cashDeskNumber;
	public Long store;
	public Long shiftNumber;
	public String FIO;
	public String tabNumber;
	public Date date;
	public Date dateCreate;
	public String sum;
	public Long checkSumEnd;
	public String discount;
	public Long discountValueTotal;
	public CheckStatus status;
	
	public Collection<CheckPosition> positions;
	public List<CheckPayment> payments;
	public Collection<CheckPaymentTransaction> transactions;
	public List<CheckPosition> discountInPositions;
	public List<CheckDiscount> discountCollection;
	public Collection<Card> cardCollection;

	@Override
	public String toString() {
		// %1$tF %1$tT.%1$tL reuses one argument for the date, the time of day and the
		// milliseconds. A null date prints (NULL) rather than throwing, while null numbers print
		// as null.
		return String.format("receipt[shop-num: %s; cash-num: %s; shift-num: %s; doc-num: %s; created-on: %s; fiscalized-on: %s; id: %s]", store, cashDeskNumber, shiftNumber, number, dateCreate != null ? String.format("%1$tF %1$tT.%1$tL", dateCreate) : "(NULL)", date != null ? String.format("%1$tF %1$tT.%1$tL", date) : "(NULL)", id);
	}

}
