/*
 * Stand-in of the payment types module: answers from
 * <config dir>/modules/stubs/paymenttypes.properties, read on every call.
 */
package ru.vallera.setretailx.paymenttype.register;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.setretailx.paymenttype.register.xml.datatypes.LocaleInfo;
import ru.vallera.setretailx.paymenttype.register.xml.datatypes.PaymentTypePlugin;
import ru.vallera.setretailx.register.StubData;

@Stateless(name = "SET/PaymentTypesManager")
public class PaymentTypesManager implements PaymentTypesManagerLocal {

    private static final Logger log = LoggerFactory.getLogger(PaymentTypesManager.class);

    private static final String DATA_FILE = "paymenttypes.properties";

    @Override
    public List<PaymentTypePlugin> getPlugins() {
        List<PaymentTypePlugin> result = new ArrayList<>();
        try {
            Properties data = StubData.load(DATA_FILE);
            for (String id : StubData.list(data, "payments")) {
                List<LocaleInfo> names = new ArrayList<>();
                for (String language : StubData.list(data, "payment." + id + ".languages")) {
                    names.add(new LocaleInfo(language, StubData.get(data, "payment." + id + ".name." + language)));
                }
                result.add(new PaymentTypePlugin(StubData.get(data, "payment." + id + ".class"), names));
            }
        } catch (IOException e) {
            log.error("Can't read the payment types " + DATA_FILE, e);
        }
        return result;
    }
}
