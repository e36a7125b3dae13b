/*
 * Stand-in of the platform transport: where and how a packet goes.
 */
package ru.vallera.transport.api;

import java.io.Serializable;

import ru.vallera.setretailx.topology.TopologyRequestVO;

public class SenderTicket implements Serializable {

    private static final long serialVersionUID = 1L;

    private ITransportFactoryLocal.EnTransportType transportType;
    private TopologyRequestVO destination;
    private String dataType;

    /**
     * @param source the sending node, not used here (callers give null)
     * @param options delivery options, not used here (callers give null)
     */
    public SenderTicket(ITransportFactoryLocal.EnTransportType transportType, TopologyRequestVO destination,
            Serializable source, String dataType, Serializable options) {
        this.transportType = transportType;
        this.destination = destination;
        this.dataType = dataType;
    }

    public ITransportFactoryLocal.EnTransportType getTransportType() {
        return transportType;
    }

    public TopologyRequestVO getDestination() {
        return destination;
    }

    public String getDataType() {
        return dataType;
    }
}
