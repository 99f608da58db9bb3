package org.apache.ddlutils.model;

/**
 * A named CHECK constraint of a table.
 */
public class CheckConstraint {
    private String name;
    private String condition;
    private boolean notValid;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The condition without the CHECK keyword and its outer parentheses, e.g. {@code C_SUM >= 0}. */
    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    /** Created NOT VALID: existing rows are not checked. */
    public boolean isNotValid() {
        return notValid;
    }

    public void setNotValid(boolean notValid) {
        this.notValid = notValid;
    }
}
