/*
 * Rebuilds a purchase and its object graph from an AMF object: scalar fields, shift and session,
 * positions, payments, payment transactions, cards, and linked super- and sub-purchases, with each
 * child getting a back-link to the purchase. Positions, payments and transactions go through their
 * own deserializers. Afterwards the payment transaction stubs, which hold only cashGuid, are
 * replaced by the fully parsed purchase transactions with the same cashGuid. Cards with an
 * unmapped type are dropped. The method calls itself for the superPurchase and for each
 * sub-purchase.
 */
package ru.vallera.operday.check.amf;

import flex.messaging.io.ArrayCollection;
import flex.messaging.io.amf.ASObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static ru.vallera.commons.amf.io.AmfUtils.*;
import ru.vallera.operday.check.ODCardType;
import ru.vallera.operday.check.ODCheckStatus;
import ru.vallera.operday.check.ODPaymentEntity;
import ru.vallera.operday.check.ODPaymentTransactionEntity;
import ru.vallera.operday.check.ODPositionEntity;
import ru.vallera.operday.check.ODPurchaseCardsEntity;
import ru.vallera.operday.check.ODPurchaseEntity;

public class PurchaseEntityDeserializer {

    private static final Logger log = LoggerFactory.getLogger(PurchaseEntityDeserializer.class);

    public static ODPurchaseEntity process(ASObject asObject) {
        ODPurchaseEntity purchase = new ODPurchaseEntity();

        purchase.setDateCommit(getDate(asObject, "dateCommit"));
        purchase.setDateCreate(getDate(asObject, "dateCreate"));
        purchase.setCheckSumEnd(getLong(asObject, "checkSumEnd"));
        purchase.setCheckSumStart(getLong(asObject, "checkSumStart"));
        purchase.setFiscalDocNum(getString(asObject, "fiscalDocNum"));
        purchase.setNumber(getLong(asObject, "number"));
        // The checkStatus string goes straight to ODCheckStatus.valueOf, so how that method treats
        // a null or unknown name decides whether the whole purchase fails to parse.
        purchase.setCheckStatus(ODCheckStatus.valueOf(getString(asObject, "checkStatus")));
        purchase.setDiscountValueTotal(getLong(asObject, "discountValueTotal"));
        purchase.setOperationType(getBool(asObject, "operationType"));
        purchase.setSet5CheckNumber(getString(asObject, "set5CheckNumber", null));

        // дата приёма
        purchase.setReceiveDate(new Date());

        // Shift and session are attached before any children are parsed. The session takes its
        // cash number and its user's shop from the shift when both are sent.
        EntityDeserializer.extractShiftAndSession(purchase, asObject);

        // позиции
        if (asObject.get("positions") != null && asObject.get("positions") instanceof ArrayCollection) {
            ArrayCollection positions = (ArrayCollection) asObject.get("positions");
            if (positions != null && !positions.isEmpty()) {
                for (Object position : positions) {
                    // Every element is cast to ASObject, so an element of any other type throws
                    // ClassCastException and aborts the whole purchase.
                    ODPositionEntity positionEntity = PositionEntityDeserializer.process((ASObject) position);
                    purchase.getPositions().add(positionEntity);

                    if (positionEntity != null) {
                        positionEntity.setPurchase(purchase);
                    }
                }
            }
        }

        // платежи
        if (asObject.get("payments") != null && asObject.get("payments") instanceof ArrayCollection) {
            ArrayCollection payments = (ArrayCollection) asObject.get("payments");
            if (payments != null && !payments.isEmpty()) {
                for (Object payment : payments) {
                    // Payments are parsed before the reconciliation below. At this point each
                    // payment holds only cashGuid stubs.
                    ODPaymentEntity paymentEntity = PaymentEntityDeserializer.process((ASObject) payment);
                    purchase.getPayments().add(paymentEntity);
                    
                    if (paymentEntity != null) {
                        paymentEntity.setPurchase(purchase);
                    }
                }
            }
        }
        //transactions  
        if (asObject.get("transactions") != null && asObject.get("transactions") instanceof ArrayCollection) {
            ArrayCollection transactions = (ArrayCollection) asObject.get("transactions");
            if (transactions != null && !transactions.isEmpty()) {
                for (Object transaction : transactions) {
                    // These are the full transactions, with slips. The purchase list is created
                    // lazily, so it stays as the entity left it when none arrive.
                    ODPaymentTransactionEntity trEntity = PaymentTransactionEntityDeserializer.process((ASObject)transaction);
                    
                    trEntity.setPurchase(purchase);
                    if(purchase.getTransactions() == null) {
                        purchase.setTransactions(new ArrayList<ODPaymentTransactionEntity>());
                    }
                    purchase.getTransactions().add(trEntity);
                }
            }
        }
        // Runs only when the purchase has a transaction list. Each payment's stub set is replaced
        // by the matching full transactions, which also get the payment back-link. Example:
        // purchase transactions with cashGuid 7 and 9, and a payment listing 9, leave that payment
        // holding the full transaction 9 with its payment set, while 7 gets no payment.
        if(purchase.getTransactions() != null) {
            Map<Long,ODPaymentTransactionEntity> transactionsMap = new HashMap<>();
            for(ODPaymentTransactionEntity t: purchase.getTransactions()) {
                // Keyed by cashGuid. If two purchase transactions share a cashGuid, the later one
                // wins.
                transactionsMap.put(t.getCashGuid(), t);
            }
            for(ODPaymentEntity p: purchase.getPayments()) {
                if(p.getTransactions() != null) {
                    // A set, so two stubs with the same cashGuid collapse into the one shared full
                    // transaction.
                    final Set<ODPaymentTransactionEntity> purchaseTransactions = new HashSet<>(); 
                    for(ODPaymentTransactionEntity t: p.getTransactions()) {
                        if(transactionsMap.get(t.getCashGuid()) != null) {
                            purchaseTransactions.add(transactionsMap.get(t.getCashGuid()));
                            transactionsMap.get(t.getCashGuid()).setPayment(p);
                        } else {
                            // A stub whose cashGuid matches no purchase transaction aborts the
                            // whole parse with this exception.
                            throw new RuntimeException("Payment transaction linked to payment but not linked to purchase : " + t);
                        }
                    }
                    p.setTransactions(purchaseTransactions);
                }
            }
        }

        // карты

        if (asObject.get("cards") != null && asObject.get("cards") instanceof ArrayCollection) {
            ArrayCollection cards = (ArrayCollection) asObject.get("cards");
            if (cards != null && !cards.isEmpty()) {
                for (Object card : cards) {
                    ASObject cardAsObject = (ASObject) card;
                    String number = getString(cardAsObject, "number");
                    String typeName = getString(cardAsObject, "type"); 
                    ODCardType type = getCardType(typeName);
                    // Cards with no number, or with a type name missing from cardTypeMapping, are
                    // skipped without logging.
                    if (number != null && type != null) {
                        ODPurchaseCardsEntity cardEntity = new ODPurchaseCardsEntity();
                        cardEntity.setNumber(number);
                        cardEntity.setType(type);
                        cardEntity.setPurchase(purchase);
                        purchase.getCards().add(cardEntity);
                    }
                }
            }
        }

        if (asObject.get("superPurchase") != null && asObject.get("superPurchase") instanceof ASObject) {
            // The super-purchase is parsed as a full, separate purchase. Its own subPurchases are
            // parsed anew, so they are objects distinct from this purchase.
            ODPurchaseEntity superPurchase = PurchaseEntityDeserializer.process((ASObject) asObject.get("superPurchase"));
            purchase.setSuperPurchase(superPurchase);
        }

        if (asObject.get("subPurchases") != null && asObject.get("subPurchases") instanceof ArrayCollection) {
            ArrayCollection subPurchases = (ArrayCollection) asObject.get("subPurchases");
            if (subPurchases != null && !subPurchases.isEmpty()) {
                for (Object subPurchaseObject : subPurchases) {
                    // Its superPurchase is this purchase, set below, so it is not parsed again:
                    // that would parse this purchase and its sub-purchases again, without end.
                    ASObject subPurchaseAsObject = (ASObject) ((ASObject) subPurchaseObject).clone();
                    // The key is removed only from the shallow clone, so the received sub-purchase
                    // object is left unchanged.
                    subPurchaseAsObject.remove("superPurchase");
                    ODPurchaseEntity subPurchase = PurchaseEntityDeserializer.process(subPurchaseAsObject);
                    purchase.getSubPurchases().add(subPurchase);
                    
                    if (subPurchase != null) {
                        // The back-link points each sub-purchase at this purchase.
                        subPurchase.setSuperPurchase(purchase);
                    }
                }
            }
        }

        return purchase;
    }

    /**
     * Maps the card type names sent by the cash to ODCardType constants. A name outside these nine
     * yields null from getCardType.
     */
    private static Map<String, ODCardType> cardTypeMapping = new HashMap<String, ODCardType>();
    static {
        cardTypeMapping.put("CardNotFound", ODCardType.CardNotFound);
        cardTypeMapping.put("InternalCard", ODCardType.InternalCard);
        cardTypeMapping.put("ExternalCard", ODCardType.ExternalCard);
        cardTypeMapping.put("PresentCard", ODCardType.PresentCard);
        cardTypeMapping.put("BonusCard", ODCardType.BonusCard);
        cardTypeMapping.put("CardCoupon", ODCardType.CardCoupon);
        cardTypeMapping.put("ChequeCoupon", ODCardType.ChequeCoupon);
        cardTypeMapping.put("ProcessingCoupon", ODCardType.ProcessingCoupon);
        cardTypeMapping.put("UniqueCoupon", ODCardType.UniqueCoupon);
    }

    /**
     * Returns null for a null or unmapped name, and the caller then drops that card.
     */
    private static ODCardType getCardType(String type) {
        ODCardType result = null;
        if(type != null) {
            result = cardTypeMapping.get(type);
        }
        return result;
    }
}
