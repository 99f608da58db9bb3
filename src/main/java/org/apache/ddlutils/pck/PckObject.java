/*
 * Holds what the pck lines said about one class: four lists of named elements and two flags.
 * ParsePckFile creates one object per upper-cased class id and passes it to the line type's
 * addParams, and PckFilter then queries it. Each find method walks its list and compares names
 * ignoring case. On the first hit it flags that element deployed, so a lookup both answers the
 * question and records the use. The two flags feed hasTypeOrAttrs and isNeedStateId, which decide
 * whether system columns and objects are kept.
 */
package org.apache.ddlutils.pck;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the pck lines for one class id. Duplicate names are stored twice, and lookups mark only
 * the first.
 */
public class PckObject {
    
    private String classId;
    private List <ElementPck> attributes = new ArrayList<>();
    private List <ElementPck> indexes = new ArrayList<>();
    private List <ElementPck> constraints = new ArrayList<>();
    private List <ElementPck> views = new ArrayList<>();
    /**
     * Defaults to false and only setHaveType changes it. hasTypeOrAttrs treats it as enough even
     * when there are no attributes.
     */
    private boolean isHaveType;
    /**
     * This flag alone never makes isNeedStateId true, because a TYPE line or an attribute must
     * also be present.
     */
    private boolean isHaveWorkflowStateTrans;

    public PckObject (String classId) {
        this.classId = classId;
    }
    
    public List<ElementPck> getAttributes() {
        return attributes;
    }

    /**
     * Case-insensitive match that marks the element deployed. A null name never matches.
     */
    public boolean findAttribute(String attrName) {

        for (ElementPck element : attributes) {
            if (element.getElementName().equalsIgnoreCase(attrName)) {
                element.setDeployed();
                return true;
            }
        }
        return false;
    }
    
    public boolean  isVariantColumn(String attrName){
        // For example, "X.0" gives true and "X.10" gives false.
        return attrName.endsWith(".0");
    }

    /**
     * Same matching as findAttribute. A null indexName never matches, because equalsIgnoreCase
     * returns false for null.
     */
    public boolean findIndex(String indexName) {
        for (ElementPck element : indexes) {
            if (element.getElementName().equalsIgnoreCase(indexName)) {
                element.setDeployed();
                return true;
            }
        }
        return false;
    }

    public boolean findConstraint(String constraintName) {
        for (ElementPck element : constraints) {
            if (element.getElementName().equalsIgnoreCase(constraintName)) {
                element.setDeployed();
                return true;
            }
        }
        return false;
    }

    public boolean findView(String viewName) {
        for (ElementPck element : views) {
            if (element.getElementName().equalsIgnoreCase(viewName)) {
                element.setDeployed();
                return true;
            }
        }
        return false;
    }
    
    /**
     * Replaces the list wholesale. The getters return the live lists, not copies.
     */
    public void setAttributes(List<ElementPck> attributes) {
        this.attributes = attributes;
    }
    
    /**
     * The name must not be null, since every find method calls equalsIgnoreCase on each stored
     * name.
     */
    public void addAttribute (String attribut) {        
        ElementPck attrPck = new ElementPck(attribut);
        
        attributes.add(attrPck);
    }

    public String getClassId() {
        return classId;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    /**
     * PckFilter reads an empty list as a class without IDX lines. It then skips an added system
     * index whose column the current table already indexes, and isNeedSystemIndex returns false.
     */
    public List<ElementPck> getIndexes() {
    
        return indexes;
    }

    public void setIndexes(List<ElementPck> indexes) {
    
        this.indexes = indexes;
    }
    
    public void addIndex (String index) {
        ElementPck element = new ElementPck(index);
        
        indexes.add(element);
    }     

    public List<ElementPck> getConstraints() {
        return constraints;
    }

    public void setConstraints(List<ElementPck> constraints) {
        this.constraints = constraints;
    }
    
    public void addConstraint (String constraint) {
        ElementPck element = new ElementPck(constraint);
        
        constraints.add(element);
    }
    
    public List<ElementPck> getView() {
        return views;
    }

    public void setView(List<ElementPck> views) {
        this.views = views;
    }
     
    public void addView(String view){
        ElementPck element = new ElementPck(view);
        
        views.add(element);
    }
    
    public boolean isHaveType() {
        return isHaveType;
    }

    public void setHaveType(boolean isHaveType) {
        this.isHaveType = isHaveType;
    }
    
    // Есть ли тип или атрибут
    public boolean hasTypeOrAttrs() {
        // For example, a class with only an IDX line gives false here, so PckFilter drops its
        // primary key and partition changes.
        return this.isHaveType || !this.attributes.isEmpty();
    }
    
    public void setHaveWorkflowStateTrans(boolean isHaveWorkflowStateTrans) {
        this.isHaveWorkflowStateTrans = isHaveWorkflowStateTrans;
    }

    public boolean isNeedStateId() {
        // Needs a WORKFLOW, STATE or TRANS line as well as TYPE or ATTR.
        return (this.isHaveType || !this.attributes.isEmpty()) && this.isHaveWorkflowStateTrans;
    }

}
