/*
 * JAXB fills this class through its fields from a constraint element: the class-id and name
 * attributes and a condition child element. Sorting orders constraints by name.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.jaxb;

import java.util.Comparator;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Проверочное ограничение класса:
 * {@code <constraint class-id="ACCOUNT" name="CHK_ACCOUNT_SUM"><condition>C_SUM >= 0</condition></constraint>}.
 * Constraints of a class are ordered by name.
 */
@XmlRootElement(name = "constraint")
@XmlAccessorType(XmlAccessType.FIELD)
public class ClassConstraint implements Comparable<ClassConstraint> {
    @XmlAttribute(name = "class-id")
    private String classId;
    @XmlAttribute
    private String name;
    @XmlElement
    private String condition;

    public String getClassId() {
        return classId;
    }

    public String getName() {
        return name;
    }

    public String getCondition() {
        return condition;
    }

    @Override
    public int compareTo(ClassConstraint other) {
        // Names compare ignoring case, so CHK_A and chk_a are equal under compareTo. A null name
        // sorts before any non-null name.
        return Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER).compare(name, other.name);
    }
}
