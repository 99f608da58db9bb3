/*
 * Produces a script that replays postponed actions stored in the destination database's
 * delayed_actions table. getSqlScript queries the rows, optionally limited by the two action-group
 * flags. It wraps each stored statement in a PL/pgSQL DO block that runs the statement and records
 * the outcome back in the same row. The blocks are only concatenated and returned, not executed
 * here. A failed query adds an error to the shared list and returns whatever was built before the
 * failure. apply is unsupported, so the class is used only for its script.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.postgresql.postponed.action;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

import org.apache.ddlutils.DBIElementException;
import org.apache.ddlutils.DeploymentLogger;
import org.apache.ddlutils.alteration.ModelChange;
import org.apache.ddlutils.logging.LogManager;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.util.Constants;
import org.apache.logging.log4j.util.Strings;

import ru.fentetec.platform.dbi.deployment.without.ide.Messages;

public class PostponedActionChange implements ModelChange {

    /**
     * Status codes written to execute_success by the generated blocks.
     */
    private static final int SUCCESS = 1;
    private static final int ERROR = -1;

    protected final DeploymentLogger deploymentLogger = LogManager.getDeploymentLogger(PostponedActionChange.class);

    private boolean createRestrictions;

    private boolean fillSystemColumns;

    private DataSource destDataSource;

    protected List<DBIElementException> errors;

    public PostponedActionChange(boolean createRestrictions, boolean fillSystemColumns,
                                 DataSource destDataSource, List<DBIElementException> errors) {
        this.createRestrictions = createRestrictions;
        this.fillSystemColumns = fillSystemColumns;
        this.destDataSource = destDataSource;
        this.errors = errors;
    }

    public String getSqlScript() {
        deploymentLogger.step(DeploymentLogger.DBIAction.DBI_POSTPONED_ACTIONS_RUN.getAction());
        StringBuilder result = new StringBuilder();
        String sql = getSqlFromDelayedActions();
        try (Connection connection = destDataSource.getConnection();
             PreparedStatement stSqlPostponed = connection.prepareStatement(sql);
             ResultSet rs = stSqlPostponed.executeQuery()
        ){
            // isBeforeFirst returns false for an empty result set, so this branch only logs that
            // there are no postponed actions.
            if (!rs.isBeforeFirst()) {
                deploymentLogger.info(DeploymentLogger.DBIAction.DBI_POSTPONED_ACTIONS_RUN.getAction() +
                        " : "+ Messages.getString("NotExistsPostponedActions"));
            } else {
                while (rs.next()) {
                    // The element name is class_id plus the column qual, or plus index_name when
                    // the qual is null or empty, e.g. "ACC.NAME" or "ACC.IDX_1".
                    String elementName = rs.getString("class_id") + "." +
                            (Strings.isEmpty(rs.getString("class_column_qual")) ? rs.getString("index_name") :
                                    rs.getString("class_column_qual"));
                    result.append(generateExecSqlActionType(rs.getString("sql"), elementName,
                            rs.getString("action_type")));
                }
            }
        } catch (SQLException e) {
            // A query failure stops reading rows, and the blocks appended so far are still
            // returned.
            errors.add(new DBIElementException(e.getMessage(), DeploymentLogger.DBIAction.DBI_POSTPONED_ACTIONS_RUN.getAction()));
        }
        return result.toString();
    }

    private String getSqlFromDelayedActions() {
        String sql = "select sql, class_id, action_type, class_column_qual, index_name from delayed_actions";
        // With neither flag set there is no WHERE clause, so every row is selected, including rows
        // already marked successful.
        if (createRestrictions || fillSystemColumns) {
            sql += " where execute_success <> " + SUCCESS + " and (action_group = ";
            if (createRestrictions) {
                // With both flags this yields "(action_group = 'CREATE_RESTRICTIONS' OR
                // action_group = 'FILL_SYSTEM_COLUMNS')"; with only one flag the group condition
                // is closed here or on the next branch.
                sql += fillSystemColumns ? "'CREATE_RESTRICTIONS' OR action_group = " : "'CREATE_RESTRICTIONS')";
            }
            if (fillSystemColumns) {
                sql += "'FILL_SYSTEM_COLUMNS')";
            }
        }
        // FILL_SYSTEM_COLUMNS actions are ordered first, then rows are ordered by class, by column
        // qual or index name, and by action type.
        sql += " order by case when action_group='FILL_SYSTEM_COLUMNS' then 1 else 2 end, class_id," +
                " case when class_column_qual is not null then class_column_qual else index_name end, action_type";
        return sql;
    }

    private String generateExecSqlActionType(String sqlPostponedRunSql, String elementName, String actionType) {
        deploymentLogger.info("ACTION TYPE: " + actionType + " " + elementName);
        deploymentLogger.debug(sqlPostponedRunSql);
        return getScriptText(sqlPostponedRunSql);
    }

    /**
     * The statement runs first. On success its row is marked with status 1 and empty errors. On
     * any exception the row is marked with status -1 and the error message, then the update is
     * committed before the error is raised again, so the recorded failure stays while the script
     * still fails.
     */
    private static String getScriptText(final String ddl) {
        StringBuilder result = new StringBuilder();
        result.append("DO ");
        result.append("$$DECLARE ");
        result.append("BEGIN ");
        result.append(ddl).append("; ");
        // Doubling single quotes lets the statement text be embedded as a string literal in the
        // status update's WHERE clause.
        final String quotedDDL = ddl.replace("'", "''");
        result.append(getUpdateStatusSql(quotedDDL, SUCCESS, "''"));
        result.append("exception when OTHERS then ");
        result.append(getUpdateStatusSql(quotedDDL, ERROR, "sqlerrm"));
        result.append("commit; ");
        result.append("RAISE EXCEPTION '%', sqlerrm; ");
        result.append("END$$;").append(Constants.LINE_SEPARATOR);
        return result.toString();
    }

    /**
     * Rows are matched by their exact sql text, so every row holding the same statement gets the
     * same status; execute_date records only the date.
     */
    private static String getUpdateStatusSql(final String ddl, final int executeCode, final String errorTexte) {
        return "update delayed_actions set execute_date = current_date, execute_success = " + executeCode +
                " , execute_errors = " + errorTexte + " where sql= '" + ddl + "'; ";
    }

    @Override
    public void apply(Database database, boolean caseSensitive) {
        // Nothing is applied to the in-memory model; getSqlScript is the only supported operation.
        throw new UnsupportedOperationException();
    }
}
