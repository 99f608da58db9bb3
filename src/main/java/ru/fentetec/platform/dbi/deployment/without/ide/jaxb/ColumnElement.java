/*
 * Abstract base for the column-like entries of a mapping class, which JAXB fills through the
 * annotated setters. It holds the type, name and column attributes plus a list of meta name-value
 * pairs, and most getters answer by looking up a meta entry by name. Subclasses supply the model
 * column type and how they add themselves to a table, building on createDBColumn, which fills a
 * DDL Column from the element and the table.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.jaxb;

import com.google.common.base.Strings;
import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Table;

import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.DefaultColumnInfo;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.StorageDeployInfoForColumn;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.utils.DeployerUtils;

@XmlAccessorType(XmlAccessType.PROPERTY)
public abstract class ColumnElement {
    private String type;
    private String name;
    private String column;
    private DefaultColumnInfo defaultRefColumn;
    private List<MetaElement> meta;
    /**
     * Nested structure name.
     */
    private String columnStructName;
    /**
     * Types of nested structures mapped on this column.
     */
    private List<String> typesNestedStructures = new LinkedList<>();
    private StorageDeployInfoForColumn infoForDeploy;


    public String getType() {
        return type;
    }

    @XmlAttribute
    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    @XmlAttribute
    public void setName(String name) {
        this.name = name;
    }

    public String getColumn() {
        return column;
    }

    @XmlAttribute
    public void setColumn(String column) {
        this.column = column;
    }

    /**
     * Creates and stores an empty list when none was parsed, so callers can add to the returned
     * list; getElementValue reads the field directly and does not create it.
     */
    public List<MetaElement> getMeta() {
        if (meta == null) {
            setMeta(new ArrayList<>());
        }
        return meta;
    }

    public void setMeta(List<MetaElement> meta) {
        this.meta = meta;
    }

    @XmlTransient
    public DefaultColumnInfo getDefaultRefColumn() {
        return defaultRefColumn;
    }

    public void setDefaultRefColumn(DefaultColumnInfo defaultColumn) {
        this.defaultRefColumn = defaultColumn;
    }

    public String getLogging() {
        return getElementValue("logging");
    }

    /**
     * Ссылание класс
     */
    public String getBaseClassId() {
        return getElementValue("base-class-id");
    }

    /**
     * Ссылающий класс
     */
    public String getSelfClassId() {
        return getElementValue("self-class-id");
    }

    public String getStructId() {
        return getElementValue("struct-id");
    }

    public String getHasTime() {
        return getElementValue("has-time");
    }

    /**
     * Boolean.parseBoolean gives false for a missing entry and for any value other than true in
     * any letter case.
     */
    public Boolean isStatic() {
        return Boolean.parseBoolean(getElementValue("static"));
    }

    /**
     * True only for a two-character logging value starting with 1 on an element that is not a
     * mapped attribute: 10 and 11 give true, 01 gives false, and 1 or 100 give false because of
     * the length check.
     */
    public boolean isArchive() {
        String loggingValue = this.getLogging();
        return !Strings.isNullOrEmpty(loggingValue)
                && loggingValue.length() == 2
                && loggingValue.substring(0, 1).contains("1") && !this.isMappedAttr();
    }

    public Boolean getNotNull() {
        return Boolean.valueOf(getElementValue("not-null"));
    }

    public Boolean isMappedAttr() {
        return Boolean.valueOf(getElementValue("mapped-attr"));
    }

    public String getMappedClass() {
        return getElementValue("mapped");
    }

    public String getTargetClassId() {
        return getElementValue("target-class-id");
    }

    public String getQual() {
        return getElementValue("qual");
    }

    protected Integer getElementValueInt(String name) {
        String value = getElementValue(name);
        // Null when the entry is missing or empty, and also when Ints.tryParse cannot read it as
        // an int: 12 gives 12, while 12a gives null.
        return Strings.isNullOrEmpty(value) ? null : Ints.tryParse(value);
    }

    /**
     * Returns the value of the first meta entry whose attribute equals the name ignoring case, or
     * null when there is no list, the list is empty or nothing matches.
     */
    protected String getElementValue(String name) {
        if (meta == null || meta.isEmpty())
            return null;
        Optional<MetaElement> element = meta.stream()
                .filter(m -> m.getAttribute().equalsIgnoreCase(name))
                .findFirst();
        return element.isPresent() ? element.get().getValue() : null;
    }

    /**
     * Subclasses start their table column here: the base column carries the nested-structure
     * types, then the column attribute becomes the name, the qual entry the column qual and the
     * table's class id the column's class id.
     */
    protected Column createDBColumn(Table table) {
        Column columnDB = this.createBaseDbColumn();
        columnDB.setName(this.getColumn());
        columnDB.setColumnQual(this.getQual());
        columnDB.setClassId(table.getClassId());
        return columnDB;
    }

    protected Column createBaseDbColumn() {
        Column columnDB = new Column();
        columnDB.setTypesNestedStructures(this.getTypesNestedStructures());
        return columnDB;
    }

    public StorageDeployInfoForColumn getInfoForDeploy() {
        return infoForDeploy;
    }

    public void setInfoForDeploy(StorageDeployInfoForColumn infoForDeploy) {
        this.infoForDeploy = infoForDeploy;
    }

    public abstract DeployerUtils.ModelColumnType getModelColumnType();

    public abstract void addColumn(Table table);

    public String getColumnStructName() {
        return columnStructName;
    }

    public void setColumnStructName(String columnStructName) {
        this.columnStructName = columnStructName;
    }

    /**
     * See {@link #typesNestedStructures}
     */
    public List<String> getTypesNestedStructures() {
        return this.typesNestedStructures;
    }

    /**
     * See {@link #typesNestedStructures}
     */
    public void setTypesNestedStructures(List<String> typesNestedStructures) {
        this.typesNestedStructures = typesNestedStructures;
    }

    /**
     * Requires the base-class-id entry to be OLE in any letter case and the type attribute to be
     * exactly java.lang.Long.
     */
    public boolean isOLEWithLongType() {
        return "OLE".equalsIgnoreCase(this.getBaseClassId()) && "java.lang.Long".equals(this.getType());
    }
}
