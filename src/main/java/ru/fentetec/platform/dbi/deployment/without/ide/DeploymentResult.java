/*
 * Turns a deployer's counters into a multi-line summary and writes it as one info entry to the
 * deployment log. The class has a private constructor and only a static method.
 */
package ru.fentetec.platform.dbi.deployment.without.ide;

import org.apache.ddlutils.DeploymentLogger;
import org.apache.ddlutils.logging.LogManager;

import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.AbstractBaseDbiDeployer;

/**
 * Summary of a finished run, written to the deployment log.
 */
public final class DeploymentResult {

    private DeploymentResult() {
    }

    /**
     * Logs the counts of the deployer's run under the action and archive names.
     */
    public static void resumeAction(AbstractBaseDbiDeployer deployer, String action, String archive) {
        // The header text is looked up by key, filled with the action and archive names, and
        // trimmed before the line separator is appended. A missing key prints as !ResumeAction!.
        StringBuilder result = new StringBuilder(String.format(Messages.getString("ResumeAction"), action, archive).trim());
        result.append(System.lineSeparator());
        // Each line formats a label and a count with the logger's FORMAT_OBJECT pattern. Tables
        // are counted through getCountHbm.
        result.append(String.format(DeploymentLogger.FORMAT_OBJECT, Messages.getString("ResumeTables"), deployer.getCountHbm()));
        result.append(String.format(DeploymentLogger.FORMAT_OBJECT, Messages.getString("ResumeIndexes"), deployer.getCountIndexes()));
        result.append(String.format(DeploymentLogger.FORMAT_OBJECT, Messages.getString("ResumeConstraints"), deployer.getCountConstraints()));
        result.append(String.format(DeploymentLogger.FORMAT_OBJECT, Messages.getString("ResumeViews"), deployer.getCountViewDdl()));
        result.append(String.format(DeploymentLogger.FORMAT_OBJECT, Messages.getString("ResumeNestedTables"), deployer.getCountNestedTables()));
        result.append(String.format(DeploymentLogger.FORMAT_OBJECT, Messages.getString("ResumeErrors"), deployer.getCountError()));
        // The whole summary goes out as a single log entry under this class's logger.
        LogManager.getDeploymentLogger(DeploymentResult.class).info(result);
    }
}
