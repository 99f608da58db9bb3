/*
 * Runs SQL scripts packaged in an archive. execute reads the list file META-INF/scripts.lst and
 * takes each listed name in order. It loads that script from a folder named after the lower-cased
 * connection type and runs the whole text as one statement on a fresh connection. The first
 * failure is logged and rethrown, which stops the remaining scripts. A file worker that is not
 * archive-based makes execute do nothing.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.postgresql;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import javax.sql.DataSource;

import org.apache.ddlutils.DeploymentLogger;
import org.apache.ddlutils.logging.LogManager;

import ru.fentetec.platform.dbi.deployment.without.ide.DbiRuntimeException;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.ConnectType;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.file.AbstractArchiveFileWorker;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.file.IFileWorker;

public class ExecuteScriptDeployer {
    private static DeploymentLogger logger = LogManager.getDeploymentLogger(ExecuteScriptDeployer.class);
    private static final String SCRIPTS_FILE_LIST = "META-INF/scripts.lst";
    private final AbstractArchiveFileWorker fileWorker;
    private final DataSource dataSource;
    private final ConnectType connectionType;

    public ExecuteScriptDeployer(IFileWorker fileWorker, DataSource dataSource, ConnectType connectionType) {
        // A non-archive worker is stored as null, which execute treats as nothing to run.
        if (fileWorker instanceof AbstractArchiveFileWorker) {
            this.fileWorker = (AbstractArchiveFileWorker) fileWorker;
        } else {
            this.fileWorker = null;
        }
        this.dataSource = dataSource;
        this.connectionType = connectionType;
    }

    public void execute() throws DbiRuntimeException {
        if (fileWorker == null) {
            return;
        }
        logger.step("EXECUTE SCRIPTS");
        List<String> scriptFiles = fileWorker.getLinesFromFile(SCRIPTS_FILE_LIST, true);
        // An empty list file ends the run with an info message and no error.
        if (scriptFiles.isEmpty()) {
            logger.info(SCRIPTS_FILE_LIST + " is empty.");
            return;
        }
        // Scripts run in the order they appear in the list file.
        for (String scriptFileName : scriptFiles) {
            try {
                logger.info("Execute " + scriptFileName);
                String sql = readScript(scriptFileName);
                executeScript(sql);
            } catch (Exception e) {
                logger.error(e.getMessage());
                throw new DbiRuntimeException(e);
            }
        }
    }

    private String readScript(String scriptFileName) throws DbiRuntimeException {
        // The folder is the enum constant name in lower case. For example, a constant named ABC
        // and the file a.sql give scripts/abc/a.sql.
        String dbFolder = this.connectionType.name().toLowerCase();
        String filePath = String.format("scripts/%s/%s", dbFolder, scriptFileName);
        List<String> scriptLines = fileWorker.getLinesFromFile(filePath, true);
        // The lines are joined with "\n" and passed as one string to a single executeUpdate.
        return String.join("\n", scriptLines);
    }

    private void executeScript(String sql) throws SQLException {
        // Each script opens its own connection and statement, and both are closed afterwards.
        try (Connection connection = dataSource.getConnection();
             Statement st = connection.createStatement()) {
            st.executeUpdate(sql);
        }
    }
}
