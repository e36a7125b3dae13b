package ru.vallera.setretailx.register;

/**
 * Values of the hosting server that the modules share.
 */
public class GlobalServerVariables {

    /**
     * The server's configuration directory; module settings live under its modules/ folder.
     */
    public static String JBOSS_CONF_HOME = System.getProperty("jboss.server.config.dir");
}
