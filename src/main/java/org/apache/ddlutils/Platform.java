package org.apache.ddlutils;

import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.ddlutils.alteration.CreateDDLChange;
import org.apache.ddlutils.alteration.ModelChange;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.platform.SqlBuilder;

/**
 * A database platform: reads the live model, compares it with a desired one and turns the changes
 * into SQL.
 */
public interface Platform {

    PlatformInfo getPlatformInfo();

    SqlBuilder getSqlBuilder();

    void setDataSource(DataSource dataSource);

    /** Only changes with these simple class names are returned, unless the list is empty. */
    void setChangesClasses(List<String> changesClasses);

    /** Changes with these simple class names are never returned. */
    void setIgnoredChangesClasses(List<String> ignoredChangesClasses);

    boolean isDelimitedIdentifierModeOn();

    /** The CREATE statements of the temporary tables met while building SQL. */
    List<CreateDDLChange> getCreateDDLChangeChanges();

    /** The live model of the named tables of the schema, read over a connection of the data source. */
    Database readModelFromDatabase(String schema, Set<String> tableNames);

    /** The changes that turn the current model into the desired one, limited by the change class lists. */
    List<ModelChange> getChanges(Database currentModel, Database desiredModel);

    /** The SQL of the changes; each change is applied to the current model as its SQL is built. */
    String getChangesSql(Database currentModel, List<? extends ModelChange> changes);
}
