/*
 * Local contract for getting the cash desk list and the payment type plugins.
 */
package ru.vallera.operday.gui.cache;

import java.util.List;

import javax.ejb.Local;

import ru.vallera.setretailx.cash.CashVO;
import ru.vallera.setretailx.paymenttype.register.xml.datatypes.PaymentTypePlugin;

@Local
public interface WebServiceCacheLocal {

    public List<CashVO> getCashes();

    public List<PaymentTypePlugin> getPaymentTypes();
}
