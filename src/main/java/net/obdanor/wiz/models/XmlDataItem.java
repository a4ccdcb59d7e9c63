/*
 * Holds one ad item parsed by Simple XML, where each value may arrive as a child element or as an
 * attribute of the item tag. Every mapping is optional, so anything absent stays null instead of
 * failing the parse, and plain getters and setters expose each field.
 */
package net.obdanor.wiz.models;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

public class XmlDataItem implements Serializable {

    /**
     * The unique serial version id
     */
    private static final long serialVersionUID = 1L;

    /**
     * These fields take the text of child tags. The portrait_image_url and url names are also
     * mapped as attributes below into separate fields, so one item may fill either or both, and
     * callers must check each pair.
     */
    @Element(name = "ad_category", required = false)
    private String adCategory;
    @Element(name = "portrait_image_url", required = false)
    private String portraitImageUrlElement;
    @Element(name = "url", required = false)
    private String urlElement;

    /**
     * These fields are read from the item tag's own attributes; a missing attribute leaves its
     * field null.
     */
    @Attribute(name = "portrait_image_url", required = false)
    private String portraitImageUrlAttribute;
    @Attribute(name = "headline", required = false)
    private String headline;
    @Attribute(name = "text", required = false)
    private String text;

    @Attribute(name = "image_url", required = false)
    private String imageUrl;

    @Attribute(name = "url", required = false)
    private String urlAttribute;

    public String getAdCategory() {
        return adCategory;
    }

    public void setAdCategory(String adCategory) {
        this.adCategory = adCategory;
    }

    public String getPortraitImageUrlElement() {
        return portraitImageUrlElement;
    }

    public void setPortraitImageUrlElement(String portraitImageUrlElement) {
        this.portraitImageUrlElement = portraitImageUrlElement;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getPortraitImageUrlAttribute() {
        return portraitImageUrlAttribute;
    }

    public void setPortraitImageUrlAttribute(String portraitImageUrlAttribute) {
        this.portraitImageUrlAttribute = portraitImageUrlAttribute;
    }

    public String getHeadline() {
        return headline;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getUrlAttribute() {
        return urlAttribute;
    }

    public void setUrlAttribute(String urlAttribute) {
        this.urlAttribute = urlAttribute;
    }

    public String getUrlElement() {
        return urlElement;
    }

    public void setUrlElement(String urlElement) {
        this.urlElement = urlElement;
    }

    /**
     * Returns the fixed id that Java serialization compares when an instance is read back from a
     * stream.
     */
    public static long getSerialVersionUID() {
        return serialVersionUID;
    }
}
