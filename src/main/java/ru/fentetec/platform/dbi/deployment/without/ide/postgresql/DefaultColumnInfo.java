package ru.fentetec.platform.dbi.deployment.without.ide.postgresql;

import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.ColumnElement;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.HibernateClass;

/**
 * The column that shows an object of a referenced class in the log: the column whose qual is the
 * key attribute (meta clsprmkey) of the class, looked up in the class and then in its parents.
 */
public class DefaultColumnInfo {
    private ColumnElement column;
    private String classId;

    /**
     * @param refClass the referenced class; null when it is not in the archive
     */
    public DefaultColumnInfo(String targetClassId, HibernateClass refClass) {
        this.classId = targetClassId;
        String keyAttr = null;
        for (HibernateClass hc = refClass; hc != null && column == null; hc = hc.getParentClass()) {
            keyAttr = keyAttr != null ? keyAttr : hc.getKeyAttr();
            for (ColumnElement element : hc.getColumns()) {
                if (keyAttr != null && keyAttr.equalsIgnoreCase(element.getQual())) {
                    column = element;
                    classId = hc.getClassId();
                    // a class outside this deployment has no deploy info; the log reads its table
                    if (column.getInfoForDeploy() == null) {
                        column.setInfoForDeploy(new StorageDeployInfoForColumn(hc, null, null, null, null, false, false, null, null));
                    }
                    break;
                }
            }
        }
    }

    /**
     * The default column, or null when the class has none.
     */
    public ColumnElement getColumn() {
        return column;
    }

    /**
     * Class id of the class that holds the default column.
     */
    public String getClassId() {
        return classId;
    }

    /**
     * Text of a reference attribute for the log: its id, or id.TARGET.value when the value of the
     * default column of the target is read into val_ (as the caller's SELECT does).
     */
    public static String attrValsFieldName(ColumnElement attr, String fieldExpr, boolean isResolveRef, DefaultColumnInfo defaultColumn) {
        if (isResolveRef && defaultColumn != null && defaultColumn.getColumn() != null) {
            return "val_id||'." + attr.getTargetClassId() + ".'||val_";
        }
        return String.format("to_char(%s)", fieldExpr);
    }
}
