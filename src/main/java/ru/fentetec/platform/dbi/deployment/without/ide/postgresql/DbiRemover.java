/*
 * Removes the indexes and check constraints named in a pck, along with system indexes and foreign
 * keys, on the tables the pck selects. startRun builds a set of "Z#"-prefixed table names. Without
 * a jar it reads those tables from the database and hands over straight to
 * ScriptsDeployerForRemove. With a jar it runs the base deployment in external-model mode.
 * fillChanges creates one removal per pck-named index or constraint and stores the matching add
 * change in backupChanges. In the jar case it also keeps the filtered comparator changes for
 * system indexes and foreign keys. prepareMappings widens the table set to classes whose
 * components reach pck classes.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.postgresql;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.ddlutils.DBIElementException;
import org.apache.ddlutils.Messages;
import org.apache.ddlutils.PlatformUtils;
import org.apache.ddlutils.alteration.AddCheckConstraintChange;
import org.apache.ddlutils.alteration.AddIndexChange;
import org.apache.ddlutils.alteration.AddSysIndexChange;
import org.apache.ddlutils.alteration.ModelChange;
import org.apache.ddlutils.alteration.RemoveCheckConstraintChange;
import org.apache.ddlutils.alteration.RemoveForeignKeyChange;
import org.apache.ddlutils.alteration.RemoveIndexChange;
import org.apache.ddlutils.alteration.RemoveSysIndexChange;
import org.apache.ddlutils.alteration.TableChangeImplBase;
import org.apache.ddlutils.model.CheckConstraint;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Index;
import org.apache.ddlutils.model.Table;
import org.apache.ddlutils.pck.ElementPck;
import org.apache.ddlutils.pck.ParsePckFile;
import org.apache.ddlutils.pck.PckFilter;
import org.apache.ddlutils.pck.PckObject;
import org.apache.ddlutils.util.ActionMode;

import ru.fentetec.platform.dbi.deployment.without.ide.DbiRuntimeException;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.ColumnElement;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.ComponentElement;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.HibernateClass;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.utils.DeployerUtils;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.file.RemoverFileWorker;

/**
 * Класс для запуска процесса удаления индексов и ограничений для выбранных таблиц
 */
public class DbiRemover extends AbstractBaseDbiDeployer {

    /**
     * Pck file path. startRun reads it only when no string pck was given.
     */
    private String pckPath;
    /**
     * When true, pckPath is ignored.
     */
    private boolean pckFromString;

    /**
     * Table names with the "Z#" prefix. startRun and addDependentTables fill it, loadModelTables
     * returns it as the tables to load, and checkRemoveObject filters changes by it.
     */
    private Set<String> tablesForIndexOrConstraintRemove = new HashSet<>();

    /**
     * Empty by default and returned as is by getBackupScriptsGroups. The field is public, so
     * callers can replace it.
     */
    public List<ScriptsDeployer.ScriptsGroups> backupGroups = Arrays.asList();
    /**
     * Returned as is by getGeneratedScriptsGroups. It is public and can be reassigned.
     */
    public List<ScriptsDeployer.ScriptsGroups> applyGroups = Arrays.asList(
            ScriptsDeployer.ScriptsGroups.DROP_INDEXES,
            ScriptsDeployer.ScriptsGroups.DROP_CONSTRAINTS,
            ScriptsDeployer.ScriptsGroups.DROP_TRIGGERS_LOG,
            ScriptsDeployer.ScriptsGroups.CREATE_TRIGGERS_LOG,
            ScriptsDeployer.ScriptsGroups.TRIGGERS_DEL,
            ScriptsDeployer.ScriptsGroups.CREATE_INDEXES,
            ScriptsDeployer.ScriptsGroups.DROP_CONSTRAINTS_FK);

    /**
     * For each index or check-constraint removal created in fillChanges, holds the add change for
     * the same table and element.
     */
    public List<ModelChange> backupChanges = new ArrayList<>();

    @Override
    protected void alterModel() {
        // No model alteration happens here. The whole removal is delegated to
        // ScriptsDeployerForRemove with this instance.
        ScriptsDeployerForRemove.run(this);
    }

    @Override
    protected List<String> getChangesClasses() {
        return Arrays.asList(AddSysIndexChange.class.getSimpleName(),
                RemoveSysIndexChange.class.getSimpleName(),
                RemoveForeignKeyChange.class.getSimpleName());
    }

    @Override
    protected List<String> getIgnoredChangesClasses() {
        return new ArrayList<>();
    }

    @Override
    protected void afterDeployModel(Database currentModel, Database desiredModel, List<DBIElementException> errors) {}

    public void setInfoFromPckFromListString(List<String> infoFromPck) {
        this.pckFromString = true;
        this.infoFromPck.putAll(ParsePckFile.parsePck(infoFromPck));
    }

    @Override
    public void setPckFilePath(String pckPath) {
        this.pckPath = pckPath;
    }

    @Override
    protected void startRun() {
        // Same pck loading as deploy mode, with its own empty-pck message.
        if (!pckFromString && !Strings.isNullOrEmpty(pckPath)) {
            readPckFileBase(pckPath);
            if (infoFromPck.isEmpty()) {
                deploymentLogger.info(Messages.getString("EmptyPckFileDelete"));
                return;
            }
        }
        if (pckFromString && infoFromPck.isEmpty()) {
            deploymentLogger.info(Messages.getString("EmptyPckFileDelete"));
            return;
        }
        // An entry selects its table when it has a type or any attributes, indexes or constraints.
        // For example, key "X" with one listed index adds "Z#X".
        infoFromPck.forEach((k, v) -> {
            if (v.isHaveType() || !v.getAttributes().isEmpty() || !v.getIndexes().isEmpty() || !v.getConstraints().isEmpty()) {
                this.tablesForIndexOrConstraintRemove.add("Z#" + k);
            }
        });
        // A pck with entries that list nothing to remove also stops the run here.
        if (this.tablesForIndexOrConstraintRemove.isEmpty()) {
            deploymentLogger.info(Messages.getString("EmptyPckFileDelete"));
            return;
        }
        // initFileWorker must have run before this, because the cast needs a RemoverFileWorker. A
        // null jar path means the model comes straight from the database.
        if (((RemoverFileWorker) this.fileWorker).getPathJarFile() == null) {
            prepareConnection();
            // currentModel holds only the selected tables, read through the owner schema, and the
            // base startRun is not called on this path.
            this.currentModel = DeployerUtils.prepareDBIModel(this.destPlatform, this.owner, this.tablesForIndexOrConstraintRemove);
            alterModel();
        } else {
            // With a jar, the base run loads its model tables from loadModelTables instead.
            setExternalModelMode(true);
            super.startRun();
        }
    }

    @Override
    protected Set<String> loadModelTables() {
        return this.tablesForIndexOrConstraintRemove;
    }

    @Override
    protected void fillObjects() {}

    @Override
    public void fillChanges() {
        for (Map.Entry<String, PckObject> entry : this.infoFromPck.entrySet()) {
            // Pck keys carry no prefix, so "Z#" is added before the lookup. Entries whose table is
            // not in currentModel are skipped.
            Table findTable = this.currentModel.findTable("Z#" + entry.getKey());
            if (findTable != null) {
                createChangeIndex(entry, findTable);
                createChangeConstraint(entry, findTable);
            }
        }
        if (((RemoverFileWorker)this.fileWorker).getPathJarFile() != null) {
            // Pck mode is turned off before the full comparison and stays off afterwards. Each
            // change is cast to TableChangeImplBase, so any other change type throws
            // ClassCastException.
            this.applyMode.setPckMode(false);
            this.changes
                    .addAll(PlatformUtils.getChangesForGenerateDdl(destPlatform, currentModel, desiredModel).stream()
                    .map(TableChangeImplBase.class::cast)
                    .filter(this::checkRemoveObject).collect(Collectors.toList()));
        }
    }

    /**
     * Keeps system-index and foreign-key removals only on tables in the selected set, and
     * system-index additions only when PckFilter matches the class against the pck. Every other
     * comparator change, for example a plain RemoveIndexChange, is dropped because fillChanges
     * already built those from the pck.
     */
    private boolean checkRemoveObject(TableChangeImplBase change) {
        if (change instanceof RemoveSysIndexChange || change instanceof RemoveForeignKeyChange) {
            return PckFilter.isNeedSystemObject(this.tablesForIndexOrConstraintRemove, change.getTable().getName());
        } else if (change instanceof AddSysIndexChange) {
            return PckFilter.isNeedSystemIndex(this.infoFromPck, change.getClassId());
        }
        return false;
    }

    /**
     * Names not found on the table are skipped silently. Each found index adds one removal to
     * changes and one re-add to backupChanges.
     */
    private void createChangeIndex(Map.Entry<String, PckObject> entry, Table table) {
        for (ElementPck elementPck : entry.getValue().getIndexes()) {
            Index index = table.findIndex(elementPck.getElementName());
            if (index != null) {
                this.changes.add(new RemoveIndexChange(table, index));
                this.backupChanges.add(new AddIndexChange(table, index));
            }
        }
    }

    /**
     * Same pairing as createChangeIndex, for check constraints.
     */
    private void createChangeConstraint(Map.Entry<String, PckObject> entry, Table table) {
        for (ElementPck elementPck : entry.getValue().getConstraints()) {
            CheckConstraint constraint = table.findCheckConstraint(elementPck.getElementName());
            if (constraint != null) {
                this.changes.add(new RemoveCheckConstraintChange(table, constraint));
                this.backupChanges.add(new AddCheckConstraintChange(table, constraint));
            }
        }
    }

    @Override
    public List<ScriptsDeployer.ScriptsGroups> getBackupScriptsGroups() {
        return backupGroups;
    }

    @Override
    public List<ScriptsDeployer.ScriptsGroups> getGeneratedScriptsGroups() {
        return applyGroups;
    }

    @Override
    public void initFileWorker(String pathJarFile, boolean check) {
        // startRun and fillChanges cast fileWorker to this type, so other workers would fail
        // there.
        fileWorker = new RemoverFileWorker(pathJarFile, check);
    }

    @Override
    protected void setCommandMode() {
        this.applyMode.setCommandMode(ActionMode.CommandMode.DELETE);
    }

    @Override
    protected void prepareMappings() throws DbiRuntimeException {
        super.prepareMappings();
        // Each mapped class is checked after the base mappings load, and any new dependent tables
        // go into tablesForIndexOrConstraintRemove.
        for (Map.Entry<String, HibernateClass> entry : this.mappingsOneLevel.entrySet()) {
            HibernateClass hClass = entry.getValue();
            this.addDependentTables(hClass.getColumns(), hClass.getClassId());
        }
    }

    /**
     * Returns true when the class itself, a parent class, or a component struct at any depth is in
     * the pck. The class is added to the set only when a component matched. For example, class A
     * with a component of struct S, where S is a pck key, adds "Z#A" and returns true. Null
     * columns or a null classId return false at once.
     */
    private boolean addDependentTables(List<ColumnElement> currentColumns, String classId) {
        boolean result = false;
        if (currentColumns == null || classId == null) {
            return result;
        }
        for (ColumnElement element : currentColumns) {
            if (element instanceof ComponentElement) {
                ComponentElement component = (ComponentElement) element;
                if (addDependentTables(component.getColumns(), component.getStructId())) {
                    this.tablesForIndexOrConstraintRemove.add("Z#" + classId);
                    result = true;
                }
            }
        }
        // The class's own pck membership is checked only when no component matched. The result is
        // returned, but the class is not added here.
        if (!result && checkCurrentOrParentClassInPCK(classId)) {
            result = true;
        }
        return result;
    }

    private boolean checkCurrentOrParentClassInPCK(String classId) {
        if (classId != null && this.infoFromPck.containsKey(classId)) {
            return true;
        }
        // infoFromPck is keyed without the prefix and mappingsOneLevel with it. For example, C is
        // not in the pck, "Z#C" maps to a class whose parent P is, so the result is true.
        HibernateClass hClass = this.mappingsOneLevel.get("Z#" + classId);
        if (hClass != null && hClass.getParentClass() != null) {
            return checkCurrentOrParentClassInPCK(hClass.getParentClass().getClassId());
        }
        return false;
    }
}
