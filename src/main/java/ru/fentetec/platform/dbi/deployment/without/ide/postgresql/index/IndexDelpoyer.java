/*
 * Loads index definitions, keyed by class id, from the file worker and adds matching Index objects
 * to model tables. fillIndexes must run before saveInfoIndexes or getCountIndexes, because both
 * read the map it fills. A failed read is logged, not thrown. Each index gets its uniqueness, its
 * properties and its columns. Column expressions have '#'-containing column names quoted, and on
 * the PostgreSQL 15 platform multi-column unique indexes are made NULLS NOT DISTINCT.
 * getCountIndexes gives the expected index count, either from the loaded files or from package
 * elements marked deployed.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.postgresql.index;

import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.ddlutils.DBIElementException;
import org.apache.ddlutils.DBIIndexesException;
import org.apache.ddlutils.DeploymentLogger;
import org.apache.ddlutils.Platform;
import org.apache.ddlutils.logging.LogManager;
import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Index;
import org.apache.ddlutils.model.IndexColumn;
import org.apache.ddlutils.model.IndexProperties;
import org.apache.ddlutils.model.NonUniqueIndex;
import org.apache.ddlutils.model.Table;
import org.apache.ddlutils.model.UniqueIndex;
import org.apache.ddlutils.pck.ElementPck;
import org.apache.ddlutils.pck.PckObject;
import org.apache.ddlutils.platform.postgresql.PostgreSql15Platform;

import ru.fentetec.platform.dbi.deployment.without.ide.Messages;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.ClassIndex;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.ClassIndexColumn;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.HibernateClass;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.IndexProperty;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.utils.DeployerUtils;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.file.IFileWorker;

/**
 * Класс для работы с xml-файлами индексов
 */
public class IndexDelpoyer {
    private final DeploymentLogger deploymentLogger = LogManager.getDeploymentLogger(IndexDelpoyer.class);
    /**
     * Список индексов
     */
    private final SortedMap<String, Set<ClassIndex>> classIndexes = Maps.newTreeMap();

    /**
     * Заполняет индексы из файлов индексов.
     *
     * @param fileWorker объект для работы с файлами
     */
    public void fillIndexes(IFileWorker fileWorker) {
        deploymentLogger.step(Messages.getString("ReadXmlFilesIndexes"));
        try {
            // Any exception is caught and logged, so deployment goes on with whatever indexes were
            // already loaded.
            classIndexes.putAll(fileWorker.getAllIndexes());
        } catch (Exception e) {
            deploymentLogger.error(IFileWorker.RESOURCE_PATH_INDEX + " Fail: " + e.getMessage());
        }
    }

    /**
     * Сохраняет информацию об индексах в объект таблицы.
     *
     * @param hibernateClass сущность
     * @param table          обновляемая таблица
     * @param destPlatform   платформа
     * @param errors         список ошибок
     */
    public void saveInfoIndexes(HibernateClass hibernateClass, Table table, Platform destPlatform, Collection<DBIElementException> errors) {
        String classId = DeployerUtils.getMetaValue(hibernateClass, "class-id");
        Set<ClassIndex> indexes = classIndexes.get(classId);
        // A class with no index set under its class-id gets no indexes.
        if (null == indexes) return;
        for (ClassIndex index : indexes) {
            // An index with no columns is reported in errors and skipped, and the rest of the
            // class's indexes are still processed.
            if (index.getColumns().isEmpty()) {
                errors.add(new DBIIndexesException(String.format(Messages.getString("ErrorAddIndex"), index.getName(), table.getName()), index.getName()));
                continue;
            }
            Index newIndex;
            // Only the exact text UNIQUE gives a unique index; any other value gives a non-unique
            // one.
            if (index.getUniqueness().equals("UNIQUE")) {
                newIndex = new UniqueIndex();
            } else {
                newIndex = new NonUniqueIndex();
            }
            newIndex.setName(index.getName());
            // Properties the index rejects are logged at info level and dropped; they do not
            // become errors.
            setProperties(index.getProperties(), newIndex.getProperties());
            for (ClassIndexColumn classIndexColumn : index.getColumns()) {
                String sqlQual = classIndexColumn.getSqlQual();
                // Same quoting as for constraints. For example, with column x#y, the text x#y desc
                // becomes "x#y" desc. A null sqlQual is passed on unchanged.
                if (sqlQual != null && sqlQual.contains("#")) {
                    for (Column column : table.getColumns()) {
                        if (column.getName().contains("#") && sqlQual.contains(column.getName())) {
                            Pattern pattern = Pattern.compile(column.getName() + "\\b");
                            Matcher matcher = pattern.matcher(sqlQual);
                            sqlQual = matcher.replaceAll("\"" + column.getName() + "\"");
                        }
                    }
                }
                // The quoted text is stored back on the loaded definition, and the IndexColumn is
                // built from that stored value.
                classIndexColumn.setSqlQual(sqlQual);
                IndexColumn indexColumn = new IndexColumn(classIndexColumn.getSqlQual());
                indexColumn.setOrdinalPosition(classIndexColumn.getPosition());
                indexColumn.setDescending(classIndexColumn.getDescending());
                setProperties(classIndexColumn.getProperties(), indexColumn.getProperties());
                newIndex.addColumn(indexColumn);
            }
            // NULLS NOT DISTINCT makes rows that hold nulls in the same key columns count as
            // duplicates. It is applied only to unique indexes with two or more columns on a
            // PostgreSql15Platform or a subclass of it. Single-column unique indexes keep the
            // default behaviour.
            if (destPlatform instanceof PostgreSql15Platform && newIndex.isUnique() && newIndex.getColumnCount() > 1) {
                newIndex.setNullsNotDistinc(true);
            }

            table.addIndex(newIndex);
        }
    }

    /**
     * Does nothing when either side is null. addProperty returning false means the property was
     * rejected, and it is logged as db.setting:=value.
     */
    void setProperties(Collection<IndexProperty> properties, IndexProperties ip) {
        if (properties == null || ip == null) return;
        for (IndexProperty property : properties) {
            if (!ip.addProperty(property.getDb(), property.getSetting(), property.getValue())) {
                deploymentLogger.info(String.format(Messages.getString("ErrorAnnotationIndex"), property.getDb() + "." +
                        property.getSetting() + ":=" +
                        property.getValue()));
            }
        }
    }

    public void clear() {
        classIndexes.clear();
    }

    public int getCountIndexes(Map<String, PckObject> infoFromPck,
                               Map<String, HibernateClass> mappingsOneLevel) {
        int count = 0;
        // With no package information, the count is the size of each index set whose "Z#"-prefixed
        // class id is a mapping key. For example, sets of 1 and 4 give 5. Otherwise only package
        // index elements marked deployed are counted.
        if (infoFromPck.isEmpty()) {
            for (Map.Entry<String, Set<ClassIndex>> entry : classIndexes.entrySet()) {
                if (mappingsOneLevel.containsKey("Z#" + entry.getKey())) {
                    count += entry.getValue().size();
                }
            }
        } else {
            for (PckObject object : infoFromPck.values()) {
                for (ElementPck element : object.getIndexes()) {
                    if (element.isDeployed()) {
                        count += 1;
                    }
                }
            }
        }
        return count;
    }
}
