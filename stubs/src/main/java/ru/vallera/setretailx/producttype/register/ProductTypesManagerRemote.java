/*
 * Stand-in of the product types module (registry of the product type plugins).
 */
package ru.vallera.setretailx.producttype.register;

import java.util.List;

import javax.ejb.Remote;

import ru.vallera.setretailx.producttype.register.xml.datatypes.XmlProductTypePluginVO;

@Remote
public interface ProductTypesManagerRemote {

    List<XmlProductTypePluginVO> getProductTypesWithProperties();
}
