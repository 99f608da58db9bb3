/*
 * Saves and replays the definitions of views named vw_crit_ or vw_rpt_ in one schema, so they can
 * be dropped and then recreated around other DDL work. prepareDependences must run first: it
 * clears the ddl_scripts folder, reads the views from pg_views, gets create and drop lists in
 * sorted order from ViewOrderCalculator and writes them to two files. deleteDependencies and
 * createDependencies then send each file's text to the database in one call. A missing or empty
 * file means nothing is done. A file the database rejects is logged and thrown as a
 * DbiRuntimeException; other failures are only logged.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.view.targetsql;

import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.apache.ddlutils.DeploymentLogger;
import org.apache.ddlutils.alteration.AddViewDdlChange;
import org.apache.ddlutils.alteration.RemoveViewDdlChange;
import org.apache.ddlutils.alteration.TableChangeImplBase;
import org.apache.ddlutils.logging.LogManager;
import org.postgresql.ds.PGSimpleDataSource;

import ru.fentetec.platform.dbi.deployment.without.ide.DbiRuntimeException;
import ru.fentetec.platform.dbi.deployment.without.ide.Messages;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.ScriptsDeployer;

public class DependencyRecreator {
    private static final String GET_VIEWS =
            "select viewname, definition from pg_catalog.pg_views where (viewname like 'vw_crit_%' or viewname like 'vw_rpt_%') and schemaname like ?";
    private static final String CREATE_VIEW = "create_views_target_sql.sql";
    private static final String DROP_VIEW = "drop_views_target_sql.sql";

    private final DeploymentLogger deploymentLogger = LogManager.getDeploymentLogger(DependencyRecreator.class);
    /**
     * Written into the SET SEARCH_PATH line at the top of every saved file: the current schema of
     * a PGSimpleDataSource, or the schema passed in when the data source gives none.
     */
    private final String currentSchema;
    private final String schema;
    private final DataSource destDataSource;
    private final String mainPath;
    private final String viewPath;

    public DependencyRecreator(DataSource destDataSource, String folderName, String schema) {
        this.destDataSource = destDataSource;
        // For example, folderName "out" gives "out/ddl_scripts/" and then "out/ddl_scripts/views".
        mainPath = folderName + File.separator + "ddl_scripts" + File.separator;
        viewPath = mainPath + "views";
        this.schema = schema;
        if (destDataSource instanceof PGSimpleDataSource
                && ((PGSimpleDataSource) destDataSource).getCurrentSchema() != null) {
            currentSchema = ((PGSimpleDataSource) destDataSource).getCurrentSchema();
        } else {
            currentSchema = schema;
        }
    }

    public void prepareDependences() {
        // Clearing first keeps files from an earlier run from being replayed when this run finds
        // no views.
        ScriptsDeployer.clearDirectory(mainPath);
        prepareViews();
    }

    private void prepareViews() {
        List<TableChangeImplBase> views = getViewsFromDB(destDataSource);

        ViewOrderCalculator calculator = new ViewOrderCalculator(views);
        List<String> createViews = calculator.getSortedAddViewDDL();
        List<String> deleteViews = calculator.getSortedRemoveViewDDL();

        // Directories are created only when there is something to write; saveFile skips empty
        // lists, so it never writes into a folder that was not created.
        if (!createViews.isEmpty() || !deleteViews.isEmpty()) {
            deploymentLogger.info(Messages.getString("InfoSaveToFile") + mainPath);
            ScriptsDeployer.createDirectories(viewPath, mainPath);
        }
        saveFile(viewPath + File.separator + CREATE_VIEW, createViews);
        saveFile(viewPath + File.separator + DROP_VIEW, deleteViews);
    }

    public void deleteDependencies() {
        executeInDB(viewPath + File.separator + DROP_VIEW);
    }

    public void createDependencies() {
        executeInDB(viewPath + File.separator + CREATE_VIEW);
    }

    private List<TableChangeImplBase> getViewsFromDB(DataSource destDataSource) {
        List<TableChangeImplBase> views = new ArrayList<>();
        try (Connection pgConnection = destDataSource.getConnection();
                PreparedStatement st = pgConnection.prepareStatement(GET_VIEWS)) {
            st.setString(1, schema);
            try (ResultSet rs = st.executeQuery()) {

                while (rs.next()) {
                    // Names are upper-cased before they are handed to the DDL change objects.
                    String viewname = rs.getString(1).toUpperCase();
                    String definition = rs.getString(2);
                    views.add(new AddViewDdlChange(viewname, definition));
                    // Each view yields both an add and a remove change; the calculator returns
                    // them as two separately sorted lists.
                    views.add(new RemoveViewDdlChange(null, viewname));
                }
            }
        } catch (SQLException e) {
            // On a query failure the views read so far are returned and the error is only logged,
            // so preparation goes on with a partial or empty list.
            deploymentLogger.error(Messages.getString("ErrorGetView") + e.getLocalizedMessage());
        }
        return views;
    }

    private void saveFile(String fileName, List<String> content) {
        // No file is written for an empty list, so the later execute step finds no file and
        // returns.
        if (content.isEmpty()) {
            deploymentLogger.info(fileName + " is empty.");
            return;
        }

        try (PrintWriter writer = new PrintWriter(fileName, "UTF-8")) {
            // Sets the search path so that unqualified names in the saved definitions resolve
            // against currentSchema.
            writer.println("SET SEARCH_PATH TO " + currentSchema + ";");
            writer.println();

            for (String script : content) {
                writer.println(script);
                // Scripts are written exactly as the calculator produced them, separated by blank
                // lines.
                writer.println();
            }
            deploymentLogger.info(fileName);
        } catch (IOException e) {
            deploymentLogger.error(Messages.getString("ErrorSavingFile") + e.getLocalizedMessage());
        }
    }

    private void executeInDB(String fileName) {
        File f = new File(fileName);
        if (!f.exists()) {
            return;
        }

        String sql = null;
        try {
            // The whole file is read as one string and sent in a single executeUpdate, so every
            // statement in it goes to the server together.
            sql = Files.readString(Paths.get(fileName));
        } catch (IOException e) {
            deploymentLogger.error(Messages.getString("ErrorReadingFile") + e.getLocalizedMessage());
        }

        // A failed read leaves sql null, and the file is then skipped just as an empty one would
        // be.
        if (Strings.isNullOrEmpty(sql)) {
            return;
        }

        try (Connection connection = destDataSource.getConnection(); Statement st = connection.createStatement()) {
            st.executeUpdate(sql);
        } catch (SQLException e) {
            deploymentLogger.error(Messages.getString("ErrorExecutinFile") + e.getLocalizedMessage());
            throw new DbiRuntimeException(e);
        }
    }

}
