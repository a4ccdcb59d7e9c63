package net.obdanor.wiz.models;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Root of the splash_ads.php feed; its data element holds the ad item. Unknown elements are
 * skipped.
 */
@Root(strict = false)
public class AdImage implements Serializable {
    /**
     * The unique serial version id
     */
    private static final long serialVersionUID = 1L;
    /**
     * Optional, so a feed without data still parses and getData() returns null.
     */
    @Element(name = "data", required = false)
    private AppBakerXmlData data;

    /**
     * Null when the feed has no data element, so callers must check the result before reading the
     * item.
     */
    public AppBakerXmlData getData() {
        return data;
    }
}
