package ru.fentetec.platform.dbi.deployment.without.ide.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Профиль секционирования, на который ссылается meta profile-id класса:
 * {@code <partitioning-profile id="P1" column="DATE" type="RANGE" has-default-part="true">} with
 * condition elements. column is the qual of a composite-id column.
 */
@XmlRootElement(name = "partitioning-profile")
@XmlAccessorType(XmlAccessType.FIELD)
public class PartitioningProfile {
    @XmlAttribute
    private String id;
    @XmlAttribute
    private String column;
    @XmlAttribute
    private String type;
    @XmlAttribute(name = "has-default-part")
    private boolean hasDefaultPart;
    @XmlElement(name = "condition")
    private List<PartProfileCondition> conditions = new ArrayList<>();

    public String getId() {
        return id;
    }

    public String getColumn() {
        return column;
    }

    public String getType() {
        return type;
    }

    public boolean hasDefaultPart() {
        return hasDefaultPart;
    }

    public List<PartProfileCondition> getConditions() {
        return conditions;
    }
}
