/*
 * Integration tests that build cash documents as trees of ASObject with the CashDocuments helpers
 * obj and list, pass each through wire, and feed the result to the process method of the matching
 * deserializer. Each test then checks the fields, types and links of the returned entity. The
 * documents covered are a sale with positions, payments and a bank transaction, a z-report, a
 * refund and its sale, a withdrawal, a cash online message and a document description.
 */
package ru.vallera.operday.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static ru.vallera.operday.it.CashDocuments.list;
import static ru.vallera.operday.it.CashDocuments.obj;
import static ru.vallera.operday.it.CashDocuments.wire;

import java.util.Date;

import org.junit.Test;

import flex.messaging.io.amf.ASObject;
import ru.vallera.operday.check.ODBankCardPaymentEntity;
import ru.vallera.operday.check.ODCashOnlineMessage;
import ru.vallera.operday.check.ODCashPaymentEntity;
import ru.vallera.operday.check.ODCheckStatus;
import ru.vallera.operday.check.ODPaymentEntity;
import ru.vallera.operday.check.ODPaymentTransactionEntity;
import ru.vallera.operday.check.ODPositionEntity;
import ru.vallera.operday.check.ODPositionGiftCardEntity;
import ru.vallera.operday.check.ODPurchaseEntity;
import ru.vallera.operday.check.ODReportPaymentTypeEntity;
import ru.vallera.operday.check.ODReportShiftEntity;
import ru.vallera.operday.check.ODShiftEntity;
import ru.vallera.operday.check.ODWithdrawalEntity;
import ru.vallera.operday.check.amf.FullDocumentDescriptionDeserializer;
import ru.vallera.operday.check.amf.ODCashOnlineMessageDeserializer;
import ru.vallera.operday.check.amf.PurchaseEntityDeserializer;
import ru.vallera.operday.check.amf.ReportShiftEntityDeserializer;
import ru.vallera.operday.check.amf.WithdrawalEntityDeserializer;
import ru.vallera.operday.transport.request.cash.FullDocumentDescription;

/**
 * Documents as a cash register writes them (AMF3, beans as typed objects) read back into entities.
 */
public class AmfDeserializersIT {

    /**
     * A fixed instant, so dates compare exactly; it serves as shift creation, session start,
     * commit date and description date.
     */
    private static final Date OPENED = new Date(1700000000000L);

    /** A shift in state 1, to show the state is read. */
    private static ASObject shift() {
        // Judging by the assertions below, these arguments give shop 7, cash 3 and shift number
        // 15.
        ASObject shift = CashDocuments.shift(7, 3, 15, OPENED);
        shift.put("state", 1);
        return shift;
    }

    @Test
    public void saleWithShiftSessionPositionsPaymentsAndTransaction() throws Exception {
        // Tab number 0042 is sent with its leading zeros, and the assertions expect the document's
        // session to keep them.
        ASObject session = obj("ru.vallera.pos.check.SessionEntity", "dateBegin", OPENED,
                "user", obj("ru.vallera.pos.user.UserEntity", "tabNum", "0042", "lastName", "Ivanova"));
        // Quantity 2000 and sum 10000 are raw longs. insertType arrives as the name SCANNER and is
        // expected stored as ordinal 1, since InsertType lists HAND first.
        ASObject piece = obj("ru.vallera.pos.check.ProductPieceEntity", "number", 1L, "qnty", 2000L, "sum", 10000L,
                "item", "A-1", "name", "Bread", "insertType", "SCANNER", "measure", obj("ru.vallera.pos.catalog.MeasureEntity", "code", "796", "name", "pcs"));
        ASObject giftCard = obj("ru.vallera.pos.check.PositionGiftCardEntity", "number", 2L, "sum", 50000L, "cardNumber", "GC-9");
        ASObject cash = obj("ru.vallera.pos.check.CashPaymentEntity", "paymentType", "CashPaymentEntity", "sumPay", 20000L, "currency", "RUB");
        // This payment holds only a placeholder transaction with cashGuid 555, the same as the
        // purchase-level bank transaction below, and successProcessed false.
        ASObject card = obj("ru.vallera.pos.check.BankCardPaymentEntity", "paymentType", "BankCardPaymentEntity", "sumPay", 40000L,
                "successProcessed", false, "transactions", list(obj("ru.vallera.pos.check.PaymentTransactionEntity", "cashGuid", 555L)));
        // The purchase-level transaction is expected back as ODBankCardPaymentTransactionEntity,
        // with both slips in their sent order.
        ASObject transaction = obj("ru.vallera.pos.check.BankCardPaymentTransactionEntity", "discriminator", "BankCardPaymentEntity",
                "cashGuid", 555L, "sumPay", 40000L, "authCode", "A77", "resultCode", 0,
                "slips", list(obj("ru.vallera.pos.check.SlipEntity", "textData", "slip one"), obj("ru.vallera.pos.check.SlipEntity", "textData", "slip two")));
        // The cards list mixes a CardEntity with an object of class x.Card to exercise skipping.
        ASObject sale = obj("ru.vallera.pos.check.PurchaseEntity", "number", 12L, "checkStatus", "Registered", "operationType", true,
                "fiscalDocNum", "FD-12", "dateCommit", OPENED, "shift", shift(), "session", session,
                "positions", list(piece, giftCard), "payments", list(cash, card), "transactions", list(transaction),
                "cards", list(obj("ru.vallera.pos.check.CardEntity", "number", "777", "type", "BonusCard"), obj("x.Card", "number", "1", "type", "Other")));

        ODPurchaseEntity p = PurchaseEntityDeserializer.process(wire(sale));

        assertEquals(Long.valueOf(12), p.getNumber());
        assertEquals(ODCheckStatus.Registered, p.getCheckStatus());
        assertTrue(p.getOperationType());
        // The sale carries a dateCommit and is expected to come out committed.
        assertTrue(p.getCommited());
        ODShiftEntity shift = p.getShift();
        assertEquals(Long.valueOf(15), shift.getNumShift());
        assertEquals(1, shift.getState());
        assertEquals(OPENED, shift.getShiftCreate());
        // The shift's own session-start user comes from the helper and is expected with tab number
        // 42, unlike the document's 0042.
        assertEquals("42", shift.getSessionStart().getUser().getTabNum());
        assertEquals(Long.valueOf(7), shift.getSessionStart().getUser().getShop());
        // the document's session takes the cash from the shift and the user's shop from it
        assertEquals(Long.valueOf(3), p.getSession().getCashNum());
        assertEquals("0042", p.getSession().getUser().getTabNum());
        assertEquals(Long.valueOf(7), p.getSession().getUser().getShop());

        assertEquals(2, p.getPositions().size());
        for (ODPositionEntity position : p.getPositions()) {
            // Every position must point back to this very purchase object.
            assertSame(p, position.getPurchase());
            // Number 1 is the bread piece, number 2 the gift card.
            if (position.getNumber() == 1L) {
                // no plug-in for this type: the position keeps the AMF object
                assertEquals(ODPositionEntity.class, position.getClass());
                assertNotNull(position.getASObject());
                assertEquals("796", position.getProduct().getMeasure().getCode());
                assertEquals(Integer.valueOf(ru.vallera.pos.check.InsertType.SCANNER.ordinal()), position.getInsertType());
            } else {
                assertEquals(ODPositionGiftCardEntity.class, position.getClass());
                // The gift card was sent without a measure, so the product's measure stays null.
                assertNull(position.getProduct().getMeasure());
            }
        }

        assertEquals(2, p.getPayments().size());
        // The purchase's only transaction, the one with authCode A77.
        ODPaymentTransactionEntity t = p.getTransactions().get(0);
        assertEquals(2, t.getSlips().size());
        assertEquals("slip two", t.getSlips().get(1).getTextData());
        for (ODPaymentEntity payment : p.getPayments()) {
            if (payment instanceof ODCashPaymentEntity) {
                // Payment classes are expected as 0 for cash and 1 for bank card.
                assertEquals(Integer.valueOf(0), payment.getPaymentClass());
            } else {
                assertTrue(payment instanceof ODBankCardPaymentEntity);
                assertEquals(Integer.valueOf(1), payment.getPaymentClass());
                assertFalse(payment.isSuccessProcessed());
                // the payment's placeholder is replaced by the purchase's own transaction
                assertSame(t, payment.getTransactions().iterator().next());
                assertSame(payment, t.getPayment());
            }
        }
        assertEquals("ru.vallera.operday.check.ODBankCardPaymentTransactionEntity", t.getClass().getName());
        // the card of an unknown type is skipped
        assertEquals(1, p.getCards().size());
    }

    /**
     * A z-report's discount fields are renamed on the way in, and the payment-type sum, sent as a
     * double, becomes a long.
     */
    @Test
    public void zReportWithPaymentTypes() throws Exception {
        // The composite key carries the operation type as the string P and the payment type as a
        // class name.
        ASObject pk = obj("ru.vallera.pos.check.ReportsShiftPaymentsPK", "operationType", "P", "paymentType", "CashPaymentEntity");
        ASObject report = obj("ru.vallera.pos.check.ReportShiftEntity", "number", 20L, "reportZ", true, "sumDiscount", 300L,
                "sumDiscountReturn", 40L, "sumPurchase", 90000L, "shift", shift(),
                "paymentsTypesList", list(obj("ru.vallera.pos.check.ReportsShiftPayments", "chReportsshiftPaymentsPK", pk, "PSumm", 12345.0)));

        ODReportShiftEntity z = ReportShiftEntityDeserializer.process(wire(report));

        assertTrue(z.getReportZ());
        // sumDiscount 300 is expected as sumCashDiscount, and sumDiscountReturn 40 as
        // returnDiscountCashPay.
        assertEquals(Long.valueOf(300), z.getSumCashDiscount());
        assertEquals(Long.valueOf(40), z.getReturnDiscountCashPay());
        assertEquals(Long.valueOf(90000), z.getSumPurchase());
        // FN-3 is not set in this test; it is expected from the shift the helper builds.
        assertEquals("FN-3", z.getShift().getFiscalNum());
        ODReportPaymentTypeEntity type = z.getPaymentsTypes().iterator().next();
        assertEquals('P', type.getOperationType());
        // PSumm 12345.0 is expected as the long 12345, and the operation type as the char P.
        assertEquals(12345L, type.getPSumm());
        // The payment type links back to the report that holds it.
        assertSame(z, type.getReportShift());
    }

    /**
     * A refund and its sale reference each other through superPurchase and subPurchases, and each
     * side is processed on its own.
     */
    @Test
    public void refundAndTheSaleListingItAmongItsSubPurchases() throws Exception {
        ASObject sale = CashDocuments.purchase(shift(), 1, true, "Registered", OPENED);
        ASObject refund = CashDocuments.purchase(shift(), 2, false, "Registered", OPENED, "superPurchase", sale);
        // Added after the refund is built, closing the cycle from sale to refund to sale.
        sale.put("subPurchases", list(refund));

        ODPurchaseEntity r = PurchaseEntityDeserializer.process(wire(refund));
        ODPurchaseEntity s = PurchaseEntityDeserializer.process(wire(sale));

        assertEquals(Long.valueOf(1), r.getSuperPurchase().getNumber());
        // Inside the refund's graph, the sale's sub-purchase points back to that same sale object,
        // so the cycle is rebuilt as shared objects, not copies.
        assertSame(r.getSuperPurchase(), r.getSuperPurchase().getSubPurchases().iterator().next().getSuperPurchase());
        assertEquals(Long.valueOf(2), s.getSubPurchases().iterator().next().getNumber());
        // Likewise from the sale's side: its sub-purchase's superPurchase is the returned sale
        // itself.
        assertSame(s, s.getSubPurchases().iterator().next().getSuperPurchase());
    }

    /**
     * A withdrawal keeps its amounts as sent, reads the shift, and has no session, since none is
     * sent.
     */
    @Test
    public void withdrawal() throws Exception {
        ASObject withdrawal = obj("ru.vallera.pos.check.WithdrawalEntity", "number", 30L, "value", 150000L, "valueBaseCurrency", 150000L,
                "sumCoins", 250L, "wasBefore", 200000L, "currency", "RUB", "shift", shift());

        ODWithdrawalEntity w = WithdrawalEntityDeserializer.process(wire(withdrawal));

        assertEquals(Long.valueOf(250), w.getSumCoins());
        assertEquals(Long.valueOf(150000), w.getValueBaseCurrency());
        assertEquals(Long.valueOf(200000), w.getWasBefore());
        assertEquals(Long.valueOf(15), w.getShift().getNumShift());
        assertNull(w.getSession());
    }

    /**
     * A cash online message: a numeric tab number 8L is expected as the string 8, and a missing
     * fiscal sum as null rather than 0.
     */
    @Test
    public void pingWithoutSumsGivesNulls() throws Exception {
        ASObject ping = obj("ru.vallera.pos.check.CashOnlineMessage", "fiscalNum", "FN-1", "turnover", 5000L,
                "user", obj("ru.vallera.pos.user.UserEntity", "tabNum", 8L));

        ODCashOnlineMessage m = ODCashOnlineMessageDeserializer.process(wire(ping));

        assertEquals("8", m.getUser().getTabNum());
        assertNull(m.getFiscalSum());
        assertEquals(Long.valueOf(5000), m.getTurnover());
    }

    /**
     * Every field of a document description is copied as sent, the date included.
     */
    @Test
    public void documentDescription() throws Exception {
        ASObject description = obj("ru.vallera.pos.transport.FullDocumentDescription", "cashNum", 3L, "shiftNum", 15L, "shopIndex", 7L,
                "docNum", 12L, "date", OPENED);

        FullDocumentDescription d = FullDocumentDescriptionDeserializer.process(wire(description));

        assertEquals(Long.valueOf(3), d.getCashNum());
        assertEquals(Long.valueOf(15), d.getShiftNum());
        assertEquals(Long.valueOf(7), d.getShopIndex());
        assertEquals(Long.valueOf(12), d.getDocNum());
        assertEquals(OPENED, d.getDate());
    }
}
