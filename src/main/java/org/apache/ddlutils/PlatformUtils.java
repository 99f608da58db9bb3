package org.apache.ddlutils;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.ddlutils.alteration.ModelChange;
import org.apache.ddlutils.model.CloneHelper;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.pck.PckFilter;
import org.apache.ddlutils.platform.oracle.Oracle10Platform;
import org.apache.ddlutils.platform.postgresql.PostgreSql12Platform;

/**
 * The platform operations the deployers call: creating platforms, comparing models, building and
 * running the SQL of the changes.
 */
public final class PlatformUtils {
    private static final Pattern DOLLAR_TAG = Pattern.compile("\\$([A-Za-z_][A-Za-z0-9_]*)?\\$");

    private PlatformUtils() {
    }

    /** The registered PostgreSQL 12 platform. */
    public static Platform createNewPlatformInstance() {
        return PlatformFactory.createNewPlatformInstance(PostgreSql12Platform.DATABASENAME);
    }

    /** The registered Oracle 10 platform. */
    public static Platform createNewPlatformOracleInstance() {
        return PlatformFactory.createNewPlatformInstance(Oracle10Platform.DATABASENAME);
    }

    public static List<ModelChange> getChangesForGenerateDdl(Platform platform, Database currentModel, Database desiredModel) {
        return platform.getChanges(currentModel, desiredModel);
    }

    /** The changes that the pck given to the platform info names. */
    public static List<ModelChange> getChangesByPckForGenerateDdl(Platform platform, Database currentModel, Database desiredModel) {
        return PckFilter.filterChangesByPck(currentModel, platform.getChanges(currentModel, desiredModel),
                platform.getPlatformInfo().getInfoFromPck());
    }

    public static String getSqlForChanges(Platform platform, Database currentModel, List<? extends ModelChange> changes) {
        return platform.getChangesSql(currentModel, changes);
    }

    /** Builds the SQL of the changes only, which fills the platform's CREATE DDL changes. */
    public static void alterModelNoExecute(Platform platform, Database currentModel, Database desiredModel) {
        platform.getChangesSql(currentModel, platform.getChanges(currentModel, desiredModel));
    }

    /** The SQL that alters the current model into the desired one; the current model itself is left as it is. */
    public static String getAlterModelSql(Platform platform, Database currentModel, Database desiredModel) {
        Database model = new CloneHelper().clone(currentModel);
        return platform.getChangesSql(model, platform.getChanges(model, desiredModel));
    }

    public static List<DBIElementException> alterModel(Connection connection, Platform platform, Database currentModel, Database desiredModel) {
        return evaluateBatch(connection, platform, platform.getChangesSql(currentModel, platform.getChanges(currentModel, desiredModel)));
    }

    public static List<DBIElementException> alterModelPck(Connection connection, Platform platform, Database currentModel, Database desiredModel) {
        return evaluateBatch(connection, platform, platform.getChangesSql(currentModel,
                getChangesByPckForGenerateDdl(platform, currentModel, desiredModel)));
    }

    /**
     * Runs the statements of the script one by one in autocommit. A failing statement gives an error
     * named by its text and the next statement still runs.
     */
    public static List<DBIElementException> evaluateBatch(Connection connection, Platform platform, String sql) {
        List<DBIElementException> errors = new ArrayList<>();
        try (Statement statement = connection.createStatement()) {
            connection.setAutoCommit(true);
            for (String command : splitStatements(sql)) {
                try {
                    statement.execute(command);
                } catch (SQLException e) {
                    errors.add(new DBIElementException(e.getMessage(), command));
                }
            }
        } catch (SQLException e) {
            errors.add(new DBIElementException(e.getMessage(), e));
        }
        return errors;
    }

    /**
     * Splits a script at the semicolons outside quotes, comments and dollar-quoted bodies. Pieces
     * holding only comments and blanks are left out.
     */
    static List<String> splitStatements(String sql) {
        List<String> statements = new ArrayList<>();
        int start = 0;
        boolean hasCode = false;
        int idx = 0;
        while (idx < sql.length()) {
            char ch = sql.charAt(idx);
            int end = idx + 1;
            boolean comment = sql.startsWith("--", idx) || sql.startsWith("/*", idx);
            if (ch == '-' && comment) {
                end = after(sql.indexOf('\n', idx), 0, sql);
            } else if (ch == '/' && comment) {
                end = after(sql.indexOf("*/", idx + 2), 2, sql);
            } else if (ch == '\'' || ch == '"') {
                end = after(sql.indexOf(ch, idx + 1), 1, sql);
            } else if (ch == '$' && (idx == 0 || !isIdentifierPart(sql.charAt(idx - 1)))) {
                Matcher tag = DOLLAR_TAG.matcher(sql).region(idx, sql.length());
                if (tag.lookingAt()) {
                    end = after(sql.indexOf(tag.group(), tag.end()), tag.group().length(), sql);
                }
            } else if (ch == ';') {
                if (hasCode) {
                    statements.add(sql.substring(start, idx).trim());
                }
                start = idx + 1;
                hasCode = false;
                idx = end;
                continue;
            }
            hasCode |= !comment && !Character.isWhitespace(ch);
            idx = end;
        }
        if (hasCode) {
            statements.add(sql.substring(start).trim());
        }
        return statements;
    }

    /** The position after a closing token found at the position, or the end of the script when it is missing. */
    private static int after(int found, int tokenLength, String sql) {
        return found < 0 ? sql.length() : found + tokenLength;
    }

    private static boolean isIdentifierPart(char ch) {
        return Character.isLetterOrDigit(ch) || ch == '_' || ch == '$';
    }
}
