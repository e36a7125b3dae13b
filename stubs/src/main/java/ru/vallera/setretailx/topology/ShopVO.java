/*
 * Stand-in of the topology module: a shop.
 */
package ru.vallera.setretailx.topology;

import java.io.Serializable;

public class ShopVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private int number;
    private String name;

    public ShopVO(int number, String name) {
        this.number = number;
        this.name = name;
    }

    public int getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
