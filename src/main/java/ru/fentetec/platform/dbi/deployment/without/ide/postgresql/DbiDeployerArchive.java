/*
 * Deployer run over an archive file. initFileWorker picks a jar or war file worker from the given
 * path. User group deployment returns no errors. The platform's collected create-DDL changes can
 * be read back as a map from table name to CREATE TABLE text.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.postgresql;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.ddlutils.DBIElementException;
import org.apache.ddlutils.alteration.CreateDDLChange;

import ru.fentetec.platform.dbi.deployment.without.ide.DbiRuntimeException;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.file.IFileWorker;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.file.JarArchiveFileWorker;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.file.WarArchiveFileWorker;

/**
 * Класс для запуска деплоя архивов
 */
public class DbiDeployerArchive extends AbstractDbiDeployer {
    @Override
    protected List<DBIElementException> deployUserGroups() throws SQLException {
        // No user groups are deployed, so the inherited afterDeployModel records no failure from
        // this step.
        return Collections.emptyList();
    }

    public Map<String, String> getCreateTempTableDdls() {
        // Keyed by table name. Two DDL changes for the same table make Collectors.toMap throw
        // IllegalStateException.
        return this.destPlatform.getCreateDDLChangeChanges().stream()
                .collect(Collectors.toMap(CreateDDLChange::getTableName, CreateDDLChange::getCreateTableSql));
    }

    public void setOnlyCreateTempTableDDL(boolean onlyCreateTempTableDDL) {
        this.onlyCreateTempTableDDL = onlyCreateTempTableDDL;
    }

    @Override
    public void initFileWorker(String pathJarFile, boolean check) {
        fileWorker = createFileWorker(pathJarFile, check);
    }

    /**
     * The worker for a jar, a war or "x.war::model.jar".
     */
    static IFileWorker createFileWorker(String pathJarFile, boolean check) {
        String values[] = new String[2];
        // With the separator, split gives the war path first and the name of the jar inside it
        // second, as in the example above.
        if (pathJarFile.contains(IFileWorker.JAR_IN_WAR_SEPARATOR)) {
            values = pathJarFile.split(IFileWorker.JAR_IN_WAR_SEPARATOR);
        } else {
            values[0] = pathJarFile;
            // A plain jar or war path has no inner jar name, so the war worker receives null.
            values[1] = null;
        }
        // The worker is chosen by the suffix of the first part only; a path ending in neither .jar
        // nor .war fails with DbiRuntimeException.
        if (values[0].endsWith(".jar")) {
            return new JarArchiveFileWorker(values[0], check);
        } else if (values[0].endsWith(".war")) {
            return new WarArchiveFileWorker(values[0], check, values[1]);
        } else {
            throw new DbiRuntimeException("Неизвестный тип архива." + values[0]);
        }
    }
}
