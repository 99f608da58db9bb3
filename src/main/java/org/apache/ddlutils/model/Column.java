package org.apache.ddlutils.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.ddlutils.pck.PckObject;

/**
 * A table column. Besides the SQL definition it carries the class it belongs to, the attribute
 * qualifier it maps and the nested structure types it sits in.
 */
public class Column {
    private String name;
    private int typeCode;
    private String size;
    private int scale;
    private boolean required;
    private String defaultValue;
    private boolean primaryKey;
    private boolean autoIncrement;
    private String autoIncrementSeq;
    private String classId;
    private String columnQual;
    private List<String> typesNestedStructures = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The JDBC type code ({@link java.sql.Types}). */
    public int getTypeCode() {
        return typeCode;
    }

    public void setTypeCode(int typeCode) {
        this.typeCode = typeCode;
    }

    /** The size (length or precision) as text, or null. */
    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    public boolean isAutoIncrement() {
        return autoIncrement;
    }

    public void setAutoIncrement(boolean autoIncrement) {
        this.autoIncrement = autoIncrement;
    }

    /** The sequence that feeds an auto-increment column, or null for the default one. */
    public String getAutoIncrementSeq() {
        return autoIncrementSeq;
    }

    public void setAutoIncrementSeq(String autoIncrementSeq) {
        this.autoIncrementSeq = autoIncrementSeq;
    }

    public String getClassId() {
        return classId;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    /** The qualifier of the attribute this column maps; null for system columns. */
    public String getColumnQual() {
        return columnQual;
    }

    public void setColumnQual(String columnQual) {
        this.columnQual = columnQual;
    }

    /** The struct ids of the nested structures the column sits in, outermost first. */
    public List<String> getTypesNestedStructures() {
        return typesNestedStructures;
    }

    public void setTypesNestedStructures(List<String> typesNestedStructures) {
        this.typesNestedStructures = typesNestedStructures == null ? new ArrayList<>() : typesNestedStructures;
    }

    /** The struct id of the innermost nested structure holding the column, or null for a plain column. */
    public String getComponentStructId() {
        return typesNestedStructures.isEmpty() ? null : typesNestedStructures.get(typesNestedStructures.size() - 1);
    }

    /**
     * Whether the pck asks for this column of a nested structure: the pck names its attribute (or
     * the top attribute of its qualifier path) in its own class, or has a TYPE or ATTR line for one of the structure types it sits in. Found pck
     * elements are marked deployed.
     */
    public boolean needApplyNested(Database currentModel, Map<String, PckObject> infoFromPck) {
        PckObject own = infoFromPck.get(classId);
        if (own != null && columnQual != null && (own.findAttribute(columnQual) || own.findAttribute(columnQual.split("\\.")[0]))) {
            return true;
        }
        return typesNestedStructures.stream()
                .map(infoFromPck::get)
                .anyMatch(pckObject -> pckObject != null && pckObject.hasTypeOrAttrs());
    }
}
