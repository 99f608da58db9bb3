/*
 * Carries the options of one repair run: whether changes are applied, several mode switches and
 * the command being run. Only the apply flag is set at construction; the other flags start false
 * and the command starts null until set.
 */
package org.apache.ddlutils.util;

/**
 * DTO for mode operation repair db
 *
 */
public class ActionMode {
    /**
     * The command a deployer runs.
     */
    public enum CommandMode {
        /**
         * The commands a run can take; getCommandMode() returns null when none has been set.
         */
        DEPLOY, DELETE, CLEAN, AUDIT_PARTITION, POSTONED_RUN
    }

    private boolean isPckMode;

    private boolean isPostponedMode;

    private boolean isApply;

    private boolean isOldMode;

    private boolean isExternalModel;

    private CommandMode commandMode;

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
     * This setter is the one that changes isPostponedMode.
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

    public boolean isExternalModel() {
        return isExternalModel;
    }

    public void setExternalModel(boolean externalModel) {
        isExternalModel = externalModel;
    }

    public CommandMode getCommandMode() {
        return commandMode;
    }

    public void setCommandMode(CommandMode commandMode) {
        this.commandMode = commandMode;
    }
}
