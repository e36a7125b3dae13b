/*
 * Stand-in of the topology module: the address of a node (a cash register, ...) by level and id.
 */
package ru.vallera.setretailx.topology;

import java.io.Serializable;

public class TopologyAdressVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private EnTopologyLevel level;
    private int id;

    public TopologyAdressVO(EnTopologyLevel level, int id) {
        this.level = level;
        this.id = id;
    }

    public EnTopologyLevel getLevel() {
        return level;
    }

    public int getId() {
        return id;
    }
}
