/*
 * Root of a mapping file, read by field access; only its class element is kept.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Корень mapping-файла; из него берётся один класс.
 */
@XmlRootElement(name = "hibernate-mapping")
@XmlAccessorType(XmlAccessType.FIELD)
public class HibernateMapping {
    /**
     * A single field, so a mapping holds one class; it is null if the class element is absent.
     */
    @XmlElement(name = "class")
    private HibernateClass hbmClass;

    public HibernateClass getHbmClass() {
        return hbmClass;
    }
}
