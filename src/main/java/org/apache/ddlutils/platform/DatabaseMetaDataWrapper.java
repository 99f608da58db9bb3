package org.apache.ddlutils.platform;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The JDBC meta data of one connection, restricted to one schema. Result sets it returns are released
 * with JdbcModelReader.closeResultSet, which also closes their statement.
 */
public class DatabaseMetaDataWrapper {
    private final DatabaseMetaData metaData;
    private final String schema;

    public DatabaseMetaDataWrapper(DatabaseMetaData metaData, String schema) {
        this.metaData = metaData;
        this.schema = schema;
    }

    public DatabaseMetaData getMetaData() {
        return metaData;
    }

    public String getSchema() {
        return schema;
    }

    /**
     * Escapes the search-pattern characters of a name for the pattern arguments of DatabaseMetaData.
     */
    public String escape(String name) throws SQLException {
        String escape = metaData.getSearchStringEscape();
        return name.replace(escape, escape + escape).replace("_", escape + "_").replace("%", escape + "%");
    }

    /**
     * Runs a query on the connection of this meta data with the given values as its parameters; a String[]
     * is passed as an SQL array of text. Closing the result set through JdbcModelReader.closeResultSet
     * also closes the statement.
     */
    public ResultSet query(String sql, Object... values) throws SQLException {
        PreparedStatement statement = metaData.getConnection().prepareStatement(sql);

        try {
            for (int i = 0; i < values.length; i++) {
                Object value = values[i] instanceof String[]
                        ? metaData.getConnection().createArrayOf("text", (String[]) values[i]) : values[i];

                statement.setObject(i + 1, value);
            }
            return statement.executeQuery();
        } catch (SQLException e) {
            statement.close();
            throw e;
        }
    }

    /**
     * Reads pg_index.indnullsnotdistinct (PostgreSQL 15 and later) of the index with this name in the schema.
     *
     * @return a result set with the column indnullsnotdistinct, at most one row
     */
    public ResultSet getIndiceNullsNotDistinct(String indexName) throws SQLException {
        return query("SELECT i.indnullsnotdistinct FROM pg_catalog.pg_index i"
                + " JOIN pg_catalog.pg_class c ON c.oid = i.indexrelid"
                + " JOIN pg_catalog.pg_namespace n ON n.oid = c.relnamespace"
                + " WHERE n.nspname = ? AND c.relname = ?", schema, indexName);
    }
}
