/*
 * Maps an id element and adds the primary key column. A String id becomes a String column of size
 * 128, and any other type gets the identifier type chosen by the deploy info. A seq meta value
 * marks the column auto-increment from that sequence.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Table;

import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.utils.DeployerUtils;

/**
 * Элемент id: колонка первичного ключа.
 */
@XmlAccessorType(XmlAccessType.PROPERTY)
public class IdElement extends ColumnElement {

    @Override
    public DeployerUtils.ModelColumnType getModelColumnType() {
        return DeployerUtils.ModelColumnType.UNKNOWN;
    }

    /**
     * A java.lang.String id is VARCHAR(128), any other an identifier; meta seq names the sequence
     * that feeds it.
     */
    @Override
    public void addColumn(Table table) {
        Column column = createDBColumn(table);
        column.setName(DeployerUtils.getColumnName(getColumn()));
        if ("java.lang.String".equals(getType())) {
            DeployerUtils.setColumnTypeAndSize(column, "java.lang.String", 128, "false");
        } else {
            // The deploy info must be set before addColumn for a non-String id, since it is
            // dereferenced here.
            DeployerUtils.setColumnIdentifierType(column, getInfoForDeploy().isIdentifiersWithoutPrecision());
        }
        String seq = getElementValue("seq");
        // Without a seq meta value the column is not marked auto-increment.
        if (seq != null) {
            column.setAutoIncrement(true);
            column.setAutoIncrementSeq(seq);
        }
        DeployerUtils.addColumn(table, column, true);
    }
}
