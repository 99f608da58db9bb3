/*
 * Treats a version property as an SN identifier column: addColumn always calls the inherited
 * addSNColumn, whatever the column name or meta.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.apache.ddlutils.model.Table;

import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.utils.DeployerUtils;

@XmlAccessorType(XmlAccessType.PROPERTY)
public class VersionElement extends PropertyElement {

    @Override
    public DeployerUtils.ModelColumnType getModelColumnType() {
        if ("SN".equalsIgnoreCase(getColumn())) {
            return DeployerUtils.ModelColumnType.SN;
        }
        // Any column not named SN reports UNKNOWN. The override below never consults this type.
        return DeployerUtils.ModelColumnType.UNKNOWN;
    }


    /**
     * Метод для добавления колонки версии
     *
     * @param table таблица, в которую добавляется колонка
     */
    @Override
    public void addColumn(Table table) {
        addSNColumn(table);
    }
}
