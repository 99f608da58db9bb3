/*
 * Maps one condition element of a partitioning profile, keeping its value attribute exactly as
 * written.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * Граница секции: {@code <condition value="'2025-01-01'"/>}, an SQL literal.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PartProfileCondition {
    @XmlAttribute
    private String value;

    public String getValue() {
        return value;
    }
}
