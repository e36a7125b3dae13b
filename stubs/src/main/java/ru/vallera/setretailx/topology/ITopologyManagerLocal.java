/*
 * Stand-in of the topology module (shops of the retail network).
 */
package ru.vallera.setretailx.topology;

import java.util.List;

import javax.ejb.Local;

@Local
public interface ITopologyManagerLocal {

    /** The shops; sid is the caller's session; the four filters (0 = any) are not used here. */
    List<ShopVO> getShops(String sid, long filter1, long filter2, long filter3, long filter4);
}
