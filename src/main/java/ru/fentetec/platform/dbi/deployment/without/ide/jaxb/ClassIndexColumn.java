/*
 * JAXB fills this class from one column element of an index: the sql-qual text, its position, its
 * sort direction, and any nested property elements.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.jaxb;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * Колонка индекса: {@code <column sql-qual="C_NUM" position="1" descending="false"/>}; sql-qual is
 * a column name or an expression.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ClassIndexColumn {
    @XmlAttribute(name = "sql-qual")
    private String sqlQual;
    /**
     * position and descending are primitives, so a missing attribute yields 0 and false.
     */
    @XmlAttribute
    private int position;
    @XmlAttribute
    private boolean descending;
    /**
     * Stays null when the column element has no property children.
     */
    @XmlElement(name = "property")
    private List<IndexProperty> properties;

    public String getSqlQual() {
        return sqlQual;
    }

    /**
     * sqlQual is the only field with a setter, so it can be rewritten after unmarshalling.
     */
    public void setSqlQual(String sqlQual) {
        this.sqlQual = sqlQual;
    }

    public int getPosition() {
        return position;
    }

    public boolean getDescending() {
        return descending;
    }

    public List<IndexProperty> getProperties() {
        return properties;
    }
}
