/*
 * Maps a meta element: the attribute name, plus the element's text content as its value, read by
 * field access.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

/**
 * Элемент meta: {@code <meta attribute="class-id">ACCOUNT</meta>}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class MetaElement {
    @XmlAttribute
    private String attribute;
    /**
     * Bound to the element's text content, not to an attribute.
     */
    @XmlValue
    private String value;

    public String getAttribute() {
        return attribute;
    }

    public String getValue() {
        return value;
    }
}
