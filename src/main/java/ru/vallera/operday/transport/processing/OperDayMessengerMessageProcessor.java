/*
 * Drains stored messenger messages on a repeating timer started with the application. Each tick
 * reads a batch of messages with ids above a cursor, unwraps each message's transfer object and,
 * when its payload is a visitable request, lets it call the matching visit method on the message
 * saver. Messages handled without an exception are removed; failed ones stay and are read again
 * after the cursor returns to zero. The cursor lastMessageId is the only state kept between ticks.
 */
package ru.vallera.operday.transport.processing;

import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.DependsOn;
import javax.ejb.EJB;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.ejb.Timeout;
import javax.ejb.Timer;
import javax.ejb.TimerConfig;
import javax.ejb.TimerService;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.operday.configuration.OperDayConfigurationManagerLocal;
import ru.vallera.operday.transport.ODMessengerInboundMessage;
import ru.vallera.pos.operdaymessanger.message.RequestVisitorInterface;
import ru.vallera.operday.transport.sending.erpi.ParseMethods;
import ru.vallera.transport.TransferObject;

@Startup
@Singleton(name = "SET/OperDay/Messenger/MessageProcessor")
@ConcurrencyManagement(value = ConcurrencyManagementType.BEAN)
@DependsOn("SET/OperDayConfigurationManager")
@SuppressWarnings("all")
public class OperDayMessengerMessageProcessor implements	OperDayMessengerMessageProcessorLocal {

	private static final Logger log = LoggerFactory.getLogger(OperDayMessengerMessageProcessor.class);

	@PersistenceContext(unitName = "SETv6-Operday")
	private EntityManager em;
	
	@EJB
	private OperDayConfigurationManagerLocal configurationManager;
	
	@EJB
	private ODMessageSaverLocal requestSaver;
	
	@Resource
	private TimerService timerService;
	
	// Id of the last message of the previous batch; the next batch starts after it.
	private long lastMessageId = 0L;
	
	@PostConstruct
	public void init() {
		// Non-persistent interval timer, recreated at each startup; the period comes from the
		// property in seconds, 15 unless set.
		TimerConfig tc = new TimerConfig("OperDayMessengerMessageProcessor", false);
		long intervalDuration = ParseMethods.parseIntWithDefValue(configurationManager.getPropertyByName("messenger.processing.interval.sec"),15)*1000L;
		timerService.createIntervalTimer(intervalDuration, intervalDuration, tc);
	}
	
	/**
	 * Decides only whether the message row is removed after processing.
	 */
	public static enum Status {
		OK,
		ERROR
	}

	@Timeout
	public void handleTimeout(Timer timer) {
		List<ODMessengerInboundMessage> newMessages = getReceivedMessages();
		for (ODMessengerInboundMessage message : newMessages) {
			Status status = processMessage(message); 
			switch (status) {
				case OK: {
					log.info("[OperDay] ODMessengerInboundMessage processed successfully. Message id: " + message.getId());
					// Removal happens only on OK, so a failed message stays stored for a later
					// pass.
					em.remove(message);
					break;
				}
				case ERROR: {
					log.error("[OperDay] Couldn't process ODMessengerInboundMessage.");
					break;
				}
			}
		}
	}
	
	protected List<ODMessengerInboundMessage> getReceivedMessages() {
		Query query = em.createQuery("FROM ODMessengerInboundMessage t WHERE t.id > :lastId ORDER BY t.id");
		query.setParameter("lastId", lastMessageId);
		// At most this many messages per tick, default 10, in order of arrival after the previous
		// batch, so messages that keep failing do not hold back newer ones; once nothing is left
		// after it, the next tick starts again from the oldest message.
		query.setMaxResults(ParseMethods.parseIntWithDefValue(configurationManager.getPropertyByName("messenger.processing.at.once.count"),10));
		List<ODMessengerInboundMessage> messages = query.getResultList();
		// Example: a batch with ids 5, 7 and 9 sets the cursor to 9, the next tick asks for ids
		// above 9, and an empty result resets it to 0.
		lastMessageId = messages.isEmpty() ? 0L : messages.get(messages.size() - 1).getId();
		return messages;
	}
	
	protected Status processMessage(ODMessengerInboundMessage message) {
		try {
			// A payload that is not a TransferObject throws here and the message is reported as
			// ERROR.
			TransferObject transferObject = (TransferObject)message.getData();
			// Payloads that are not visitable requests count as OK, so their messages are removed
			// with no effect.
			if (transferObject.serializableObject instanceof RequestVisitorInterface) {
				RequestVisitorInterface request = (RequestVisitorInterface)transferObject.serializableObject;
				request.acceptVisitor(requestSaver);
			}
			return Status.OK;
		} catch (Exception e) {
			log.error("[OperDay] Couldn't process inbound messenger message.", e);
			return Status.ERROR;
		}
	}
}
