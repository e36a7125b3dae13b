/*
 * Stand-in of the loyalty module: answers from the loyalty transactions in
 * <config dir>/modules/stubs/loyalty.properties, read on every call.
 */
package ru.vallera.loyalty.exporter;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.ejb.EJBException;
import javax.ejb.Stateless;

import ru.vallera.loyalty.exporter.vo.LoyBonusPlastekTransactionVO;
import ru.vallera.loyalty.exporter.vo.LoyBonusSberbankTransactionVO;
import ru.vallera.loyalty.exporter.vo.LoyBonusVO;
import ru.vallera.loyalty.exporter.vo.LoyTransactionVO;
import ru.vallera.setretailx.register.StubData;

@Stateless(name = "SET/LoyTransactionProvider")
public class LoyTransactionProviderBean implements LoyTransactionProvider {

    private static final String DATA_FILE = "loyalty.properties";

    private Properties load() {
        try {
            return StubData.load(DATA_FILE);
        } catch (IOException e) {
            throw new EJBException("Can't read the loyalty transactions " + DATA_FILE, e);
        }
    }

    private Date getSaleTime(Properties data, String tx) {
        try {
            return StubData.getDate(data, tx + ".saleTime");
        } catch (ParseException e) {
            throw new EJBException("Wrong " + tx + ".saleTime in " + DATA_FILE, e);
        }
    }

    /** The key prefix ("tx.<id>") of the receipt's transaction; null if there is none. */
    private String find(Properties data, long shop, long cash, long shift, long number, Date saleTime) {
        for (String id : StubData.list(data, "transactions")) {
            String tx = "tx." + id;
            Date txTime = getSaleTime(data, tx);
            if (shop == StubData.getLong(data, tx + ".shop") && cash == StubData.getLong(data, tx + ".cash")
                    && shift == StubData.getLong(data, tx + ".shift") && number == StubData.getLong(data, tx + ".number")
                    && (saleTime == null || txTime == null || saleTime.getTime() == txTime.getTime())) {
                return tx;
            }
        }
        return null;
    }

    @Override
    public LoyTransactionVO getLoyTransaction(Long shop, Long cash, Long shift, Long number, Date saleTime) {
        if (shop == null || cash == null || shift == null || number == null) {
            return null;
        }
        Properties data = load();
        String tx = find(data, shop, cash, shift, number, saleTime);
        if (tx == null) {
            return null;
        }
        List<LoyBonusVO> bonuses = new ArrayList<>();
        for (String b : StubData.list(data, tx + ".bonuses")) {
            String bonus = tx + ".bonus." + b;
            bonuses.add(new LoyBonusVO(StubData.get(data, bonus + ".card"), StubData.get(data, bonus + ".action"),
                    StubData.getLong(data, bonus + ".amount")));
        }
        return new LoyTransactionVO(getSaleTime(data, tx), bonuses);
    }

    @Override
    public List<LoyBonusSberbankTransactionVO> getBonusSberbankTransactions(long shop, long cash, long shift,
            long number, Date saleTime) {
        List<LoyBonusSberbankTransactionVO> result = new ArrayList<>();
        Properties data = load();
        String tx = find(data, shop, cash, shift, number, saleTime);
        if (tx != null) {
            for (String s : StubData.list(data, tx + ".sberbank")) {
                String sb = tx + ".sberbank." + s;
                result.add(new LoyBonusSberbankTransactionVO(StubData.get(data, sb + ".transactionId"),
                        StubData.get(data, sb + ".terminal"), StubData.get(data, sb + ".pan4"),
                        StubData.getLong(data, sb + ".bnsChange")));
            }
        }
        return result;
    }

    @Override
    public List<LoyBonusPlastekTransactionVO> getBonusPlastekTransactions(long shop, long cash, long shift,
            long number, Date saleTime) {
        List<LoyBonusPlastekTransactionVO> result = new ArrayList<>();
        Properties data = load();
        String tx = find(data, shop, cash, shift, number, saleTime);
        if (tx != null) {
            for (String p : StubData.list(data, tx + ".plastek")) {
                String pl = tx + ".plastek." + p;
                result.add(new LoyBonusPlastekTransactionVO(StubData.get(data, pl + ".transactionId"),
                        StubData.get(data, pl + ".cardNumber"), StubData.getLong(data, pl + ".bnsChange")));
            }
        }
        return result;
    }
}
