/*
 * Writes removal scripts in two passes and then applies them. The first pass writes the removal
 * scripts and the list of skipped objects. The second pass reuses the same DbiRemover, switched to
 * back up only constraint and index creation from its backupChanges, and writes those files as
 * well.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.postgresql;

import java.util.Arrays;

public class ScriptsDeployerForRemove extends ScriptsDeployer {
    ScriptsDeployerForRemove(AbstractBaseDbiDeployer deployer) {
        super(deployer);
    }

    /**
     * Запускаем удаление скриптов
     * Бекап {@link ScriptsDeployer.ScriptsGroups#CREATE_CONSTRAINTS}
     * {@link ScriptsDeployer.ScriptsGroups#CREATE_INDEXES}
     */
    public static void run(AbstractBaseDbiDeployer deployer) {
        ScriptsDeployer instance = new ScriptsDeployerForRemove(deployer);
        deployer.fillChanges();
        instance.generate();
        instance.apply();
    }

    @Override
    protected void generate() {
        clearDirectory(ddlDirectoryName);
        if (backupDirectoryName != null) {
            clearDirectory(backupDdlDirectoryName);
        }
        // The deployer given to run must be a DbiRemover, otherwise this cast throws
        // ClassCastException.
        DbiRemover deployer = (DbiRemover) this.deployer;
        fillContents();
        saveFilesInDir();
        writeSkipedObjects();
        // Clearing the scripts keeps first-pass contents out of the backup files written next.
        scripts.clear();
        deployer.backupGroups = Arrays.asList(ScriptsDeployer.ScriptsGroups.CREATE_CONSTRAINTS, ScriptsDeployer.ScriptsGroups.CREATE_INDEXES);
        deployer.applyGroups = Arrays.asList();
        deployer.changes = deployer.backupChanges;
        fillContents();
        saveFilesInDir();
    }
}
