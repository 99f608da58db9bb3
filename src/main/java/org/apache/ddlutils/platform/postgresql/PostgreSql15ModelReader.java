package org.apache.ddlutils.platform.postgresql;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.ddlutils.Platform;
import org.apache.ddlutils.model.Index;
import org.apache.ddlutils.platform.DatabaseMetaDataWrapper;

/**
 * Reads a database model from a PostgreSql 15 database.
 *
 */
public class PostgreSql15ModelReader extends PostgreSql12ModelReader {

    /**
     * Creates a new model reader for PostgreSql 15 databases.
     *
     * @param platform The platform
     */
    public PostgreSql15ModelReader(Platform platform) {
        super(platform);
    }

    /**
     * Sets uniqueness of null values for the index.
     *
     * @param index The index
     * @param indexName The index name
     * @param metaData The database meta information
     */
    @Override
    protected void setNullsNotDistinct(Index index, String indexName, DatabaseMetaDataWrapper metaData) {
        ResultSet resultSet = null;

        try {
            resultSet = metaData.getIndiceNullsNotDistinct(indexName);
            // The result of next() is not checked. With no row, getBoolean throws SQLException,
            // and the index keeps its current setting.
            resultSet.next();
            index.setNullsNotDistinc(resultSet.getBoolean("indnullsnotdistinct"));
        } catch (SQLException e) {
            // the index keeps its current setting when the flag cannot be read
        } finally {
            // Runs on both the success path and the failure path, so the result set is released
            // either way.
            closeResultSet(resultSet);
        }
    }
}
