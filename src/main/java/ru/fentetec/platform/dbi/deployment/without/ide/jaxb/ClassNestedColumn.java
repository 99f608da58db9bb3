/*
 * JAXB fills this class from a column element of a nested type: the name, the PL/Plus type name,
 * the size, scale and precision texts, and a has-time flag. Setters let the size and has-time
 * values be replaced after reading.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * Колонка вложенного типа: {@code <column name="C_SUM" type="NUMBER" scale="17" precision="2"/>};
 * type is a PL/Plus type name, has-time marks dates with time.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ClassNestedColumn {
    @XmlAttribute(name = "name")
    private String columnName;
    @XmlAttribute(name = "type")
    private String columnType;
    /**
     * size, scale and precision are kept as raw attribute strings, and each is null when absent.
     */
    @XmlAttribute
    private String size;
    @XmlAttribute
    private String scale;
    @XmlAttribute
    private String precision;
    /**
     * has-time is kept as a string, not a boolean, so it needs converting before any boolean use,
     * such as getPlPlusToSqlTypes.
     */
    @XmlAttribute(name = "has-time")
    private String hasTime;

    public String getColumnName() {
        return columnName;
    }

    public String getColumnType() {
        return columnType;
    }

    public String getSize() {
        return size;
    }

    /**
     * Lets the size be replaced after unmarshalling, for example when it is derived from another
     * source.
     */
    public void setSize(String size) {
        this.size = size;
    }

    public String getScale() {
        return scale;
    }

    public String getPrecision() {
        return precision;
    }

    public String getHasTime() {
        return hasTime;
    }

    /**
     * Lets the has-time value be replaced after unmarshalling.
     */
    public void setHasTime(String hasTime) {
        this.hasTime = hasTime;
    }
}
