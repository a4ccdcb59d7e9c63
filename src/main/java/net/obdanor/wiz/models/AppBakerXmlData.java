/*
 * Simple XML model whose one optional item child maps to XmlDataItem; if the tag is absent, the
 * parse succeeds with item null.
 */
package net.obdanor.wiz.models;

import java.io.Serializable;

import org.simpleframework.xml.Element;

public class AppBakerXmlData implements Serializable {
    /**
     * The unique serial version id
     */
    private static final long serialVersionUID = 1L;
    @Element(name = "item", required = false)
    private XmlDataItem item;

    public XmlDataItem getItem() {
        return item;
    }

    public void setItem(XmlDataItem item) {
        this.item = item;
    }
}
