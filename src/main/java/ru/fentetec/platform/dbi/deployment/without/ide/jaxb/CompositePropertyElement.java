/*
 * Property element mapped as a simple attribute whose table column is always required. A column
 * named id becomes an auto-increment identifier using the element's sequence. Any other column
 * gets its type and size from the element and then a per-type size adjustment.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.apache.ddlutils.DeploymentLogger;
import org.apache.ddlutils.logging.LogManager;
import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Table;

import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.utils.DeployerUtils;

@XmlAccessorType(XmlAccessType.PROPERTY)
public class CompositePropertyElement extends PropertyElement {

    private final DeploymentLogger deploymentLogger = LogManager
            .getDeploymentLogger(CompositePropertyElement.class);

    @Override
    public DeployerUtils.ModelColumnType getModelColumnType() {
        return DeployerUtils.ModelColumnType.SIMPLE_ATTRIBUTE;
    }

    @Override
    public void addColumn(Table table) {
        // Without a column attribute nothing is added; the problem is only logged, so deployment
        // goes on.
        if (this.getColumn() == null) {
            deploymentLogger.error("Column does not exist. Property: " + super.getName() + " table: " + table.getName());
            return;
        } else {
            Column column = super.createDBColumn(table);
            // The name set by createDBColumn is replaced by the DeployerUtils form of the column
            // attribute.
            column.setName(DeployerUtils.getColumnName(this.getColumn()));

            if ("id".equals(this.getColumn())) {
                DeployerUtils.setColumnIdentifierType(column, getInfoForDeploy().isIdentifiersWithoutPrecision());
                column.setAutoIncrement(true);
                column.setAutoIncrementSeq(this.getSeq());
            } else {
                // When GenDateTimeJava is off, has-time is passed as true whatever the element's
                // own meta says.
                if (getInfoForDeploy().getGenDateTimeJava()) {
                    DeployerUtils.setColumnTypeAndSize(column, this.getType(), this.getSize(), this.getHasTime());
                } else {
                    DeployerUtils.setColumnTypeAndSize(column, this.getType(), this.getSize(), "true");
                }
                Integer precision = this.getPrecision();
                // The element's precision value becomes the column scale, not its precision.
                if (precision != null) {
                    column.setScale(precision);
                }
                this.setSize(column);
            }
            column.setRequired(true);

            DeployerUtils.addColumn(table, column, true);
        }
    }

    /**
     * Only BigDecimal and String columns are resized. A BigDecimal takes the scale entry as its
     * size, or 38 when it has none. A String keeps the size already on the column, so 255 stays
     * 255, or gets 128 when the column has none; other types keep what setColumnTypeAndSize gave
     * them.
     */
    private void setSize(Column column) {
        switch (this.getType()) {
            case "java.math.BigDecimal":
                if (this.getScale() != null) {
                    this.setScaleSize(column);
                } else {
                    DeployerUtils.setColumnTypeAndSize(column, this.getType(), 38, this.getHasTime());
                }
                break;
            case "java.lang.String":
                if (column.getSize() != null) {
                    DeployerUtils.setColumnTypeAndSize(column, this.getType(), Integer.parseInt(column.getSize()), this.getHasTime());
                } else {
                    DeployerUtils.setColumnTypeAndSize(column, this.getType(), 128, this.getHasTime());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Meta scale gives the size of a BigDecimal column (precision, already set, its scale).
     */
    private void setScaleSize(Column column) {
        DeployerUtils.setColumnTypeAndSize(column, this.getType(), this.getScale(), this.getHasTime());
    }

}
