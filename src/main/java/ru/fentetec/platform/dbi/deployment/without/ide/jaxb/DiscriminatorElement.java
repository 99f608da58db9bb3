/*
 * Maps a discriminator element; addColumn adds one column named from its column attribute, typed
 * as a String of size 16, and the element reports the CLASS_ID model column type.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Table;

import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.utils.DeployerUtils;

/**
 * Элемент discriminator: колонка класса объекта, как CLASS_ID у property.
 */
@XmlAccessorType(XmlAccessType.PROPERTY)
public class DiscriminatorElement extends ColumnElement {

    @Override
    public DeployerUtils.ModelColumnType getModelColumnType() {
        return DeployerUtils.ModelColumnType.CLASS_ID;
    }

    @Override
    public void addColumn(Table table) {
        Column column = createDBColumn(table);
        column.setName(DeployerUtils.getColumnName(getColumn()));
        // The type is the fixed String of size 16, not taken from any type attribute of the
        // element.
        DeployerUtils.setColumnTypeAndSize(column, "java.lang.String", 16, "false");
        DeployerUtils.addColumn(table, column);
    }
}
