/*
 * JAXB fills this class through its fields from an index element. It reads the class-id, name and
 * uniqueness attributes, a list of column elements and a list of property elements. Sorting orders
 * indexes by name, ignoring case, with a null name first.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.jaxb;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Индекс класса: {@code <index class-id="ACCOUNT" name="IX_ACCOUNT_NUM" uniqueness="UNIQUE">} with
 * property and column elements. Indexes of a class are ordered by name.
 */
@XmlRootElement(name = "index")
@XmlAccessorType(XmlAccessType.FIELD)
public class ClassIndex implements Comparable<ClassIndex> {
    @XmlAttribute(name = "class-id")
    private String classId;
    @XmlAttribute
    private String name;
    /**
     * UNIQUE or NONUNIQUE.
     */
    @XmlAttribute
    private String uniqueness = "NONUNIQUE";
    @XmlElement(name = "column")
    private List<ClassIndexColumn> columns = new ArrayList<>();
    @XmlElement(name = "property")
    private List<IndexProperty> properties;

    public String getClassId() {
        return classId;
    }

    public String getName() {
        return name;
    }

    public String getUniqueness() {
        return uniqueness;
    }

    public List<ClassIndexColumn> getColumns() {
        return columns;
    }

    public List<IndexProperty> getProperties() {
        return properties;
    }

    @Override
    public int compareTo(ClassIndex other) {
        return Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER).compare(name, other.name);
    }
}
