/*
 * Maps a join element of a class mapping: the joined table's name and schema attributes, its meta
 * elements and a mixed list of key, property, many-to-one and component children, read by field
 * access.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.jaxb;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;

/**
 * Элемент join: таблица класса со своими meta и колонками.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class HibernateJoin {
    @XmlAttribute
    private String table;
    @XmlAttribute
    private String schema;
    @XmlElement(name = "meta")
    private List<MetaElement> meta;
    /**
     * One list keeps all four child kinds in document order; each entry is bound to the class
     * listed for its element name.
     */
    @XmlElements({@XmlElement(name = "key", type = KeyElement.class),
            @XmlElement(name = "property", type = PropertyElement.class),
            @XmlElement(name = "many-to-one", type = ManyToOneElement.class),
            @XmlElement(name = "component", type = ComponentElement.class)})
    private List<ColumnElement> columns;

    public String getTable() {
        return table;
    }

    public String getSchema() {
        return schema;
    }

    public List<MetaElement> getMeta() {
        return meta;
    }

    /**
     * Null, not empty, when the join has no such children, since no default list is set.
     */
    public List<ColumnElement> getColumns() {
        return columns;
    }
}
