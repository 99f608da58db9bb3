/*
 * Builds SQL scripts for VW_C2O_ views: a DROP VIEW IF EXISTS statement, and a CREATE OR REPLACE
 * statement whose body unions the SELECT of each ViewC2OData row. COLUMN_VIEW fixes the view's
 * column list, so each row's SELECT must yield those six values in that order. An optional
 * ddlutils Database model limits the rows to tables and columns it contains.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.view.c2o;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Table;

public class ViewC2OUtils {
	public final static String LINE_SEPARATOR = System.getProperty("line.separator", "\n");

	public static final String CREATE = "CREATE OR REPLACE ";
	public static final String DROP = "DROP ";
	public static final String PREFIX_NAME = "VIEW VW_C2O_";
	public static final String PREFIX_NAME_IS_EXIST = "VIEW IF EXISTS VW_C2O_";
	public static final String COLUMN_VIEW = " (ID,CLASS_ID,OBJECT_ID,TARGET_ID,QUAL,LOGGING) as ";

	public static String generateDropViewC2O(String tableName) {
		StringBuilder viewScript = new StringBuilder();
		viewScript.append(DROP);
		viewScript.append(PREFIX_NAME_IS_EXIST + tableName);
		viewScript.append(";");
		viewScript.append(LINE_SEPARATOR);

		return viewScript.toString();
	}

	/**
	 * Returns "" when the list is empty or every entry has a temp type. Sorts the caller's list in
	 * place. With a model given, entries whose table or column is not in it are left out.
	 */
	public static String generateDDLViewC2O(String tableName, List<ViewC2OData> dataViewC2O, Database dbModel) {
		StringBuilder viewScript = new StringBuilder();
		if (dataViewC2O.isEmpty()) {
			return viewScript.toString();
		}

		viewScript.append(CREATE);
		viewScript.append(PREFIX_NAME + tableName);
		viewScript.append(LINE_SEPARATOR);
		viewScript.append(ViewC2OUtils.COLUMN_VIEW);
		viewScript.append(LINE_SEPARATOR);
		// Only tested for null: it marks that a SELECT has been written, so UNION ALL goes before
		// each later one.
		String classId = null;
		/**
		 * сортируем по имени таблицы
		 */
		Comparator<ViewC2OData> compare = (ViewC2OData v1, ViewC2OData v2) -> {
			return v1.getTableName().compareTo(v2.getTableName());
		};
		// Fixes the UNION order by table name whatever the input order.
		Collections.sort(dataViewC2O, compare);
		StringBuilder dataViewC2OScript = new StringBuilder();
		for (ViewC2OData view : dataViewC2O) {
			// Rows with a temp type are skipped; without a model, no existence check is done.
			if (view.getTempType() == null && (dbModel == null || existsInModel(dbModel, view))) {
				if (classId != null) {
					dataViewC2OScript.append(LINE_SEPARATOR);
					dataViewC2OScript.append("UNION ALL ");
					dataViewC2OScript.append(LINE_SEPARATOR);
				}
				dataViewC2OScript.append(view.generateSelectScript());
				classId = view.getTargetClassId();
			}
		}
		// If the filter dropped every row, no header-only statement is returned.
		if (dataViewC2OScript.length() == 0) {
			return "";
		}
		viewScript.append(dataViewC2OScript);
		viewScript.append(";");
		viewScript.append(LINE_SEPARATOR);

		return viewScript.toString();
	}

	private static boolean existsInModel(Database dbModel, ViewC2OData view) {
		Table table = dbModel.findTable(view.getTableName(), false);
		// The quotes added by setColumnName are stripped before the lookup; both lookups ignore
		// case.
		return table != null && table.findColumn(view.getColumnName().replace("\"", ""), false) != null;
	}
}
