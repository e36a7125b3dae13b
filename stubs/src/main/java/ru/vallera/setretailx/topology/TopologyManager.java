/*
 * Stand-in of the topology module (bean SET/TopologyManager of module SET-Topology): answers from
 * <config dir>/modules/stubs/topology.properties, read on every call. Its callers look it up at
 * the name it has in the real module's application, which the class-level @EJB binds.
 */
package ru.vallera.setretailx.topology;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.EJB;
import javax.ejb.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.setretailx.register.StubData;

@Singleton(name = "SET/TopologyManager")
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
@EJB(name = "java:app/SET-Topology/SET/TopologyManager!ru.vallera.setretailx.topology.ITopologyManagerLocal",
        beanName = "SET/TopologyManager", beanInterface = ITopologyManagerLocal.class)
public class TopologyManager implements ITopologyManagerLocal {

    private static final Logger log = LoggerFactory.getLogger(TopologyManager.class);

    private static final String DATA_FILE = "topology.properties";

    @Override
    public List<ShopVO> getShops(String sid, long filter1, long filter2, long filter3, long filter4) {
        List<ShopVO> result = new ArrayList<>();
        try {
            Properties data = StubData.load(DATA_FILE);
            for (String number : StubData.list(data, "shops")) {
                result.add(new ShopVO(Integer.parseInt(number), StubData.get(data, "shop." + number + ".name")));
            }
        } catch (IOException | RuntimeException e) {
            log.error("Can't read the shop list " + DATA_FILE, e);
        }
        return result;
    }
}
