package ru.vallera.operday.gui.flexendpoints;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import flex.messaging.FactoryInstance;
import flex.messaging.FlexFactory;
import flex.messaging.MessageException;
import flex.messaging.config.ConfigMap;

/**
 * Factory of the remoting destinations of the back-office GUI (WEB-INF/flex/remoting-config.xml):
 * the destination's <code>source</code> property is the JNDI name of the deployed bean, which is
 * looked up on each call.
 */
public class JndiFlexFactory implements FlexFactory {

    private static final Logger log = LoggerFactory.getLogger(JndiFlexFactory.class);

    /**
     * Nothing to configure here, as each destination carries its own source.
     */
    @Override
    public void initialize(String id, ConfigMap configMap) {
    }

    @Override
    public FactoryInstance createFactoryInstance(String id, ConfigMap properties) {
        FactoryInstance instance = new FactoryInstance(this, id, properties);
        // Without a source property the destination id serves as the JNDI name.
        instance.setSource(properties.getPropertyAsString(SOURCE, id));
        return instance;
    }

    @Override
    public Object lookup(FactoryInstance instance) {
        try {
            // A fresh lookup on every call with nothing cached, so a redeployed bean is found
            // again.
            return new InitialContext().lookup(instance.getSource());
        } catch (NamingException e) {
            log.error("The bean of the destination {} is not bound at {}", instance.getId(), instance.getSource());
            // Rethrown as the messaging library's MessageException, keeping the naming error as
            // its cause.
            throw new MessageException("The bean of the destination " + instance.getId() + " is not available", e);
        }
    }
}
