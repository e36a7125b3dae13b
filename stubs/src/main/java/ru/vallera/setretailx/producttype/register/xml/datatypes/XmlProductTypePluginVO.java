/*
 * Stand-in of the product types module: a product type plugin.
 */
package ru.vallera.setretailx.producttype.register.xml.datatypes;

import java.io.Serializable;

public class XmlProductTypePluginVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    /** Class name of the product at the cash: the product type a position carries. */
    private String className;

    public XmlProductTypePluginVO(String id, String className) {
        this.id = id;
        this.className = className;
    }

    public String getId() {
        return id;
    }

    public String getClassName() {
        return className;
    }
}
