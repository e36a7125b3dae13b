/*
 * Stand-in of the topology module: levels of a topology address.
 */
package ru.vallera.setretailx.topology;

public enum EnTopologyLevel {
    CASH
}
