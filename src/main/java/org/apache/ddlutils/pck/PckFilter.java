package org.apache.ddlutils.pck;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.ddlutils.alteration.AddColumnChange;
import org.apache.ddlutils.alteration.AddIndexChange;
import org.apache.ddlutils.alteration.AddTableChange;
import org.apache.ddlutils.alteration.AddViewDdlChange;
import org.apache.ddlutils.alteration.ColumnDefinitionChange;
import org.apache.ddlutils.alteration.CreateTablePartitionsChange;
import org.apache.ddlutils.alteration.ICheckConstraintChange;
import org.apache.ddlutils.alteration.IColumnChange;
import org.apache.ddlutils.alteration.IForeignKeyChange;
import org.apache.ddlutils.alteration.IIndexChange;
import org.apache.ddlutils.alteration.IPrimaryKeyChange;
import org.apache.ddlutils.alteration.ModelChange;
import org.apache.ddlutils.alteration.PostponedAddIndexChange;
import org.apache.ddlutils.alteration.PostponedColumnChange;
import org.apache.ddlutils.alteration.RemoveIndexChange;
import org.apache.ddlutils.alteration.RemoveViewDdlChange;
import org.apache.ddlutils.model.CheckConstraint;
import org.apache.ddlutils.model.CloneHelper;
import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Index;
import org.apache.ddlutils.model.IndexColumn;
import org.apache.ddlutils.model.Reference;
import org.apache.ddlutils.model.Table;
import org.apache.ddlutils.model.TypeIndex;

/**
 * Reduces a list of model changes to those justified by the parsed pck entries. Lookups mark
 * matching pck elements as deployed as a side effect.
 */
public class PckFilter {
    public static final String STATE_ID = "STATE_ID";

    /**
     * Фильтруем элементы мо
     * @param changes
     * @param infoFromPck
     * @return
     */
    public static List<ModelChange> filterChangesByPck(Database currentModel, List<ModelChange> changes, Map<String, PckObject> infoFromPck) {
        
            // Result keeps input order. Change types not handled below are always dropped.
            List<ModelChange> result = new ArrayList <ModelChange>();
            // будем вносить изменения в этот clone
            Database dbModelWithNewTablesAndColumns = new CloneHelper().clone(currentModel);
            
            // Computed over the whole list before the loop. If any kept column definition change
            // exists, every view add and remove is kept.
            final boolean columnModification = changes.stream().anyMatch(change ->
                (change instanceof ColumnDefinitionChange || change instanceof PostponedColumnChange)
                && checkByPck((IColumnChange)change, changes, infoFromPck, currentModel));
            
            for (ModelChange change : changes) {
                
                if (change instanceof AddTableChange) {
                    AddTableChange tableChange = (AddTableChange)change;

                    // Ищем новые таблицы
                    PckObject pckObject = infoFromPck.get(tableChange.getNewTable().getClassId());
                    // если нет ничего в паке по таблице, то пропускаем изменения
                    if (pckObject != null && (pckObject.hasTypeOrAttrs() && addNewTableFilterPck(tableChange, changes, infoFromPck))) {
                        // The same change object is added after its columns have been removed in
                        // place.
                        result.add(addColumnFilterNewTablePck(tableChange, pckObject, changes, infoFromPck, currentModel));
                        
                        // вносим таблицу в clone
                        change.apply(dbModelWithNewTablesAndColumns, false);
                    }
                } else if (change instanceof IColumnChange) {
                    
                    if (checkByPck((IColumnChange)change, changes, infoFromPck, currentModel)) {
                        // добавляем изменение столбцов в clone
                        if (change instanceof AddColumnChange) {
                            // Only additions go into the clone. Other column changes are just
                            // passed through.
                            change.apply(dbModelWithNewTablesAndColumns, false);
                        }
                        result.add(change);
                    }
                    
                } else if (change instanceof IPrimaryKeyChange) {
                    IPrimaryKeyChange pkChange = (IPrimaryKeyChange) change;
                    Table pkTable = pkChange.getTable();

                    PckObject pckObject = infoFromPck.get(pkTable.getClassId());
                    // Primary key changes are kept for the whole class once it has TYPE or ATTR,
                    // whatever its columns.
                    if (pckObject != null && pckObject.hasTypeOrAttrs()) {        
                        result.add(change);
                    }                
                } else if (change instanceof IIndexChange) {
                    IIndexChange indexChange = (IIndexChange) change;
                    Table table = indexChange.getTable();
                    
                    PckObject pckObject = infoFromPck.get(table.getClassId());
                    Index index = indexChange.getIndex();
                    
                    // Для каких системных индексов нужно добавить/удалить изменение - фильтруется методом checkNeedAddSysIndexChange
                    if (checkNeedAddSysIndexChange(table, index, pckObject, currentModel, indexChange, infoFromPck, currentModel, dbModelWithNewTablesAndColumns)) {
                        result.add(change);
                    // для пользовательских индексов требуется проверка на наличие индекса в pck
                    } else if (TypeIndex.isUserIndex(index) && pckObject != null && pckObject.findIndex(index.getName())) {
                        result.add(change);
                    }                                                       

                } else if (change instanceof ICheckConstraintChange) {
                    ICheckConstraintChange constraintChange = (ICheckConstraintChange) change;
                    CheckConstraint checkConstraint = constraintChange.getConstraint();
                    
                    PckObject pckObject = infoFromPck.get(constraintChange.getTable().getClassId());
                    if (pckObject != null && pckObject.findConstraint(checkConstraint.getName())) {
                        result.add(change);
                    }
                
                } else if (change instanceof IForeignKeyChange) {
                    IForeignKeyChange foreignKeyChange = (IForeignKeyChange) change;
                    Table foreignKeyTable = foreignKeyChange.getTable();

                    PckObject pckObject = infoFromPck.get(foreignKeyTable.getClassId());
                    // Any pck entry for the table keeps the foreign key. Without one, only a
                    // nested struct on the first reference's local column can keep it.
                    if (pckObject != null) {
                        result.add(change);
                    } else {
                        Reference ref = foreignKeyChange.getForeignKey().getReference(0);
                        Column foreignKeyColumn = ref != null ? ref.getLocalColumn() : null;
                        Column columnTable = foreignKeyColumn != null ? foreignKeyTable.findColumn(foreignKeyColumn.getName()) : null;

                        // добавляем изменения только если нужно применить вложенный объект к table
                        if (columnTable != null && addColumnFilterPck(columnTable.getComponentStructId(), foreignKeyColumn.getColumnQual(), pckObject, infoFromPck, columnTable, currentModel)) {
                            result.add(change);
                        }
                    }

                } else if (change instanceof AddViewDdlChange) {
                    

                    // When columns change, all view definitions are kept. Otherwise a view needs a
                    // CRIT line with its name.
                    if (columnModification) {
                        result.add(change);
                    } else {
                        AddViewDdlChange viewChange = (AddViewDdlChange) change;
                        PckObject pckObject = infoFromPck.get(viewChange.getTable().getClassId());

                        if (pckObject != null && pckObject.findView(viewChange.getNewViewDdl().getName())) {
                            result.add(change);
                        }
                    }
                } else if (change instanceof RemoveViewDdlChange) {

                    // View removals are kept only when some column definition change was kept.
                    if (columnModification) {
                        result.add(change);
                    }

                } else if (change instanceof CreateTablePartitionsChange) {
                    CreateTablePartitionsChange createTablePartitionsChange = (CreateTablePartitionsChange) change;
                    PckObject pckObject = infoFromPck.get(createTablePartitionsChange.getTable().getClassId());
                    if (pckObject != null && pckObject.hasTypeOrAttrs()) {
                        result.add(change);
                    }

                }
                
            }
            return result;
    }
    
    /**
     * Проверяет, что у таблицы есть другие индексы, созданные на основе данного индекса 
     * @param indexTable - таблица, в которой проверяем наличие индекса
     * @param sourceSysIndex - индекс
     * @param pckObject - информация из pck по таблице indexTable
     * @param database - модель БД, которая есть сейчас
     * @return
     */
    private static boolean checkExistsIndexedColumInAnotherIndex(Table indexTable, Index sourceSysIndex, PckObject pckObject, Database database) {
        
        // Получаем имена колонок, на основе которых создан индекс, в lower case для дальнейшего сравнения
        
        List<String> sysIndColumnNamesLowCase = Arrays.stream(sourceSysIndex.getColumns()).map(column -> column.getName().toLowerCase()).collect(Collectors.toList());
        
        // This also excludes sourceSysIndex itself, since it is a system index.
        Predicate<Index> isUserIndex = index -> !TypeIndex.isSysIndex(index);
        Predicate<Index> haveSameColumn = index -> 
                index.getColumnCount() > 0 &&
                sysIndColumnNamesLowCase.contains(index.getColumns()[0].getName().toLowerCase());
        // есть ли пользовательский индекс с этим же столбнцом  в pck
        Predicate<Index> isInPCK = index -> pckObject != null && pckObject.findIndex(index.getName());
        // есть ли в тек. модели данных
        Predicate<Index> isInBD = index -> (database.findTable(indexTable.getName()) != null) && database.findTable(indexTable.getName()).findIndex(index.getName()) != null;
        
        return Arrays.stream(indexTable.getIndices()).filter(isUserIndex.and(haveSameColumn).and(isInPCK.or(isInBD))).findAny().isPresent();
        
    }
    
    /**
     * Проверка столбца по pck-файлу
     * @param columnChange
     * @param changes
     * @param infoFromPck
     * @return
     */
    private static boolean checkByPck(IColumnChange columnChange, List<ModelChange> changes, Map<String, PckObject> infoFromPck, Database currentModel) {

        Column column = columnChange.getColumn();

        // Проверяем системные столбцы
        if (isSystemColumn(column)) {
            // A null table means the column belongs to an existing table, so ID, SN, SU,
            // COLLECTION_ID and STATE_ID need pck support.
            return addSystemColumnFilter(column, changes, infoFromPck, null);
        }
        
        PckObject pckObject = infoFromPck.get(column.getClassId());
        return addColumnFilterPck(column.getComponentStructId(), column.getColumnQual(), pckObject, infoFromPck, column, currentModel);
    }
    
    /**
     * Проверка - нужно ли добавлять индекс, относящийся к системным, т. е. не создан напрямую пользователем
     * @param indexTable
     * @param sourceSysIndex
     * @param pckObject
     * @param database
     * @return
     */
    private static boolean checkNeedAddSysIndexChange(Table indexTable, Index sourceSysIndex, PckObject pckObject, Database database,
            IIndexChange indexChange, Map<String, PckObject> infoFromPck, Database currentModel, Database databaseWithNewTablesAndColumns) {
        
        // Returning false here lets the caller try the user-index rule.
        if (!TypeIndex.isSysIndex(sourceSysIndex)) {
            return false;
        }
        
        //  Если уже есть в карте такой системный индекс, то не нужно формировать скрипт на добавление/удаление
        if (checkExitsSystemIndexInDB(indexTable, sourceSysIndex, indexChange, currentModel)) {
            return false;
        }
        
        boolean indexInPCKCheck = false;
        boolean structReqInPCKCheck = false;
        
        boolean existsIndexedColumInAnotherIndex = checkExistsIndexedColumInAnotherIndex(indexTable, sourceSysIndex, pckObject, database);

        // Если в pck нет индексов - проверка на то, что на колонку уже есть индекс
        if (pckObject != null) {
            // With no IDX lines, an added system index is skipped if the current table already has
            // an index on any of its columns.
            if (pckObject.getIndexes().isEmpty() && (indexChange instanceof AddIndexChange || indexChange instanceof PostponedAddIndexChange)) {
                for (IndexColumn column : sourceSysIndex.getColumns()) {
                    if (database.findTable(indexTable.getName()) != null && database.findTable(indexTable.getName()).isExistsIndexWithColumn(column.getName())) {
                        return false;
                    }
                }
            }
            
            // column of index
            Column indexColumn = indexChange.getIndex().getColumnCount() == 0 ? null : indexChange.getIndex().getColumn(0).getColumn();
            
            // A removal is kept when another index covers the column. An addition is kept only
            // when none does and the column exists in the clone with the new tables and columns.
            indexInPCKCheck =  indexChange instanceof RemoveIndexChange ? 
                existsIndexedColumInAnotherIndex : 
                    !existsIndexedColumInAnotherIndex && existsInDb(databaseWithNewTablesAndColumns, indexColumn);            
        } else {
            // Only the first index column is considered. Quotes are stripped before the name
            // lookup.
            IndexColumn indexColumn = indexChange.getIndex().getColumns()[0];
            Column column = indexColumn != null ? indexTable.findColumn(indexColumn.getName().replace("\"", "")) : null;
            // With no pck object, only a nested struct can justify the index.
            structReqInPCKCheck = column != null && !existsIndexedColumInAnotherIndex && indexColumn.getColumn() != null &&
                    addColumnFilterPck(column.getComponentStructId(), indexColumn.getColumn().getColumnQual(), null, infoFromPck, column, currentModel);
        }
      
        return indexInPCKCheck || structReqInPCKCheck;
    }
    
    /**
     * Проверка наличия колонки в модели данных
     * @param model
     * @param column
     * @return
     */
    private static boolean existsInDb (Database model, Column column) {
        // The table is found by class id, not by name.
        if (column == null) {
            return false;
        }
        Table table = model.findTableClassName(column.getClassId());
        return table != null && (table.findColumn(column.getName()) != null);
    }
    
    /**
     * Проверка наличия системного индекса с таким же именем в модели БД, которая есть сейчас в системе,
     * если сисиндекс уже есть в модели, тогда не нужно вносить изменения и проводить процедуру добавление/удаление
     * @param indexTable
     * @param sourceSysIndex
     * @param indexChange
     * @param database
     * @return
     */
    private static boolean checkExitsSystemIndexInDB(Table indexTable, Index sourceSysIndex, IIndexChange indexChange, Database database) {
        if ((indexChange instanceof AddIndexChange) || indexChange instanceof PostponedAddIndexChange) {
            // если в БД есть уже этот системный индекс, то не нужно его добавлять
            return (database.findTable(indexTable.getName()) != null) && (database.findTable(indexTable.getName()).findIndex(sourceSysIndex.getName()) != null);
        }
        
        return false;
    }
    
 // --- Блок методов для проверки столбцов, таблиц по pck ---
    
    /**
     * Проверка на необходимость добавления таблицы по pck
     * @param tableChange
     * @param changes
     * @param infoFromPck
     * @return
     */
    private static boolean addNewTableFilterPck(AddTableChange tableChange, List<ModelChange> changes, Map<String, PckObject> infoFromPck) {
        // Tables without a parent always pass.
        if (tableChange.getNewTable().getParentClassId() != null) {
            String parentClassName = tableChange.getNewTable().getParentClassId();
            
            return findParentClass(parentClassName, changes, infoFromPck);
        }

        return true;
    }
    
    /**   
     * Проверка системного столбца
     * @param column
     * @param changes
     * @param infoFromPck
     * @return
     */
    private static boolean addSystemColumnFilter(Column column, List<ModelChange> changes, Map<String, PckObject> infoFromPck, Table newTable) {
        boolean isNewTable = newTable != null;
        switch (column.getName().toUpperCase()) {
            case "CLASS_ID":
                //Проверка на дочерний класс
                return findChildClass(column.getClassId(), changes, infoFromPck) ||
                        hasNewStateIdColumn(column.getClassId(), changes, infoFromPck, newTable);
                    
            case "ID":
            case "SN":
            case "SU":
            case "COLLECTION_ID":
                // Always kept for new tables. Existing tables need a TYPE line.
                return isNewTable || isTypeInPck(infoFromPck, column.getClassId());
            case STATE_ID:
                // Existing tables need a WORKFLOW, STATE or TRANS line plus TYPE or ATTR.
                return isNewTable || isNeedStateId(infoFromPck, column.getClassId());
            case "C_VALUE":
                // C_VALUE needs a TYPE line even on a new table.
                return isTypeInPck(infoFromPck, column.getClassId());
            default:
        }
        
        // Any other column with a null qualifier is always kept.
        return true;
    }
    
    /**
     * Проверка, является ли колонка системной по нетривиальным признакам
     * @param column
     * @return
     */
    private static boolean isSystemColumn(Column column) {
        // A null column is never system. STATE_ID with a STATE_ID qualifier counts as system
        // despite having a qualifier.
        return column != null && (column.getColumnQual() == null || 
                (STATE_ID.equalsIgnoreCase(column.getName()) && STATE_ID.equalsIgnoreCase(column.getColumnQual())) );
    }
    
    /**
     * Фильтрация по pck-файлу для создаваемых таблиц
     * @param tableChange
     * @param pckObject
     * @param changes
     * @param infoFromPck
     * @return
     */
    private static AddTableChange addColumnFilterNewTablePck(AddTableChange tableChange, PckObject pckObject, List<ModelChange> changes, Map<String, PckObject> infoFromPck, Database currentModel) {
        // колонки создаваемой таблицы
        Column[] columns = tableChange.getNewTable().getColumns();
        
        // Removes rejected columns from the new table in place. Non-system primary key columns are
        // always kept.
        for (Column column : columns) {
            if (isSystemColumn(column) && !addSystemColumnFilter(column, changes, infoFromPck, tableChange.getNewTable())) {
                tableChange.getNewTable().removeColumn(column);
            } else if (!isSystemColumn(column) && !column.isPrimaryKey() && !addColumnFilterPck(column.getComponentStructId(), column.getColumnQual(), pckObject, infoFromPck, column, currentModel)) {
                tableChange.getNewTable().removeColumn(column);
            }
        }

        return tableChange;
    }
    
    /**
     * Фильтрация по pck-файлу для добавляемого столбца - проверка на вложенный объект 
     * @param column
     * @param pckObject
     * @param infoFromPck
     * @return
     */
    private static boolean addColumnFilterPck(String structName, String columnQual, PckObject pckObject, Map<String, PckObject> infoFromPck, Column column, Database currentModel) {
        
        // A plain column needs an ATTR line matching its qualifier. A struct column is decided by
        // needApplyNested, and pckObject may be null there.
        return (pckObject != null && structName == null && columnFilterPck(columnQual, pckObject)) || 
                ((structName != null) && column.needApplyNested(currentModel, infoFromPck));
    }
     
    
     //  Фильтрация столбцов по pck-файлу
     
    private static boolean columnFilterPck(String columnQual, PckObject pckObject) {

        // A null qualifier never matches. A match marks the attribute deployed.
        if (columnQual != null) {
            return pckObject.findAttribute(columnQual);
        }
        
        return false;
    }
    
    /**
     * Проверка на родительский класс
     * @param className
     * @param infoFromPck
     * @return
     */
    private static boolean findParentClass(String className, List<ModelChange> changes, Map<String, PckObject> infoFromPck) {
        
        // Net effect: true unless the parent table is being added in this same list without a pck
        // entry. The lookup below repeats this one, so it is always null.
        PckObject pckObject = infoFromPck.get(className);
        if (pckObject != null) {
            return true;
        }
        
        for (ModelChange mChange : changes) {
            if (mChange instanceof AddTableChange) {
                AddTableChange aChange = (AddTableChange)mChange;
                String newClassId = aChange.getNewTable().getClassId();
                if (newClassId.equals(className)) {
                    PckObject pckObjectClass = infoFromPck.get(newClassId);
                    if (pckObjectClass == null) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * True if any table being added with this parent class has its own pck entry.
     */
    private static boolean findChildClass(String className, List<ModelChange> changes, Map<String, PckObject> infoFromPck) {
        
        for (ModelChange mChange : changes) {
            if (mChange instanceof AddTableChange) {
                AddTableChange aChange = (AddTableChange)mChange;
                if (aChange.getNewTable().getParentClassId() != null) {
                    String parentClassId = aChange.getNewTable().getParentClassId();
                    if (parentClassId.equals(className)) {
                        PckObject pckObjectClass = infoFromPck.get(aChange.getNewTable().getClassId());
                        if (pckObjectClass != null) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }
    
    /**
     * Проверяет наличие Type на мо
     * @param infoFromPck
     * @param classId
     * @return
     */
    private static boolean isTypeInPck(Map<String, PckObject> infoFromPck, String classId) {
        // Needs a TYPE line. ATTR lines alone do not count.
        return infoFromPck.containsKey(classId) && infoFromPck.get(classId).isHaveType();
    }
    
    private static boolean isNeedStateId(Map<String, PckObject> infoFromPck, String classId) {
        return infoFromPck.containsKey(classId) && infoFromPck.get(classId).isNeedStateId();
    }
    
    /**
     * Проверка - нужно ли добавлять (отобразить в ddl-файле) системный объект для данного мо
     * @param infoFromPck
     * @param classId - id класса, которому принадлежит созданный объект
     * @return
     */
    public static boolean isNeedSystemObject(Map<String, PckObject> infoFromPck, String classId) {
        // An empty map, for example from a missing pck file, makes every system object needed.
        // Otherwise the class needs TYPE or ATTR.
        return infoFromPck.isEmpty() || !infoFromPck.isEmpty() && (infoFromPck.containsKey(classId) && infoFromPck.get(classId).hasTypeOrAttrs());
    }

    /**
     * Нужен ли системный объект таблицы, выбранной для удаления объектов
     * @param tables - имена выбранных таблиц
     * @param tableName - имя таблицы объекта
     */
    public static boolean isNeedSystemObject(Set<String> tables, String tableName) {
        return tables.contains(tableName);
    }

    /**
     * Нужно ли вернуть системный индекс класса: да, если pck удаляет индексы этого класса
     * (системный индекс мог быть пропущен из-за покрывающего пользовательского)
     */
    public static boolean isNeedSystemIndex(Map<String, PckObject> infoFromPck, String classId) {
        PckObject pckObject = infoFromPck.get(classId);
        return pckObject != null && !pckObject.getIndexes().isEmpty();
    }

    private static boolean hasNewStateIdColumn(String classId, List<ModelChange> changes, Map<String, PckObject> infoFromPck, Table newTable) {
        // Looks first in the new table, then in an AddColumnChange of the same class. The
        // quote-stripped name must equal STATE_ID exactly.
        Column column = newTable == null ? null :newTable.findColumn(PckFilter.STATE_ID);
        
        if (column == null) {
        
            AddColumnChange addColumnChange =
                    changes.stream()
                    .filter(AddColumnChange.class::isInstance)
                    .map(AddColumnChange.class::cast)
                    .filter(ch -> classId.equals(ch.getClassId()) && PckFilter.STATE_ID.equals(ch.getNewColumn().getName().replace("\"", "")))
                    .findAny()
                    .orElse(null);

            if (addColumnChange != null) {
                column = addColumnChange.getColumn();
            }
        }
        
        // The found column must still pass the STATE_ID rule. For a new table that rule is always
        // true.
        return column != null && addSystemColumnFilter(column, changes, infoFromPck, newTable);
    }
}
