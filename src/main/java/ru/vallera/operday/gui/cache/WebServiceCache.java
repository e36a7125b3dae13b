/*
 * Serves cash desk and payment type lists to callers through a local interface. Each public method
 * forwards to an injected manager on every call and returns that manager's result unchanged.
 * Concurrency is bean-managed, so calls are not serialized by the container.
 */
package ru.vallera.operday.gui.cache;

import java.util.List;

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Singleton;

import org.apache.log4j.Logger;

import ru.vallera.operday.configuration.OperDayConfigurationManagerLocal;
import ru.vallera.setretailx.cash.CashManagerLocal;
import ru.vallera.setretailx.cash.CashVO;
import ru.vallera.setretailx.paymenttype.register.PaymentTypesManagerLocal;
import ru.vallera.setretailx.paymenttype.register.xml.datatypes.PaymentTypePlugin;

@Singleton
@Local(WebServiceCacheLocal.class)
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class WebServiceCache implements WebServiceCacheLocal {

    private static Logger log = Logger.getLogger(WebServiceCache.class);

    @EJB
    private PaymentTypesManagerLocal paymentTypesManager;
    private List<PaymentTypePlugin> paymentTypes;

    @EJB
    private OperDayConfigurationManagerLocal configurationManager;

    @EJB
    private CashManagerLocal cashManager;

    @Override
    public List<CashVO> getCashes() {
        // Asks the cash manager for the cash list, passing an empty string as its argument.
        return cashManager.getCashes("");
    }

    private boolean isChanged() {

        return configurationManager.getPropertyByName("cash.set.changed").equals("true");
    }

    /**
     * Получение списка типов оплат.
     */
    @Override
    public List<PaymentTypePlugin> getPaymentTypes() {
        // Returns the payment type plugins as the payment types manager reports them at call time.
        return paymentTypesManager.getPlugins();
    }

}
