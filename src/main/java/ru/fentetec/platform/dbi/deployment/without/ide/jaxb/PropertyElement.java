/*
 * Turns one mapped property of a persistent class into DDLUtils model objects. It classifies the
 * property by its column name and its meta entries, then adds the matching column to the given
 * table, and where needed a system index and a foreign key. addColumn calls getModelColumnType and
 * passes control to one add method per kind. Reference properties are resolved through the
 * mappings and the current model held by the shared getInfoForDeploy() object. Collection
 * properties also record view c2o data in that object's map, keyed by target class. Creating,
 * typing and adding columns goes through the inherited createDBColumn and the DeployerUtils
 * helpers.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.jaxb;

import com.google.common.base.Strings;

import java.sql.Types;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.ForeignKey;
import org.apache.ddlutils.model.Index;
import org.apache.ddlutils.model.IndexColumn;
import org.apache.ddlutils.model.NonUniqueIndex;
import org.apache.ddlutils.model.Reference;
import org.apache.ddlutils.model.Table;
import org.apache.ddlutils.model.TypeIndex;
import org.apache.ddlutils.model.UniqueIndex;

import ru.fentetec.platform.dbi.deployment.without.ide.DbiRuntimeException;
import ru.fentetec.platform.dbi.deployment.without.ide.Messages;
import org.apache.ddlutils.logging.LogManager;
import org.apache.ddlutils.logging.Logger;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.utils.DeployerUtils;
import ru.fentetec.platform.dbi.deployment.without.ide.view.c2o.ViewC2OData;

/**
 * Класс для хранения элемента property
 */
@XmlAccessorType(XmlAccessType.PROPERTY)
public class PropertyElement extends ColumnElement {

    private static final Logger logger = LogManager.getLogger(PropertyElement.class);

    public Integer getSize() {
        return getElementValueInt("size");
    }

    public Integer getScale() {
        return getElementValueInt("scale");
    }

    public Integer getPrecision() {
        return getElementValueInt("precision");
    }

    public String getTarget() {
        return getElementValue("seq_target");
    }

    /**
     * получаем имя последовательности из элемента seq
     */
    protected String getSeq() {
        return getElementValue("seq");
    }

    @Override
    public DeployerUtils.ModelColumnType getModelColumnType() {
        // Fixed column names win over meta: a column named SN (in any case) is classified as SN
        // even if it also carries a reference_type meta entry.
        String column = getColumn();
        if ("SN".equalsIgnoreCase(column)) {
            return DeployerUtils.ModelColumnType.SN;
        }
        if ("CLASS_ID".equalsIgnoreCase(column)) {
            return DeployerUtils.ModelColumnType.CLASS_ID;
        }
        if ("STATE_ID".equalsIgnoreCase(column)) {
            return DeployerUtils.ModelColumnType.STATE_ID;
        }
        if ("COLLECTION_ID".equalsIgnoreCase(column)) {
            return DeployerUtils.ModelColumnType.COLLECTION_ID;
        }
        if ("SU".equalsIgnoreCase(column)) {
            return DeployerUtils.ModelColumnType.SU;
        }
        // A collection needs a seq_target meta entry with a non-null value. This is tested before
        // reference_type, so a property that has both is treated as a collection.
        boolean isCollection = getMeta().stream()
                .anyMatch(el -> "seq_target".equals(el.getAttribute()) && el.getValue() != null);
        if (isCollection) {
            return DeployerUtils.ModelColumnType.COLLECTION;
        }
        // A null or empty reference_type falls through to a plain attribute.
        if (!Strings.isNullOrEmpty(getMetaValue("reference_type"))) {
            return DeployerUtils.ModelColumnType.REFERENCE;
        }
        return DeployerUtils.ModelColumnType.SIMPLE_ATTRIBUTE;
    }

    /**
     * Attribute names are compared case-insensitively and the first matching meta entry wins. The
     * method returns null when nothing matches or when the match has no value.
     */
    public String getMetaValue(String metaName) {
        MetaElement m = getMeta().stream()
                .filter((meta) -> meta.getAttribute().equalsIgnoreCase(metaName))
                .findFirst()
                .orElse(null);
        if (m != null) {
            return m.getValue();
        }
        return null;
    }

    @Override
    public void addColumn(Table table) {
        DeployerUtils.ModelColumnType columnType = getModelColumnType();
        // UNKNOWN, which VersionElement returns, lands in the default branch together with
        // SIMPLE_ATTRIBUTE.
        switch (columnType) {
            case CLASS_ID:
                addClassIdColumn(table);
                break;
            case SN:
                addSNColumn(table);
                break;
            case REFERENCE:
                addReferenceColumn(table);
                break;
            case STATE_ID:
                addStateIdColumn(table);
                break;
            case COLLECTION_ID:
                addCollectionIdColumn(table);
                break;
            case COLLECTION:
                addCollectionColumn(table);
                break;
            case SU:
                addSUColumn(table);
                break;
            default:
                addSimpleColumn(table);
                break;
        }
    }

    protected void addClassIdColumn(Table table) {
        Column columnDB = super.createDBColumn(table);
        DeployerUtils.setColumnTypeAndSize(columnDB, "java.lang.String", 16, "false");
        DeployerUtils.addColumn(table, columnDB);
    }

    protected void addSNColumn(Table table) {
        Column columnDB = super.createDBColumn(table);
        DeployerUtils.setColumnIdentifierType(columnDB);
        DeployerUtils.addColumn(table, columnDB);
    }

    protected void addReferenceColumn(Table table) {
        addReferenceColumn(table, false);
    }

    /**
     * pk is passed through to DeployerUtils.addColumn. The one-argument overload passes false.
     */
    protected void addReferenceColumn(Table table, boolean pk) {
        String idColumnName = "id";
        String columnName = DeployerUtils.getColumnName(getColumn());
        String refClass = getRefClass();
        // A reference property without reference_class meta stops the deployment with an error
        // that names table.column.
        if (Strings.isNullOrEmpty(refClass)) {
            throw new DbiRuntimeException(String.format(
                    Messages.getString("ErrorCantFindRefClass"), table.getName() + "." + columnName));
        }
        // References to these platform metadata classes become a plain String column of size 128
        // and return early, so they get no index and no foreign key.
        if ("ru.fentetec.platform.business.orm.Metaclass".equalsIgnoreCase(refClass)
                || "ru.fentetec.platform.business.orm.ClassAttributes".equalsIgnoreCase(refClass)
                || "ru.fentetec.platform.business.orm.Criteria".equalsIgnoreCase(refClass)
                || "ru.fentetec.platform.business.orm.CriteriaColumns".equalsIgnoreCase(refClass)
                || "ru.fentetec.platform.business.orm.Method".equalsIgnoreCase(refClass)
                || "ru.fentetec.platform.business.orm.MethodControls".equalsIgnoreCase(refClass)
                || "ru.fentetec.platform.business.orm.States".equalsIgnoreCase(refClass)
                || "ru.fentetec.platform.business.orm.Users".equalsIgnoreCase(refClass)) {
            Column columnDB = super.createDBColumn(table);
            columnDB.setName(columnName);
            DeployerUtils.setColumnTypeAndSize(columnDB, "java.lang.String", 128, "false");
            DeployerUtils.addColumn(table, columnDB, pk);
            return;
        }
        // Mappings are keyed by the upper-cased class name without the package prefix, e.g.
        // ru.fentetec.platform.business.orm.Client becomes CLIENT.
        HibernateClass referenceClass = getInfoForDeploy().getResolvedMappings()
                        .get(refClass.replace("ru.fentetec.platform.business.orm.", "").toUpperCase());

        // An unresolvable class name fails the deployment instead of producing a dangling column.
        if (referenceClass == null) {
            throw new DbiRuntimeException(String.format(
                    Messages.getString("ErrorCantResolveRefClass"), refClass, table.getName() + "." + columnName));
        }

            // Other references first take the identifier type. The steps below may switch the same
            // Column object to String 128 after it has already been handed to addColumn.
            Column columnDB = super.createDBColumn(table);
            columnDB.setName(columnName);
            DeployerUtils.setColumnIdentifierType(columnDB);
            DeployerUtils.addColumn(table, columnDB, pk);
        // The index is skipped for unconstrained properties and for temporary target classes, the
        // same test as the foreign key below and needAddFK. For table CLIENT and column MANAGER
        // the index is named Z#IX_CLIENT_REF#MANAGER.
        if (!getUnconstrained() && referenceClass.getTempType() == null) {
            Index index = new NonUniqueIndex();
            index.setTypeIndex(TypeIndex.SYS);
            IndexColumn indexColumn = new IndexColumn(columnDB);
            indexColumn.setOrdinalPosition(1);
            // Column names containing '#' are wrapped in double quotes inside the index only. The
            // table column keeps its unquoted name.
            if (indexColumn.getName().contains("#"))
                indexColumn.setName('"' + indexColumn.getName() + '"');
            index.setName(String.format("Z#IX_%s_REF#%s", table.getName(), columnName));
            index.addColumn(indexColumn);
            DeployerUtils.addIndex(table, index);
        }
        // Quotes are stripped from the mapped table name so it can be looked up in the current
        // model and used as the foreign table name.
        String referenceClassTable = referenceClass.getTable().replaceAll("\"", "");
        Table referenceTable = getInfoForDeploy().getCurrentModel().findTable(referenceClassTable);

        Reference reference = new Reference();
        reference.setLocalColumn(columnDB);
        ForeignKey foreignKey = new ForeignKey();
        foreignKey.setName(String.format("Z#FK_%s_REF#%s", table.getName(), columnName));

        // When the target table is already in the current model, the key points at that Table
        // object. The local column then copies a VARCHAR id as String 128.
        if (referenceTable != null) {
            reference.setForeignColumnName(idColumnName);
            foreignKey.setForeignTable(referenceTable);
            Column c = referenceTable.findColumn(idColumnName);
            if (c != null && c.getTypeCode() == Types.VARCHAR) {
                DeployerUtils.setColumnTypeAndSize(columnDB, "java.lang.String", 128, "false");
            }
        } else {
            // Otherwise the key refers to the table by name only. The id type is read from the
            // first IdElement among the columns of the class that getParentClass returns, and a
            // String id turns the local column into String 128.
            reference.setForeignColumnName(idColumnName);
            foreignKey.setForeignTableName(referenceClassTable);
            HibernateClass parent = DeployerUtils.getParentClass(referenceClass);
            if (!parent.getColumns().isEmpty()) {
                for (ColumnElement c : parent.getColumns()) {
                    if (c instanceof IdElement) {
                        if ("java.lang.String".equalsIgnoreCase(c.getType())) {
                            DeployerUtils.setColumnTypeAndSize(columnDB, "java.lang.String", 128, "false");
                        }
                        break;
                    }
                }
            }
        }

        // The key, for example Z#FK_CLIENT_REF#MANAGER, is always built but is added under the
        // same condition as the index.
        foreignKey.addReference(reference);
        if (!getUnconstrained() && referenceClass.getTempType() == null) {
            DeployerUtils.addForeignKey(table, foreignKey);
        }
    }

    /**
     * A foreign key is added unless the property is unconstrained or the referenced class is
     * temporary.
     */
    protected boolean needAddFK(HibernateClass referenceClass) {
        return !getUnconstrained() && referenceClass.getTempType() == null;
    }

    /**
     * Meta not-create-mt-trigger "true" keeps the property out of the MT replication trigger.
     */
    public boolean isNotCreateMtTrigger() {
        return Boolean.parseBoolean(getElementValue("not-create-mt-trigger"));
    }

    protected String getRefClass() {
        return getMetaValue("reference_class");
    }

    protected Boolean getUnconstrained() {
        // Boolean.valueOf gives true only for "true" in any case, so a missing element means
        // constrained.
        return Boolean.valueOf(getElementValue("unconstrained"));
    }

    /**
     * Stored like CLASS_ID, as a String column of size 16.
     */
    private void addStateIdColumn(Table table) {
        Column columnDB = super.createDBColumn(table);
        DeployerUtils.setColumnTypeAndSize(columnDB, "java.lang.String", 16, "false");
        DeployerUtils.addColumn(table, columnDB);
    }

    /**
     * добавление колонки идентификатора коллекции в таблицу
     *
     * @param table таблица для добавления
     */
    private void addCollectionIdColumn(Table table) {
        Column column = super.createDBColumn(table);
        DeployerUtils.setColumnIdentifierType(column);
        DeployerUtils.addColumn(table, column);

        // Every collection id column gets a non-unique system index named Z#IX_<table>_COLL, with
        // no check for unconstrained.
        Index index = new NonUniqueIndex();
        index.setTypeIndex(TypeIndex.SYS);
        IndexColumn indexColumn = new IndexColumn(column);
        indexColumn.setOrdinalPosition(1);
        if (indexColumn.getName().contains("#"))
            indexColumn.setName('"' + indexColumn.getName() + '"');
        index.setName(String.format("Z#IX_%s_COLL", table.getName()));
        index.addColumn(indexColumn);
        DeployerUtils.addIndex(table, index);
    }

    private void addSUColumn(Table table) {
        Column column = super.createDBColumn(table);
        DeployerUtils.setColumnIdentifierType(column);
        DeployerUtils.addColumn(table, column);
    }

    /**
     * добавление коллекции в таблицу
     *
     * @param table таблица для добавления
     */
    private void addCollectionColumn(Table table) {
        // Built with new Column rather than createDBColumn, so here only the name and the
        // identifier type are set from this element.
        Column column = new Column();
        column.setName(DeployerUtils.getColumnName(getColumn()));
        DeployerUtils.setColumnIdentifierType(column);
        // View data is recorded for every collection, constrained or not, before the constraint
        // settings below change the column.
        saveDataViewC2O(column, table);
        // A constrained collection is required and filled from the sequence named in seq. It gets
        // a unique system index with upper-cased names, e.g. table orders and column items give
        // Z#IX_ORDERS_COL#ITEMS. That index goes through table.addIndex rather than
        // DeployerUtils.addIndex.
        if (!getUnconstrained()) {
            column.setRequired(true);
            column.setAutoIncrement(true);
            column.setAutoIncrementSeq(this.getSeq());
            Index index = new UniqueIndex();
            index.setTypeIndex(TypeIndex.SYS);
            IndexColumn indexColumn = new IndexColumn(column);
            indexColumn.setOrdinalPosition(1);
            if (indexColumn.getName().contains("#"))
                indexColumn.setName('"' + indexColumn.getName() + '"');
            String indexName = String.format("Z#IX_%s_COL#%s", table.getName().toUpperCase(), column.getName().toUpperCase());
            index.setName(indexName);
            index.addColumn(indexColumn);
            table.addIndex(index);
        }
        DeployerUtils.addColumn(table, column);
    }

    /*
       Ведение данных для формирования view c2o
     */
    private void saveDataViewC2O(Column column, Table table) {
        ViewC2OData viewC2O = new ViewC2OData();
        viewC2O.setTableName(table.getName());
        viewC2O.setColumnName(column.getName());
        String classTarget = getTarget();
        viewC2O.setTargetClassId(classTarget);
        HibernateClass hibernateClass = getInfoForDeploy().getHibernateClass();
        viewC2O.setKeyAttr(hibernateClass.getKeyAttr());
        viewC2O.setTempType(table.getTempType());
        // The parent id starts as the parent class's table. If this class has children, it is
        // replaced by this table's own name, and each child's table is added as a child id.
        if (hibernateClass.getParentClass() != null) {
            viewC2O.setParentClassId(hibernateClass.getParentClass().getTable());
        }
        if (!hibernateClass.getChildClasses().isEmpty()) {
            viewC2O.setParentClassId(table.getName());
            hibernateClass.getChildClasses().forEach(childClass -> viewC2O.addChildClassId(childClass.getTable()));
        }
        // Entries are grouped per target class id in the shared map. The first entry for a target
        // creates a new mutable list.
        if (getInfoForDeploy().getDataViewC2O().containsKey(classTarget)) {
            getInfoForDeploy().getDataViewC2O().get(classTarget).add(viewC2O);
        } else {
            getInfoForDeploy().getDataViewC2O().put(classTarget, Stream.of(viewC2O).collect(Collectors.toList()));
        }
    }

    private void addSimpleColumn(Table table) {
        // A property with no column only logs an error. Nothing is added and no exception is
        // thrown, so deployment continues.
        if (getColumn() == null) {
            logger.error("Column does not exist. Property: " + getName() +
                    " table: " + table.getName());
            return;
        }
        Column column = super.createDBColumn(table);
        column.setName(DeployerUtils.getColumnName(getColumn()));
        // The GenDateTimeJava flag decides whether this element's own has-time value is used.
        // Otherwise "true" is always passed.
        if (getInfoForDeploy().getGenDateTimeJava()) {
            DeployerUtils.setColumnTypeAndSize(column, getType(), getSize(), getHasTime());
        } else {
            DeployerUtils.setColumnTypeAndSize(column, getType(), getSize(), "true");
        }
        // A non-null scale replaces the size set above, and a non-null precision is stored as the
        // column's scale.
        Integer scale = getScale();
        if (scale != null) {
            column.setSize(scale.toString());
        }
        Integer precision = getPrecision();
        if (precision != null) {
            column.setScale(precision);
        }
        column.setRequired(getNotNull());
        DeployerUtils.addColumn(table, column);
    }
}
