/*
 * Many-to-one reference element. With nested column elements it adds one column per element
 * pointing at a resolved referenced class, plus a foreign key over them; otherwise it calls
 * addReferenceColumn. The referenced class is looked up first in the resolved mappings of the
 * deploy info, then in the deployer's full model tables. If neither lookup finds it, an error
 * stops the deployment.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.jaxb;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

import org.apache.ddlutils.model.ForeignKey;
import org.apache.ddlutils.model.Reference;
import org.apache.ddlutils.model.Table;

import ru.fentetec.platform.dbi.deployment.without.ide.DbiRuntimeException;
import ru.fentetec.platform.dbi.deployment.without.ide.Messages;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.utils.DeployerUtils;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.ValidateConstraints;

@XmlAccessorType(XmlAccessType.PROPERTY)
public class ManyToOneElement extends PropertyElement {
    private String refClass;
    private List<RefToCompositeColumnElement> columns;

    @Override
    protected String getRefClass() {
        return refClass;
    }

    @XmlAttribute(name = "class")
    public void setRefClass(String refClass) {
        this.refClass = refClass;
    }

    @Override
    public DeployerUtils.ModelColumnType getModelColumnType() {
        return DeployerUtils.ModelColumnType.REFERENCE;
    }

    /**
     * Uses the getter, so a missing column list counts as empty.
     */
    @Override
    public void addColumn(Table table) {
        if (!this.getColumns().isEmpty()) {
            this.addCompositeReferenceColumn(table);
        } else {
            this.addReferenceColumn(table);
        }
    }

    /**
     * Package-level getter that creates and keeps an empty list when no column elements were
     * parsed.
     */
    List<RefToCompositeColumnElement> getColumns() {
        if (columns == null) {
            setColumns(new ArrayList<>());
        }
        return columns;
    }

    @XmlElement(name = "column")
    public void setColumns(List<RefToCompositeColumnElement> columns) {
        this.columns = columns;
    }

    private void addCompositeReferenceColumn(Table table) {
        String refColumnName = DeployerUtils.getColumnName(this.getMetaValue("ref-composite-column-name"));
        String refClassName = this.getRefClass();

        // A missing or empty class attribute is an error, reported with the table and reference
        // column name.
        if (Strings.isNullOrEmpty(refClassName)) {
            throw new DbiRuntimeException(String.format(Messages.getString("ErrorCantFindRefClass"),
                    table.getName() + "." + refColumnName));
        }

        // Looked up by class name without the "ru.fentetec.platform.business.orm." prefix, upper-cased,
        // e.g. "ru.fentetec.platform.business.orm.Account" gives "ACCOUNT". The fallback below uses the
        // raw class name.
        HibernateClass referenceClass = this.getInfoForDeploy().getResolvedMappings()
                .get(refClassName.replace("ru.fentetec.platform.business.orm.", "").toUpperCase());
        if (referenceClass == null) {
            // The full model is consulted only when it has entries; if both lookups fail, an error
            // names the class and the column.
            if (!getInfoForDeploy().getDeployer().getFullModelTables().isEmpty()) {
                referenceClass = getInfoForDeploy().getDeployer().getFullModelTables().get(this.refClass);
            }
            if (referenceClass == null) {
                throw new DbiRuntimeException(String.format(Messages.getString("ErrorCantResolveRefClass"), this.refClass,
                        table.getName() + "." + refColumnName));
            }
        }

        // Each nested column gets the deploy info and the referenced class before its addColumn
        // call; the references below read each element's DB column after these calls.
        for (RefToCompositeColumnElement col : this.getColumns()) {
            col.setInfoForDeploy(this.getInfoForDeploy());
            col.setReferenceClass(referenceClass);

            col.addColumn(table);
        }
        // Quote characters are removed from the mapped table name before looking it up in the
        // current model.
        String referenceClassTable = referenceClass.getTable().replace("\"", "");
        final Table referenceTable = this.getInfoForDeploy().getCurrentModel().findTable(referenceClassTable);
        ForeignKey foreignKey = new ForeignKey();
        foreignKey.setName(DeployerUtils.getSystemObjectName("Z#FK_%s_REF#", table, refColumnName));
        foreignKey.setNotValid(getInfoForDeploy().isConstraintNotValid(ValidateConstraints.FK));
        // When the referenced table is in the current model the key links to it; otherwise only
        // its name is recorded.
        if (referenceTable != null) {
            foreignKey.setForeignTable(referenceTable);
        } else {
            foreignKey.setForeignTableName(referenceClassTable);
        }

        // Adds one reference per nested column, in list order, pairing that element's DB column
        // with the column attribute of its referenced column element.
        this.getColumns().forEach(refColumn -> {
            Reference reference = new Reference();
            reference.setLocalColumn(refColumn.getDbColumn());
            reference.setForeignColumnName(refColumn.getReferenceColumn().getColumn());
            foreignKey.addReference(reference);
        });
        if (needAddFK(referenceClass)) {
            DeployerUtils.addForeignKey(table, foreignKey);
        }
    }
}
