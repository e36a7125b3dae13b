/*
 * A startup singleton wakes every ten seconds and loads pending purchase-to-cards records from the
 * Operday database. It turns each record into a JMSMessage and posts it as a JMS object message to
 * the queue that the record names. A successful send deletes the record, and a failed one keeps it
 * with SENDER_ERROR status. Each send opens and closes its own naming context, connection, session
 * and sender. It uses remote naming on the centrum host when one is registered, and the local
 * connection factory otherwise.
 */
package ru.vallera.operday.transport.sending;

import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Properties;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.EJB;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.ejb.Timeout;
import javax.ejb.Timer;
import javax.ejb.TimerConfig;
import javax.ejb.TimerService;
import javax.jms.JMSException;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.operday.configuration.OperDayConfigurationManagerLocal;
import ru.vallera.operday.transport.OPurchaseToCardsMessage;
import ru.vallera.operday.transport.generic.OutboundMessage;
import ru.vallera.setretailx.register.RegisterManagerLocal;
import ru.vallera.transport.JMSMessage;

@Startup
@Singleton(name = "SET/PurchaseToCardsSender")
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class PurchaseToCardsSender implements PurchaseToCardsSenderLocal {

	private static final Logger log = LoggerFactory.getLogger(PurchaseToCardsSender.class);

	public static final String JNDI_CONTEXT_FACTORY = "org.jnp.interfaces.NamingContextFactory";
	/**
	 * Appended to the destination queue name to form the reply source queue, so a destination
	 * Cards gives Cards_ACK.
	 */
	public static final String ACK_POSTFIX = "_ACK";

	@PersistenceContext(unitName = "SETv6-Operday")
	protected EntityManager em;

	@Resource
	private TimerService timerService;

	@EJB
	private OperDayConfigurationManagerLocal configurationManager;

	@EJB
	private RegisterManagerLocal register;

	enum Status {
		OK, ERROR
	}

	@PostConstruct
	public void init() {
		// Non-persistent timer: it is not kept across restarts and is created again here at each
		// startup. The first expiry comes 10 s after creation, then one every 10 s.
		TimerConfig tc = new TimerConfig("PurchaseToCardsSender", false);
		long intervalDuration = 10000;
		timerService.createIntervalTimer(intervalDuration, intervalDuration, tc);
		log.debug("[OperDay] Operday to Cards message sender started with interval 10 sec.");
	}

	@Timeout
	public void handleTimeout(Timer timer) {
		// Under the container's default transaction handling the timeout runs in one transaction,
		// so all removals and status updates of a tick commit together.
		List<OPurchaseToCardsMessage> messages = getNewPurchases();
		if (!messages.isEmpty()) {
			log.info(String.format("[OperDay] %d new messages for Cards module. Start sending.", messages.size()));
		}
		for (OPurchaseToCardsMessage message : messages) {
			JMSMessage msg = makeMessageToCards(message);
			// A null message counts as a failure and skips the send attempt.
			Status status = msg != null ? sendMessage(msg) : Status.ERROR;
			switch (status) {
			case OK:
				// Sent records are deleted, so later ticks cannot pick them up again.
				em.remove(message);
				break;
			case ERROR:
				message.setStatus(OutboundMessage.Status.SENDER_ERROR);
				em.merge(message);
				break;
			}
		}
	}

	private InitialContext createInitialContext() throws NamingException {
		InitialContext result = null;
		// A missing registry counts the same as a missing URL and ends in CommunicationException.
		URL centrumUrl = register == null ? null : register.getCentrumUrl();
		if (centrumUrl == null) {
			throw new CommunicationException("Centrum URL is not defined");
		} else {
			String providerUrl = String.format("remote://%s:%s", centrumUrl.getHost(), 4447);
			log.trace("provider-url: {}", providerUrl);
			Properties env = new Properties();
			env.put(Context.INITIAL_CONTEXT_FACTORY, "org.jboss.naming.remote.client.InitialContextFactory");
			env.put(Context.PROVIDER_URL, providerUrl);
			result = new InitialContext(env);
		}
		return result;
	}

	private Status sendMessage(JMSMessage msg) {
		log.debug("[OperDay] Sending of OPurchaseToCardsMessage started");
		QueueSession session = null;
		QueueConnection connection = null;
		QueueSender sender = null;
		InitialContext initialContext = null;

		Status status;
		try {
			QueueConnectionFactory connectionFactory;
			URL centrumURL = register.getCentrumUrl();
			// With a centrum host the factory comes from remote naming on that host; without one
			// the server's local connection factory is used.
			if (centrumURL != null && centrumURL.getHost() != null) {
				initialContext = createInitialContext();
				connectionFactory = (QueueConnectionFactory) initialContext.lookup("java:/jms/RemoteConnectionFactory");
			} else {
				initialContext = new javax.naming.InitialContext();
				connectionFactory = (QueueConnectionFactory) initialContext.lookup("java:/ConnectionFactory");
			}

			connection = connectionFactory.createQueueConnection();

			session = connection.createQueueSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);

			// The queue is resolved in the same naming context as the factory, so with a centrum
			// host the queue name must be bound there.
			Queue queue = (Queue) initialContext.lookup(msg.getDestinationQueue());
			
			sender = session.createSender(queue);
			
			// The whole JMSMessage wrapper, not just the purchase payload, becomes the object
			// body.
			ObjectMessage message = session.createObjectMessage(msg);
			sender.send(message);
			log.info("[OperDay] Message to Cards module sent successfully. Destination: " + msg.getDestinationQueue());
			status = Status.OK;
		} catch (JMSException e) {
			status = Status.ERROR;
			log.error("[OperDay] Couldn't send message to Cards module.", e);
		} catch (SecurityException e) {
			status = Status.ERROR;
			log.error("[OperDay] Couldn't send message to Cards module.", e);
		} catch (IllegalStateException e) {
			status = Status.ERROR;
			log.error("[OperDay] Couldn't send message to Cards module.", e);
		} catch (NamingException e) {
			status = Status.ERROR;
			log.error("[OperDay] Couldn't send message to Cards module.", e);
		} finally {
			// Resources are closed in reverse order of creation, each in its own try, so one
			// failed close neither stops the others nor changes the returned status.
			if (null != sender) {
				try {
					sender.close();
				} catch (JMSException e) {
					log.error("[OperDay] Couldn't close sender", e);
				}
			}

			if (session != null) {
				try {
					session.close();
				} catch (JMSException e) {
					log.error("[OperDay] Couldn't close session", e);
				}
			}

			if (connection != null) {
				try {
					connection.close();
				} catch (JMSException e) {
					log.error("[OperDay] Couldn't close connection", e);
				}
			}

			if (null != initialContext) {
				try {
					initialContext.close();
				} catch (NamingException e) {
					log.error("[OperDay] Couldn't close initial context", e);
				}
			}
		}

		return status;
	}

	protected List<OPurchaseToCardsMessage> getNewPurchases() {
		Query query = em.createNamedQuery("getNewPurchaseToCardsMessage");
		// The named query getNewPurchaseToCardsMessage alone decides which records count as new;
		// an empty list makes the tick do nothing.
		return query.getResultList();
	}

	private JMSMessage makeMessageToCards(OPurchaseToCardsMessage message) {
		JMSMessage jmsMessage = new JMSMessage();
		jmsMessage.addSerializableObject(message.getSerializable(), -1);
		jmsMessage.addMessageId(message.getId());
		jmsMessage.setDestinationQueue(message.getDestinationQueue());
		jmsMessage.setSourceQueue(message.getDestinationQueue() + ACK_POSTFIX);
		String jnp = configurationManager.getPropertyByName("my.jnp");
		if (null == jnp || jnp.equals("")) {
			try {
				jnp = String.format("jnp://%s:1099", InetAddress.getLocalHost().getHostAddress());
			} catch (UnknownHostException e) {
				// If the local address cannot be found, the property's null or empty value is
				// still set as the reply address.
				log.error("Couldn't get localhost jnp address.", e);
			}
		}
		jmsMessage.setReplyJNPAddress(jnp);
		return jmsMessage;
	}

}
