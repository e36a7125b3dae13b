/*
 * Stand-in of the platform transport (the server that sends packets to the cash registers): each
 * packet is written, Java-serialized, into the outbox folder of its node,
 * <server data dir>/transport/outbox/<level>-<id>/, as <time>-<data type>-<unique part>.ser.
 */
package ru.vallera.transport.api;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import javax.ejb.EJBException;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.setretailx.register.StubData;
import ru.vallera.setretailx.topology.TopologyAdressVO;

@Stateless(name = "SET/TransportFactory")
public class TransportFactory implements ITransportFactoryLocal {

    private static final Logger log = LoggerFactory.getLogger(TransportFactory.class);

    public static final String OUTBOX = "transport" + File.separator + "outbox";

    @Override
    public void putPacket(SenderTicket ticket, Serializable packet) {
        TopologyAdressVO address = ticket.getDestination().getAddress();
        File dir = StubData.dataDir(OUTBOX + File.separator + address.getLevel().name().toLowerCase() + "-" + address.getId());
        try {
            Files.createDirectories(dir.toPath());
            Path file = Files.createTempFile(dir.toPath(),
                    String.format("%1$tY%1$tm%1$td%1$tH%1$tM%1$tS%1$tL-%2$s-", new Date(), ticket.getDataType()), ".ser");
            try (OutputStream out = Files.newOutputStream(file); ObjectOutputStream oos = new ObjectOutputStream(out)) {
                oos.writeObject(packet);
            }
            log.info("{} packet {} for {} {} put to {}", ticket.getTransportType(), ticket.getDataType(),
                    address.getLevel(), address.getId(), file);
        } catch (IOException e) {
            throw new EJBException("Can't put the packet into " + dir, e);
        }
    }
}
