/*
 * JAXB binding of a nested-table element, read by field access: the target-class-id attribute and
 * the column child elements in document order.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Вложенный тип класса: {@code <nested-table target-class-id="ACC_LIST">} with column elements.
 */
@XmlRootElement(name = "nested-table")
@XmlAccessorType(XmlAccessType.FIELD)
public class ClassNestedTable {
    @XmlAttribute(name = "target-class-id")
    private String targetClassId;
    /**
     * Starts as an empty list, so a nested table without column elements returns a list rather
     * than null.
     */
    @XmlElement(name = "column")
    private List<ClassNestedColumn> columns = new ArrayList<>();

    public String getTargetClassId() {
        return targetClassId;
    }

    public List<ClassNestedColumn> getColumns() {
        return columns;
    }
}
