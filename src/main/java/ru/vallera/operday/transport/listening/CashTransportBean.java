/*
 * Stateless bean serving cash-register requests: it records inbound document files, stores ping
 * status per shop and cash, stores messenger messages, returns a stored purchase for a document
 * description, and reports whether a loyalty transaction exists for one. Byte-array payloads go
 * through Utils.deserialize into an AMF ASObject, which a dedicated deserializer maps to a typed
 * object. For getDocument, findCheck locates the purchase, initPurchase loads its lazy collections
 * and detaches back references, and only then is it serialized for the reply. The proxy registered
 * in init makes ODUserEntity go through ODUserEntityProxy during AMF conversion.
 */
package ru.vallera.operday.transport.listening;

import flex.messaging.io.PropertyProxyRegistry;
import flex.messaging.io.amf.ASObject;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.commons.amf.io.ODUserEntityProxy;
import ru.vallera.commons.amf.io.Utils;
import ru.vallera.loyalty.exporter.LoyTransactionProvider;
import ru.vallera.loyalty.exporter.vo.LoyTransactionVO;
import ru.vallera.operday.check.ODCashOnlineMessage;
import ru.vallera.operday.check.ODPurchaseEntity;
import ru.vallera.operday.check.ODUserEntity;
import ru.vallera.operday.check.amf.FullDocumentDescriptionDeserializer;
import ru.vallera.operday.check.amf.ODCashOnlineMessageDeserializer;
import ru.vallera.operday.entity.CashStatusEntity;
import ru.vallera.operday.entity.CashStatusEntityPK;
import ru.vallera.operday.entity.ODInboundFileEntity;
import ru.vallera.operday.transport.CashTransportBeanRemote;
import ru.vallera.operday.transport.ODMessengerInboundMessage;
import ru.vallera.operday.transport.request.cash.FullDocumentDescription;
import ru.vallera.operday.util.OperdayUtil;
import ru.vallera.transport.TransferObject;

@Stateless(name = "SET/OperDay/CashTransportBean")
public class CashTransportBean implements CashTransportBeanLocal, CashTransportBeanRemote {

	private static final Logger log = LoggerFactory.getLogger(CashTransportBean.class);


    @PersistenceContext(unitName = "SETv6-Operday")
    private EntityManager em;

    @EJB
    private LoyTransactionProvider loyTransactionProvider;


	/**
	 * Runs after injection for each bean instance; the registry comes from the static getRegistry
	 * call, so the mapping applies wherever that registry is consulted.
	 */
	@PostConstruct
	protected void init() {  // Initializing the properties proxies:
		PropertyProxyRegistry.getRegistry().register(ODUserEntity.class, new ODUserEntityProxy());
	}


    @Override
    public Long registerDocument(String filePath, int shopNumber, int cashNumber, int docsCount) {

        ODInboundFileEntity inboundFile = new ODInboundFileEntity(cashNumber, docsCount, filePath);
        inboundFile.setShopNumber(shopNumber);
        // The instance returned by merge replaces the argument before the id is read, so the id
        // comes from the copy the persistence context manages.
        inboundFile = em.merge(inboundFile);
        
        return inboundFile.getId();

    }


    /**
     * Returns true once the cash status row is merged, and false when the payload cannot be
     * deserialized; a payload that is not a byte array fails the cast with a ClassCastException
     * that is not caught here.
     */
    @Override
    public boolean savePingMessage(int shopNumber, int cashNumber, Serializable data) {

    	boolean result = false;

		log.debug("entering savePingMessage(int, Serializable). The arguments are: shopNumber [{}], cashNumber [{}]", shopNumber,
				cashNumber);

        try {

			ASObject docAsObject;
			try {

				// A null payload, for example, ends up here as a NullPointerException and the ping
				// is rejected with false.
				docAsObject = Utils.deserialize((byte[]) data);
			} catch (NullPointerException e) {
				log.error("NullPointerException at deserialization message. Ping is ignored.", e);
				return false;
			}
			// The result may be null; every later use of cashOnlineMessage or user is guarded
			// against that.
			ODCashOnlineMessage cashOnlineMessage = ODCashOnlineMessageDeserializer.process(docAsObject);

			ODUserEntity user = (cashOnlineMessage == null) ? null : cashOnlineMessage.getUser();
			log.debug("cash-online-message [fiscal-num: {}, user [tab-num: {}, name: {}]]",
					cashOnlineMessage == null ? "(NULL)" : cashOnlineMessage.getFiscalNum(),
					(user == null) ? "(NULL)" : user.getTabNum(), (user == null) ? "(NULL)" : user.getLastnameAndInitials());

            // Status rows are keyed by the pair of shop number and cash number, so the first ping
            // from a cash creates its row and later pings update it.
            CashStatusEntity cashStatus = em.find(CashStatusEntity.class, new CashStatusEntityPK(shopNumber, cashNumber));
            if (null == cashStatus) {
				log.debug("Cash status (ping) was NOT found (shop #{}, cash #{}) - creating a new one...", shopNumber, cashNumber);
                cashStatus = new CashStatusEntity();
                cashStatus.setCashNum(cashNumber);
                cashStatus.setShopNum(shopNumber);
			} else {
				log.debug("Cash status (ping) was found (shop #{}, cash #{})", shopNumber, cashNumber);
			}

			// The stored amount is replaced only when the message carries a fiscal sum; otherwise
			// the previous amount stays.
			if ((cashOnlineMessage != null) && (cashOnlineMessage.getFiscalSum() != null)) {
                cashStatus.setCashAmount(cashOnlineMessage.getFiscalSum());
            }

			if (user != null) {
                // Reaching this line implies cashOnlineMessage is non-null, since user was taken
                // from it.
                String fio = cashOnlineMessage.getUser().getLastnameFirstnameMiddleName();
                if (fio != null) {
					log.debug("Ping. Setting the name of the cashier [cash-num: {}] to [{}]", cashNumber, fio);
                    cashStatus.setCashierName(fio);
				} else {
					log.warn("No Name was supplied with the message!");
				}
			} else {
				log.warn("The PING message WITHOUT user was get! From cash-num: {}", cashNumber);
			}

			log.debug("merging cash-activity [shop #{}, cash #{}]...", shopNumber, cashNumber);
            // The activity time is the server clock at receipt and is stamped even when the
            // message carries no user or sum.
            cashStatus.setLastActivity(new Date());
			em.merge(cashStatus);

            result = true;

		} catch (ClassNotFoundException | IOException e) {
			log.error("Couldn't de serialize ping message from cash. Ping is ignored.", e);
		}

		log.debug("leaving savePingMessage(int, Serializable). The result is: {}", result);
        return result;

    }


    /**
     * Returns the serialized purchase wrapped in a TransferObject, or null when the request is
     * null, the purchase is not found or ambiguous, or the payload cannot be converted; an
     * IllegalArgumentException from findCheck is not caught.
     */
    @Override
    public Serializable getDocument(TransferObject transferObject) {

		log.debug("[OperDay] Document requested from cash.");

        if (transferObject != null) {

            try {


				ASObject docAsObject = Utils.deserialize((byte[]) transferObject.serializableObject);
				FullDocumentDescription documentDescription = FullDocumentDescriptionDeserializer.process(docAsObject);

				log.debug("[OperDay] Document request: {}", documentDescription);

                // Looking for check:
                ODPurchaseEntity purchase = findCheck(documentDescription);
                if (purchase == null) {
                	log.debug("Purchase not found");
                    return null;
                }

                // Initializing lazy collections before serialization:
                initPurchase(purchase);

                // Serialization must come after initPurchase, because lazy collections are loaded
                // and back references are cut only there.
                TransferObject answer = new TransferObject(Utils.serialize(purchase));

				log.debug("Purchase was found");

                return answer;

			} catch (IOException | ClassNotFoundException e) {
				log.error("Couldn't prepare and return requested document to cash.", e);
			}

        }

        return null;

    }


	/**
	 * Always returns true; failures from the constructor or from merge propagate to the caller
	 * instead of becoming false.
	 */
	@Override
	public boolean saveMessage(int shopNumber, int cashNumber, TransferObject transferObject) {

		ODMessengerInboundMessage inboundMessage = new ODMessengerInboundMessage(cashNumber, transferObject);
		inboundMessage.setShopNumber(shopNumber);
		inboundMessage = em.merge(inboundMessage);

		if (log.isInfoEnabled()) {
			log.info("[OperDay] Messenger inbound message saved successfully. Message id: {}, shop #{}, cash #{}, object type: {}",
                    inboundMessage.getId(), shopNumber, cashNumber, transferObject.objectType);
		}

		return true;
	}


	/**
	 * Returns true only when the provider finds a loyalty transaction for the decoded document
	 * description; a null request or a conversion failure yields false.
	 */
	@Override
	public boolean isLoyalTransactionExist(TransferObject transferObject) {

		log.debug("[OperDay] IsLoyalTransactionExist from cash.");

		if (transferObject != null) {

			try {

				ASObject docAsObject = Utils.deserialize((byte[]) transferObject.serializableObject);
				FullDocumentDescription documentDescription = FullDocumentDescriptionDeserializer.process(docAsObject);

				log.debug("[OperDay] IsLoyalTransactionExist request for document: {}", documentDescription);

				LoyTransactionVO loyTransaction = getLoyTransactionVO(documentDescription);
				if (loyTransaction == null) {
					log.debug("Loyal transaction not exist for this document");
					return false;
				}

				log.debug("Loyal transaction exist for this document");

				return true;

			} catch (IOException | ClassNotFoundException e) {
				log.error("Couldn't prepare and return info about requested loyal transaction to cash.", e);
				return false;
			}

		}

		return false;


	}


	/**
	 * Requires shop index, cash number, shift number and document number, and rejects a null in
	 * any of them. A date narrows the match to the window from OperdayUtil.getStartDate up to, but
	 * excluding, getEndDate. Results are ordered newest first, so for shop 1, cash 2, shift 5,
	 * document 10 with two matches, no date returns the newer one, while a date with two matches
	 * in its window returns null.
	 */
	protected ODPurchaseEntity findCheck(FullDocumentDescription documentDescription) {

        if (documentDescription.getShopIndex() == null) {
            throw new IllegalArgumentException("Document request: incorrect ShopIndex field value: null");
        }
        if (documentDescription.getCashNum() == null) {
            throw new IllegalArgumentException("Document request: incorrect CashNum field value: null");
        }
        if (documentDescription.getShiftNum() == null) {
            throw new IllegalArgumentException("Document request: incorrect ShiftNum field value: null");
        }
        if (documentDescription.getDocNum() == null) {
            throw new IllegalArgumentException("Document request: incorrect DocNum field value: null");
        }

		StringBuilder queryBuilder = new StringBuilder("select p from ODPurchaseEntity p ");
		queryBuilder.append("where p.shift.shopIndex = :shopNum and p.shift.cashNum = :cashNum ");
		queryBuilder.append("and p.shift.numShift = :numShift and p.number = :number");
		Date date = documentDescription.getDate();
		if (date != null) {
			queryBuilder.append(" and p.dateCreate >= :dateCreateMin and p.dateCreate < :dateCreateMax");
		}
		queryBuilder.append(" order by p.dateCreate desc");
		Query q = em.createQuery(queryBuilder.toString());
        q.setParameter("shopNum", documentDescription.getShopIndex());
        q.setParameter("cashNum", documentDescription.getCashNum());
        q.setParameter("numShift", documentDescription.getShiftNum());
        q.setParameter("number", documentDescription.getDocNum());
		if (date != null) {
			Date startDate = OperdayUtil.getStartDate(date);
			q.setParameter("dateCreateMin", startDate);
			Date endDate = OperdayUtil.getEndDate(date);
			q.setParameter("dateCreateMax", endDate);
			log.debug("[Operday] findCheck, start-date: {},  end-date: {}", startDate, endDate);
       }

        // With a date, a unique hit is required; without one, the newest of any number of hits is
        // taken.
        List<ODPurchaseEntity> list = q.getResultList();
        if (list == null || list.isEmpty()) {
            log.info("Requested purchase not found: {}", documentDescription);
            return null;
		} else if (list.size() == 1 || date == null) {
            return list.get(0);
        } else {
            log.error("Found several documents for this request: {}. Ignoring results.", documentDescription);
            return null;
		}

    }


	/**
	 * Delegates the same key fields and the date to the loyalty provider; a null return means no
	 * transaction.
	 */
	protected LoyTransactionVO getLoyTransactionVO(FullDocumentDescription documentDescription) {

		return loyTransactionProvider.getLoyTransaction(documentDescription.getShopIndex(), documentDescription.getCashNum(),
				documentDescription.getShiftNum(), documentDescription.getDocNum(), documentDescription.getDate());


    }


    /**
     * Prepares the purchase, each of its sub-purchases and its super-purchase, so every purchase
     * reachable in the reply is loaded and trimmed.
     */
    private void initPurchase(ODPurchaseEntity purchase) {

        initCommonPurchase(purchase);
        if (purchase.getSubPurchases() != null) {
            for (ODPurchaseEntity subPurchase : purchase.getSubPurchases()) {
                initCommonPurchase(subPurchase);
            }
        }
        if (purchase.getSuperPurchase() != null) {
            initCommonPurchase(purchase.getSuperPurchase());
        }

    }


    /**
     * Calling size forces each lazy collection to load while the persistence context is still
     * open. The shift documents, the oper day shifts and the user sessions are then set to null,
     * so serialization stops at those links instead of following them back into whole shifts, days
     * and session lists. Cards, shift, oper day, session and user are dereferenced without null
     * checks and must be present.
     */
    private void initCommonPurchase(ODPurchaseEntity purchase) {

        if (purchase.getPayments() != null) {
            purchase.getPayments().size();
        }
        if (purchase.getSubPurchases() != null) {
            purchase.getSubPurchases().size();
        }
        purchase.getCards().size();

        purchase.getShift().setDocuments(null);
        purchase.getShift().getOperDay().setShifts(null);
        purchase.getSession().getUser().setSessions(null);

    }


}
