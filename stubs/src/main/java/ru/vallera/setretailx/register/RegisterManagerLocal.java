/*
 * Stand-in of the registry module (server register): the server's locale, topology address and the
 * URLs of the other modules and servers.
 */
package ru.vallera.setretailx.register;

import java.net.URL;

import javax.ejb.Local;

@Local
public interface RegisterManagerLocal {

    /** The server's locale, e.g. "ru" or "ru_RU"; null if not set. */
    String getServerLocale();

    /** The central server's URL; null if this server works without one. */
    URL getCentrumUrl();

    /** The URL of the ERP integration module; null if there is none. */
    URL getErpiModuleUrl();

    /** The URL of a module for a subscriber over a protocol of a version; null if not registered. */
    String getModuleURLBySubscriberAndProtocol(String module, String subscriber, String protocol, String version);

    /** The server's topology address "a.b.c.d"; its third group is the shop number. */
    String getServerPhysicalAdress();
}
