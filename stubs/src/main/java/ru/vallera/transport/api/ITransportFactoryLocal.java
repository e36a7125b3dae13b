/*
 * Stand-in of the platform transport (the server that sends packets to the cash registers).
 */
package ru.vallera.transport.api;

import java.io.Serializable;

import javax.ejb.Local;

@Local
public interface ITransportFactoryLocal {

    /** How a packet travels to its nodes. */
    enum EnTransportType {
        FILE
    }

    /** Hands a packet over for delivery to the nodes the ticket addresses. */
    void putPacket(SenderTicket ticket, Serializable packet);
}
