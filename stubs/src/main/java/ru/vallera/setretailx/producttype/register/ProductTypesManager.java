/*
 * Stand-in of the product types module: answers from
 * <config dir>/modules/stubs/producttypes.properties, read on every call.
 */
package ru.vallera.setretailx.producttype.register;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.setretailx.producttype.register.xml.datatypes.XmlProductTypePluginVO;
import ru.vallera.setretailx.register.StubData;

@Stateless(name = "SET/ProductTypesManager")
public class ProductTypesManager implements ProductTypesManagerRemote {

    private static final Logger log = LoggerFactory.getLogger(ProductTypesManager.class);

    private static final String DATA_FILE = "producttypes.properties";

    @Override
    public List<XmlProductTypePluginVO> getProductTypesWithProperties() {
        List<XmlProductTypePluginVO> result = new ArrayList<>();
        try {
            Properties data = StubData.load(DATA_FILE);
            for (String id : StubData.list(data, "products")) {
                result.add(new XmlProductTypePluginVO(id, StubData.get(data, "product." + id + ".class")));
            }
        } catch (IOException e) {
            log.error("Can't read the product types " + DATA_FILE, e);
        }
        return result;
    }
}
