package ru.fentetec.platform.dbi.deployment.without.ide.jaxb;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Table;

import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.utils.DeployerUtils;

/**
 * Элемент column ссылки many-to-one на составной ключ: {@code <column name="C_DOC_ID"/>}. The n-th
 * column refers to the n-th column of the referenced class's composite-id.
 */
@XmlAccessorType(XmlAccessType.PROPERTY)
public class RefToCompositeColumnElement extends ColumnElement {
    private ManyToOneElement manyToOne;
    private HibernateClass referenceClass;
    private Column dbColumn;

    @Override
    public DeployerUtils.ModelColumnType getModelColumnType() {
        return DeployerUtils.ModelColumnType.REFERENCE;
    }

    /**
     * JAXB callback: keeps the many-to-one this column belongs to.
     */
    void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
        manyToOne = (ManyToOneElement) parent;
    }

    @XmlTransient
    public void setReferenceClass(HibernateClass referenceClass) {
        this.referenceClass = referenceClass;
    }

    /**
     * The key column of the referenced class at the position of this column.
     */
    public ColumnElement getReferenceColumn() {
        return referenceClass.getCompositeId().getKeyColumnElements().get(manyToOne.getColumns().indexOf(this));
    }

    public Column getDbColumn() {
        return dbColumn;
    }

    /**
     * The column named by name gets the type of the key column it refers to.
     */
    @Override
    public void addColumn(Table table) {
        ColumnElement referenceColumn = getReferenceColumn();
        if (referenceColumn.getInfoForDeploy() == null) {
            referenceColumn.setInfoForDeploy(getInfoForDeploy());
        }
        Table keyTable = new Table();
        referenceColumn.addColumn(keyTable);
        Column keyColumn = keyTable.getColumn(0);
        dbColumn = createDBColumn(table);
        dbColumn.setName(DeployerUtils.getColumnName(getName()));
        dbColumn.setTypeCode(keyColumn.getTypeCode());
        dbColumn.setSize(keyColumn.getSize());
        dbColumn.setScale(keyColumn.getScale());
        DeployerUtils.addColumn(table, dbColumn);
    }
}
