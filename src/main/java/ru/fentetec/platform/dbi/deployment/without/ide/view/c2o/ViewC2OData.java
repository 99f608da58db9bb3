/*
 * Describes one table column that references objects of a target class and renders it as one
 * SELECT. That SELECT yields the six values ID, CLASS_ID, OBJECT_ID, TARGET_ID, QUAL and LOGGING,
 * in the order of the view built by ViewC2OUtils. The setters must run before
 * generateSelectScript, which reads the table, column, parent, child list and key attribute
 * together to choose the class expression and the FROM clause.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.view.c2o;

import com.google.common.base.Strings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ViewC2OData implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final String FORMAT = "FM9999999999999999999";
	private static final String ESCAPE = "\"";

	private String tableName;
	private String columnName;
	private String targetClassId;
	private String parentClassId;
	private List<String> childClasses = new ArrayList<String>();
	private String keyAttr;
	private String tempType;

	/**
	 * Если есть префикс 'Z#', то он удаляется.
	 */
	public String getClassId() {
		// String.replace removes every occurrence, so 'Z#DOC' yields 'DOC'; a null table name
		// throws.
		return tableName.replace("Z#", "");
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
		// имя с '#' заключается в двойные кавычки
		if (columnName.contains("#")) {
			this.columnName = ESCAPE + columnName + ESCAPE;
		}
	}

	public String getQual() {
		// Works on the already quoted name, so C_A#B, stored as "C_A#B", gives "A#B" with the
		// quotes kept.
		return getColumnName().replace("C_", "");
	}

	public String getTargetClassId() {
		return targetClassId;
	}

	public void setTargetClassId(String targetClassId) {
		this.targetClassId = targetClassId;
	}

	public String getLogging() {
		return "0";
	}

	public void setKeyAttr(String keyAttr) {
		this.keyAttr = keyAttr;
	}

	public String generateSelectScript() {
		StringBuilder result = new StringBuilder();
		String col = "";
		String tbp = "";
		String alias = "";
		String id = "";
		// With a parent or children, the class comes from CLASS_ID. It is read directly when the
		// table is the parent itself; otherwise it is joined from the parent, aliased b, onto this
		// table, aliased a.
		if (this.parentClassId != null || !childClasses.isEmpty()) {
			if (getTableName().equalsIgnoreCase(parentClassId)) {
				col = "CLASS_ID";
				tbp = ESCAPE + getTableName() + ESCAPE;
			} else {
				alias = "a.";
				col = "b.CLASS_ID";
				tbp = this.parentClassId + " b, " + ESCAPE + getTableName() + ESCAPE;
			}
		}
		// With no hierarchy, the class id is emitted as a string literal.
		if (Strings.isNullOrEmpty(tbp)) {
			col = "'" + getClassId() + "'";
			tbp = ESCAPE + getTableName() + ESCAPE;
		}
		if (!Strings.isNullOrEmpty(alias)) {
			tbp = tbp + " a where b.ID = a.ID";
		}

		// Without a key attribute the numeric ID is turned into text with FORMAT; with one it is
		// selected as is.
		if (Strings.isNullOrEmpty(keyAttr)) {
			id = "to_char(" + alias + "ID" + ",'" + FORMAT + "')";
		} else {
			id = alias + "ID";
		}

		// Example: table Z#DOC, column C_OWNER, target PERSON, with no hierarchy and no key
		// attribute, gives SELECT C_OWNER, 'DOC', to_char(ID,'<FORMAT>'), 'PERSON', 'OWNER', '0'
		// from "Z#DOC".
		result.append("SELECT ").append(alias + this.getColumnName()).append(", ").append(col).append(", ");
		result.append(id).append(", '" + this.getTargetClassId() + "', '");
		result.append(this.getQual()).append("', '" + this.getLogging() + "' from ").append(tbp);
		return result.toString();
	}

	public String getParentClassId() {
		return this.parentClassId;
	}

	public void setParentClassId(String parentClassId) {
		this.parentClassId = parentClassId;
	}

	public List<String> getChildClassId() {
		return childClasses;
	}

	public void addChildClassId(String childClass) {
		this.childClasses.add(childClass);
	}

	public String getTempType() {
		return tempType;
	}

	public void setTempType(String tempType) {
		this.tempType = tempType;
	}

}
