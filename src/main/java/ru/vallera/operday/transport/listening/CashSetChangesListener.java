/*
 * Listens on the CASH_SET_CHANGES JMS topic and, when a text message reading cashSetChanged in any
 * letter case arrives, sets the configuration property cash.set.changed to true through the
 * injected configuration manager. Non-text messages are only logged at debug level. Any exception
 * raised while reading or storing is logged and not rethrown, so onMessage always returns
 * normally.
 */
package ru.vallera.operday.transport.listening;

import javax.ejb.ActivationConfigProperty;
import javax.ejb.EJB;
import javax.ejb.MessageDriven;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.operday.configuration.OperDayConfigurationManagerLocal;

@MessageDriven(mappedName = "topic/CASH_SET_CHANGES", name = "SET/OperDay/CashSetChangesListener", 
activationConfig = {
		@ActivationConfigProperty(propertyName = "destination", propertyValue = "java:/topic/CASH_SET_CHANGES"),
        @ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Topic") 
})
public class CashSetChangesListener implements MessageListener {

	private static final Logger log = LoggerFactory.getLogger(CashSetChangesListener.class);


    @EJB private OperDayConfigurationManagerLocal configurationManager;


    public CashSetChangesListener() { }


    @Override
    public synchronized void onMessage(Message message) {

        try {

            if (message instanceof TextMessage) {

                TextMessage textMessage = (TextMessage) message;
                String text = textMessage.getText();
                // Text that differs in anything but letter case leaves the property untouched, and
                // a null body throws here and ends up in the catch below.
                if (text.equalsIgnoreCase("cashSetChanged")) {
                	log.info("[OperDay] Cash set change event handled. Put 'true' value to 'cash.set.changed' property.");
                    configurationManager.setProperty("cash.set.changed", "true");
                }

            } else {
            	log.debug("Unknown message type received from topic CASH_SET_CHANGES. Do nothing.");
            }

        } catch (Exception e) {
        	log.error("[OperDay] Couldn't receive JMS topic.", e);
        }

    }


}
