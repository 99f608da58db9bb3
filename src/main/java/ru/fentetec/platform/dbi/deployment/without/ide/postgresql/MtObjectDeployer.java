/*
 * Builds the list of MT script groups to apply, for installing or for removing, and hands it to
 * the inherited deployment flow through getGeneratedScriptsGroups. startRun opens the connection
 * and starts from an empty current model. For install it also initialises the file worker, loads
 * mappings and objects and builds the desired model from the project. alterModel then chooses the
 * groups before calling the base class. The list alterModel fills is the one
 * getGeneratedScriptsGroups returns, so the groups must be chosen before that list is read.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.postgresql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.ddlutils.DBIElementException;
import org.apache.ddlutils.model.Database;

import ru.fentetec.platform.dbi.deployment.without.ide.DbiRuntimeException;

/**
 * Класс для формирования скриптов MT (установка/удаление)
 */
public class MtObjectDeployer extends DbiDeployerArchive {

    /**
     * Режим работы
     */
    public enum Action {
        INSTALL, UNINSTALL
    }

    /**
     * Never cleared, so each further alterModel call appends the same groups again.
     */
    private final List<ScriptsDeployer.ScriptsGroups> applyGroups = new ArrayList<>();
    private final Action action;

    public MtObjectDeployer(Action action) {
        this.action = action;
    }

    @Override
    protected List<ScriptsDeployer.ScriptsGroups> getGeneratedScriptsGroups() {
        return applyGroups;
    }


    @Override
    protected void alterModel() {
        switch (action) {
            case INSTALL:
                // The replication table group is added only when pg_tables has no such table, so
                // repeating an install skips the table creation but still re-adds the function and
                // trigger groups.
                if (!isExistsTableReplication()) {
                    applyGroups.add(ScriptsDeployer.ScriptsGroups.MT_CREATE_TABLE_REPLICATION);
                }
                applyGroups.add(ScriptsDeployer.ScriptsGroups.MT_CREATE_FUNCTION_LOG);
                applyGroups.add(ScriptsDeployer.ScriptsGroups.MT_CREATE_TRIGGER);
                break;
            case UNINSTALL:
                applyGroups.add(ScriptsDeployer.ScriptsGroups.MT_UNINSTALL);
                break;
            default:
                throw new DbiRuntimeException("Некорректный режим");
        }
        super.alterModel();
    }

    @Override
    protected void startRun() {
        prepareConnection();
        currentModel = new Database();
        // Uninstall reads no project files and leaves desiredModel untouched; only the empty
        // current model is set.
        if (action == Action.INSTALL) {
            this.fileWorker.init();
            prepareMappings();
            fillObjects();
            desiredModel = prepareModelFromProject(currentModel);
        }
        alterModel();
    }

    /**
     * Проверяет существует ли таблица replication
     */
    private boolean isExistsTableReplication() {
        String sql = "select tablename from pg_tables where tablename='replication'";
        try (Connection c = destDataSource.getConnection(); Statement st = c.createStatement(); ResultSet res = st.executeQuery(sql)) {
            // True as soon as one row comes back; pg_tables spans all schemas, so a replication
            // table in any schema counts.
            return res.next();
        } catch (SQLException e) {
            throw new DbiRuntimeException(e);
        }
    }

    @Override
    protected List<String> getChangesClasses() {
        // MT deployment tracks no change classes and ignores none, so both lists are empty.
        return new ArrayList<>();
    }

    @Override
    protected List<String> getIgnoredChangesClasses() {
        return new ArrayList<>();
    }

    @Override
    public void fillChanges() {
    }

    @Override
    protected void afterDeployModel(Database currentModel, Database desiredModel, List<DBIElementException> errors) {
    }

}
