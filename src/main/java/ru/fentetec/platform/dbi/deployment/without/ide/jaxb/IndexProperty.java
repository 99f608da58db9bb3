package ru.fentetec.platform.dbi.deployment.without.ide.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * Настройка индекса или его колонки для одной СУБД:
 * {@code <property db="POSTGRESQL" setting="fillfactor" value="90"/>}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class IndexProperty {
    @XmlAttribute
    private String db;
    @XmlAttribute
    private String setting;
    @XmlAttribute
    private String value;

    public String getDb() {
        return db;
    }

    public String getSetting() {
        return setting;
    }

    public String getValue() {
        return value;
    }
}
