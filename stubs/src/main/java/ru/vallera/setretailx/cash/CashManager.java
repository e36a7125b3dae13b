/*
 * Stand-in of the cash module: answers from the cash list in
 * <config dir>/modules/stubs/cashes.properties, read on every call.
 */
package ru.vallera.setretailx.cash;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.setretailx.cash.templates.CashTemplateVO;
import ru.vallera.setretailx.cash.templates.PaymentTypeIdVO;
import ru.vallera.setretailx.register.StubData;

@Stateless(name = "SET/CashManager")
public class CashManager implements CashManagerLocal {

    private static final Logger log = LoggerFactory.getLogger(CashManager.class);

    private static final String DATA_FILE = "cashes.properties";

    private List<CashVO> readCashes() throws IOException {
        Properties data = StubData.load(DATA_FILE);
        List<CashVO> result = new ArrayList<>();
        for (String id : StubData.list(data, "cashes")) {
            List<PaymentTypeIdVO> paymentTypes = new ArrayList<>();
            String template = StubData.get(data, "cash." + id + ".template");
            for (String type : StubData.list(data, "template." + template + ".payments")) {
                paymentTypes.add(new PaymentTypeIdVO(type));
            }
            result.add(new CashVO(Long.valueOf(id),
                    Integer.parseInt(StubData.get(data, "cash." + id + ".number")),
                    Integer.parseInt(StubData.get(data, "cash." + id + ".shop")),
                    new CashTemplateVO(paymentTypes)));
        }
        return result;
    }

    private CashVO find(List<CashVO> cashes, long shopNumber, long cashNumber) {
        for (CashVO cash : cashes) {
            if (cash.getShopNumber() == shopNumber && cash.getNumber() == cashNumber) {
                return cash;
            }
        }
        return null;
    }

    @Override
    public List<CashVO> getCashes(String sid) {
        try {
            return readCashes();
        } catch (IOException | RuntimeException e) {
            log.error("Can't read the cash list " + DATA_FILE, e);
            return new ArrayList<>();
        }
    }

    @Override
    public CashVO getCashParams(Long shopNumber, Long cashNumber) throws CashManagerException {
        List<CashVO> cashes;
        try {
            cashes = readCashes();
        } catch (IOException | RuntimeException e) {
            throw new CashManagerException("Can't read the cash list " + DATA_FILE, e);
        }
        return shopNumber == null || cashNumber == null ? null : find(cashes, shopNumber, cashNumber);
    }

    @Override
    public CashVO getCashInShop(String sid, int cashNumber, int shopNumber) {
        return find(getCashes(sid), shopNumber, cashNumber);
    }
}
