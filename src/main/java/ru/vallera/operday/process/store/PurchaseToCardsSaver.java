/*
 * Turns unprocessed gift-card and bonus-card items of a purchase into messages for the Cards
 * module, acting as a document visitor that ignores every document type except purchases. For each
 * qualifying payment or position it builds a usage object holding a PurchaseUid (cash and shop
 * numbers from the shift, plus the purchase's creation date) and lets the payment or position fill
 * in its own card data. It then names the Cards method to apply. sendInfoToCards wraps the usage
 * object in an outbound message for the Cards queue and persists it with status CREATED; nothing
 * is transmitted directly here.
 */
package ru.vallera.operday.process.store;

import java.io.Serializable;
import java.util.Date;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.cards.common.PurchaseUid;
import ru.vallera.cards.transport.BonusCardOfflineUsage;
import ru.vallera.cards.transport.PresentCardOfflineUsage;
import ru.vallera.operday.check.ODCheckStatus;
import ru.vallera.operday.check.ODCorrectionDocumentEntity;
import ru.vallera.operday.check.ODEmptyDocumentEntity;
import ru.vallera.operday.check.ODIntroductionEntity;
import ru.vallera.operday.check.ODPaymentEntity;
import ru.vallera.operday.check.ODPositionEntity;
import ru.vallera.operday.check.ODPurchaseEntity;
import ru.vallera.operday.check.ODReportShiftEntity;
import ru.vallera.operday.check.ODWithdrawalEntity;
import ru.vallera.operday.configuration.QueueManagerLocal;
import ru.vallera.operday.transport.OPurchaseToCardsMessage;
import ru.vallera.operday.transport.generic.OutboundMessage;
import ru.vallera.operday.util.OperdayUtil;

@Stateless(name="SET/OperDay/PurchaseToCardsSender")
public class PurchaseToCardsSaver implements PurchaseToCardsSaverLocal{
	
    private static final Logger log = LoggerFactory.getLogger(PurchaseToCardsSaver.class);

    @PersistenceContext(unitName = "SETv6-Operday")
    protected EntityManager em;
    
	@EJB
	private QueueManagerLocal	queueManager;
	

	@Override
	public void visit(ODCorrectionDocumentEntity e) {
		//do nothing
	}

	@Override
	public void visit(ODIntroductionEntity e) {
		//do nothing
	}

	@Override
	public void visit(ODPurchaseEntity purchase) {
		// Payments produce messages only for a cancelled purchase whose operation type is true;
		// the isSuccessProcessed test skips payments already handled.
		for (ODPaymentEntity payment : purchase.getPayments()) {
			// An unprocessed gift-card payment on such a purchase asks Cards to undo the
			// present-card usage.
			if (!payment.isSuccessProcessed() && OperdayUtil.isGiftCardPayment(payment)) {
				if (purchase.getCheckStatus().equals(ODCheckStatus.Cancelled) && purchase.getOperationType()) {
					PresentCardOfflineUsage presentCardOfflineUsage = new PresentCardOfflineUsage();
					PurchaseUid purchaseUid = new PurchaseUid();
					// Without a shift the purchase id carries only the creation date, with cash
					// and shop numbers left unset.
					if(purchase.getShift() != null) {
						purchaseUid.setCashNum(purchase.getShift().getCashNum());
						purchaseUid.setShopNum(purchase.getShift().getShopIndex());
					}
					purchaseUid.setCreateDate(purchase.getDateCreate());
					presentCardOfflineUsage.setPurchaseUid(purchaseUid);
					// The filled object returned by the payment replaces the local one, so
					// whatever it returns is what gets stored.
					presentCardOfflineUsage = payment.fillPresentCardOfflineUsage(presentCardOfflineUsage);
					presentCardOfflineUsage.setMethodToUse("undoUsePresentCard");
					sendInfoToCards(presentCardOfflineUsage, presentCardOfflineUsage.getClass().getName());
					log.info(String.format("Received cancelled purchase with operation type and gift card payment. " +
							"Message to Cards module sent (undoUsePresentCard). " +
							"Purchase info: %s", purchaseUid.toString())); 
				}
			}
			// This check is independent of the gift-card one above, so a payment passing both
			// tests would yield two messages. Here the bonus amount is returned to the bonus
			// account.
			if (!payment.isSuccessProcessed() && OperdayUtil.isBonusCardPayment(payment)) {
				if (purchase.getCheckStatus().equals(ODCheckStatus.Cancelled) && purchase.getOperationType()) {
					BonusCardOfflineUsage bonusCardOfflineUsage = new BonusCardOfflineUsage();
					PurchaseUid purchaseUid = new PurchaseUid();
					if(purchase.getShift() != null) {
						purchaseUid.setCashNum(purchase.getShift().getCashNum());
						purchaseUid.setShopNum(purchase.getShift().getShopIndex());
					}
					purchaseUid.setCreateDate(purchase.getDateCreate());
					bonusCardOfflineUsage.setPurchaseUid(purchaseUid);
					bonusCardOfflineUsage = payment.fillBonusCardOfflineUsage(bonusCardOfflineUsage);
					bonusCardOfflineUsage.setMethodToUse("returnPaymentToBonusAccount");
					sendInfoToCards(bonusCardOfflineUsage, bonusCardOfflineUsage.getClass().getName());
					log.info(String.format("Received cancelled purchase with operation type and bonus card payment. " +
							"Message to Cards module sent (returnPaymentToBonusAccount). " +
							"Purchase info: %s", purchaseUid.toString())); 
				}
			}

		}  // END OF for (ODPaymentEntity payment : purchase.getPayments())
		
		// Positions are checked separately from payments: every unprocessed gift-card position is
		// filled in, but a message is stored only when the purchase is cancelled. A true operation
		// type then deactivates the card and a false one activates it.
		for (ODPositionEntity position : purchase.getPositions()) {
			if (!position.isSuccessProcessed() && OperdayUtil.isGiftCardPosition(position)) {
				PresentCardOfflineUsage presentCardOfflineUsage = new PresentCardOfflineUsage();
				PurchaseUid purchaseUid = new PurchaseUid();
				if(purchase.getShift() != null) {
					purchaseUid.setCashNum(purchase.getShift().getCashNum());
					purchaseUid.setShopNum(purchase.getShift().getShopIndex());
				}
				purchaseUid.setCreateDate(purchase.getDateCreate());
				presentCardOfflineUsage.setPurchaseUid(purchaseUid);
				presentCardOfflineUsage = position.fillPresentCardOfflineUsage(presentCardOfflineUsage);
				if (purchase.getCheckStatus().equals(ODCheckStatus.Cancelled)) {
					if (purchase.getOperationType()) {
						presentCardOfflineUsage.setMethodToUse("deActivatePresentCard");
						sendInfoToCards(presentCardOfflineUsage, presentCardOfflineUsage.getClass().getName());
						log.info(String.format("Received not cancelled purchase with non-operation type and gift card payment. " +
								"Message to Cards module sent (deActivatePresentCard). " +
								"Purchase info: %s", purchaseUid.toString()));
					} else {
						presentCardOfflineUsage.setMethodToUse("activatePresentCard");
						sendInfoToCards(presentCardOfflineUsage, presentCardOfflineUsage.getClass().getName());
						log.info(String.format("Received cancelled purchase with non-operation type and gift card payment. " +
								"Message to Cards module sent (activatePresentCard). " +
								"Purchase info: %s", purchaseUid.toString()));
					}
					
					
				}
			}
		} //END OF for (ODPositionEntity position : purchase.getPositions())
	} //END OF visit(ODPurchaseEntity purchase)

	
	/**
	 * Records the payload's class name as the data type and stamps the message with the current
	 * time and the Cards queue name from QueueManagerLocal. The message is persisted in the
	 * caller's persistence context, so it is stored together with the rest of the current
	 * transaction.
	 */
	private void sendInfoToCards(Serializable serializable, String dataType) {
    	OPurchaseToCardsMessage purchaseToCardsMessage = new OPurchaseToCardsMessage();
    	
    	purchaseToCardsMessage.setDataType(dataType);
    	purchaseToCardsMessage.setStatus(OutboundMessage.Status.CREATED);
    	purchaseToCardsMessage.setDestinationQueue(queueManager.getCardsQueueName());
    	purchaseToCardsMessage.setSendDate(new Date());
    	
    	purchaseToCardsMessage.setSerializable(serializable);
    	em.persist(purchaseToCardsMessage);
    	
    	log.debug(String.format("[Operday] Message for Cards module created: %s", purchaseToCardsMessage.toString()));
	}
	
	
	/**
	 * Shift reports, withdrawals and empty documents, like corrections and introductions above,
	 * create no Cards messages.
	 */
	@Override
	public void visit(ODReportShiftEntity e) {
		//do Nothing
	}

	@Override
	public void visit(ODWithdrawalEntity e) {
		//do nothing
	}

	@Override
	public void visit(ODEmptyDocumentEntity e) {
		//do nothing
	}
	
}
