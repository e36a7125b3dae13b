/*
 * Stand-in of the topology module: the nodes a packet goes to (an address, with or without the
 * nodes below it).
 */
package ru.vallera.setretailx.topology;

import java.io.Serializable;

public class TopologyRequestVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private TopologyAdressVO address;
    private Boolean recursive;

    public TopologyRequestVO(TopologyAdressVO address, Boolean recursive) {
        this.address = address;
        this.recursive = recursive;
    }

    public TopologyAdressVO getAddress() {
        return address;
    }

    public Boolean getRecursive() {
        return recursive;
    }
}
