package org.apache.ddlutils.util;

/**
 * DTO for mode operation repair db
 *
 */
public class ActionMode {
    private boolean isPckMode;

    private boolean isPostponedMode;

    private boolean isApply;

    private boolean isOldMode;

    /**
     * Only the apply flag is set here; the package, postponed and old modes start as false until
     * their setters are called.
     */
    public ActionMode(boolean isApply){
        this.isApply = isApply;
    }

    public boolean isApply() {
        return isApply;
    }

    public void setApply(boolean apply) {
        isApply = apply;
    }

    public boolean isPckMode() {
        return isPckMode;
    }

    public void setPckMode(boolean pckMode) {
        isPckMode = pckMode;
    }

    public boolean isPostponedMode() {
        return isPostponedMode;
    }

    /**
     * This setter controls the flag read by isPostponedMode().
     */
    public void setPostonedNode(boolean postonedNode) {
        isPostponedMode = postonedNode;
    }

    public boolean isOldMode() {
        return isOldMode;
    }

    public void setOldMode(boolean isNotDDLMode) {
        this.isOldMode = isNotDDLMode;
    }
}
