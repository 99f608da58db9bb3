/*
 * Maps a component element, a nested structure whose property, many-to-one and component children
 * become columns of the owning class's table. addColumn gives each child the component's deploy
 * info and the chain of struct ids, then lets the child add itself, recursing through nested
 * components. The component has no column of its own, so it reports the UNKNOWN model column type.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;

import org.apache.ddlutils.model.Table;

import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.utils.DeployerUtils;

/**
 * Элемент component: вложенная структура (meta struct-id), её колонки лежат в таблице класса.
 */
@XmlAccessorType(XmlAccessType.PROPERTY)
public class ComponentElement extends ColumnElement {
    private List<ColumnElement> columns;

    public List<ColumnElement> getColumns() {
        // Created on first access, so a component without child elements iterates an empty list in
        // addColumn.
        if (columns == null) {
            setColumns(new ArrayList<>());
        }
        return columns;
    }

    @XmlElements({@XmlElement(name = "property", type = PropertyElement.class),
            @XmlElement(name = "many-to-one", type = ManyToOneElement.class),
            @XmlElement(name = "component", type = ComponentElement.class)})
    public void setColumns(List<ColumnElement> columns) {
        this.columns = columns;
    }

    @Override
    public DeployerUtils.ModelColumnType getModelColumnType() {
        return DeployerUtils.ModelColumnType.UNKNOWN;
    }

    /**
     * Each column of the structure is added with the struct ids of the structures it sits in,
     * outermost first.
     */
    @Override
    public void addColumn(Table table) {
        List<String> types = new ArrayList<>(getTypesNestedStructures());
        if (getStructId() != null) {
            types.add(getStructId());
        }
        for (ColumnElement column : getColumns()) {
            column.setInfoForDeploy(getInfoForDeploy());
            // Each child gets its own copy, so a nested component appending its struct id leaves
            // its siblings' lists unchanged; e.g. outer S1 holding inner S2 gives the inner's
            // children [S1, S2].
            column.setTypesNestedStructures(new ArrayList<>(types));
            column.addColumn(table);
        }
    }
}
