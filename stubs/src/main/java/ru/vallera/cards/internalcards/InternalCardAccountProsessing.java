/*
 * Stand-in of the cards module: answers from the client cards in
 * <config dir>/modules/stubs/cards.properties, read on every call.
 */
package ru.vallera.cards.internalcards;

import java.io.IOException;
import java.util.Properties;

import javax.ejb.EJBException;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.cards.common.PurchaseUid;
import ru.vallera.cards.internalcards.classes.BonusAccountVO;
import ru.vallera.cards.internalcards.classes.BonusAccountsTypeVO;
import ru.vallera.cards.internalcards.classes.ClientVO;
import ru.vallera.cards.internalcards.classes.InternalCardLowInformationVO;
import ru.vallera.setretailx.register.StubData;

@Stateless(name = "SET/InternalCardAccountProsessing")
public class InternalCardAccountProsessing implements IInternalCardAccountProsessingLocal {

    private static final Logger log = LoggerFactory.getLogger(InternalCardAccountProsessing.class);

    private static final String DATA_FILE = "cards.properties";

    @Override
    public InternalCardLowInformationVO getLowCardInformationByNumber(String cardNumber, PurchaseUid purchaseUid) {
        Properties data;
        try {
            data = StubData.load(DATA_FILE);
        } catch (IOException e) {
            throw new EJBException("Can't read the client cards " + DATA_FILE, e);
        }
        String card = "card." + cardNumber;
        if (!StubData.list(data, "cards").contains(cardNumber)) {
            log.info("No client card {} (receipt {})", cardNumber, purchaseUid);
            return null;
        }
        ClientVO client = null;
        if (StubData.get(data, card + ".client.lastName") != null) {
            client = new ClientVO(StubData.get(data, card + ".client.lastName"),
                    StubData.get(data, card + ".client.firstName"));
        }
        BonusAccountVO account = null;
        if (StubData.get(data, card + ".account.typeId") != null) {
            account = new BonusAccountVO(new BonusAccountsTypeVO(StubData.getLong(data, card + ".account.typeId"),
                    StubData.get(data, card + ".account.typeName")));
        }
        return new InternalCardLowInformationVO(StubData.get(data, card + ".type"), client, account,
                StubData.getLong(data, card + ".bonusAmount"));
    }
}
