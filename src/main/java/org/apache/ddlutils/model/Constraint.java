package org.apache.ddlutils.model;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.ddlutils.DatabaseElement;
import org.apache.ddlutils.util.Helper;

/**
 * Represents constraints for a table.
 */

public class Constraint extends DatabaseElement implements Cloneable, Serializable, Comparable {

	/**
	 * Unique ID for serializable class
	 */
	private static final long serialVersionUID = -6126348998874310093L;

	/** The Java name of the constraint. */
	private String _javaName;

	/** The name of the constraint. */
	private String _name;

	/** The type of the constraint. */
	private String _type;

	/** The rest of the data */
	private String _search_condition;
	/**
	 * These columns are filled from getSelectStatement. They take part in equals, hashCode and
	 * toVerboseString, except _rely, which toVerboseString shows but equals and hashCode ignore.
	 */
	private String _r_constraint_name;
	private String _delete_rule;
	private String _status;
	private String _deferrable;
	private String _deferred;
	private String _validated;
	private String _generated;
	private String _bad;
	private String _rely;
	private String _index_name;
	private String _invalid;
	private String _view_related;
	/**
	 * Not part of equals or hashCode; it is used only for the generated scripts and their remarks.
	 */
	private String _tableName;

	
	/**
	 * Connect to a table
	 * @return
	 */
	public String getTableName() {
		return _tableName;
	}

	public void setTableName(String tableName) {
		_tableName = tableName;
	}	
	
	
	/**
	 * Get the name (corresponding to the database).
	 * @return The name
	 */
	public String getName() {
		return _name;
	}
    
	/**
     * Set the name (corresponding to the database).
     * @param string
     */
    public void setName(String string) {
        _name = string;
    }

	/**
	 * Get the name as it is to be used in the Java code.
     * @return The name
     */
    public String getJavaName() {
        return _javaName;
    }

    /**
     * Set the name as it is to be used in the Java code.
     * @param string
     */
    public void setJavaName(String string) {
        _javaName = string;
    }
 
	
	public boolean equals(Object obj) {
		if (obj instanceof Constraint) {
			Constraint _other = (Constraint) obj;
			EqualsBuilder _eq = new EqualsBuilder();
			// The search condition is compared without spaces and the name after Helper
			// adjustment, so formatting differences do not make constraints unequal. The table
			// name, Java name and rely flag are not compared.
			_eq.append(Helper.getAdjustedName(this.getName()), Helper.getAdjustedName(_other.getName()));
			_eq.append(this.getType(), _other.getType());
			_eq.append(removeSpaces(_search_condition), removeSpaces(_other._search_condition));
			_eq.append(_r_constraint_name, _other._r_constraint_name);
			_eq.append(_delete_rule, _other._delete_rule);
			_eq.append(_status, _other._status);
			_eq.append(_deferrable, _other._deferrable);
			_eq.append(_deferred, _other._deferred);
			_eq.append(_validated, _other._validated);
			_eq.append(_generated, _other._generated);
			_eq.append(_bad, _other._bad);
			_eq.append(_index_name, _other._index_name);
			_eq.append(_invalid, _other._invalid);
			_eq.append(_view_related, _other._view_related);
			return _eq.isEquals();
		}
		else {
			return false;
		}
	}
	
	public int hashCode() {
		HashCodeBuilder _hcb = new HashCodeBuilder(17, 37);
		_hcb.append(Helper.getAdjustedName(this.getName()));
		_hcb.append(this.getType());
		_hcb.append(removeSpaces(_search_condition));
		_hcb.append(_r_constraint_name);
		_hcb.append(_delete_rule);
		_hcb.append(_status);
		_hcb.append(_deferrable);
		_hcb.append(_deferred);
		_hcb.append(_validated);
		_hcb.append(_generated);
		_hcb.append(_bad);
		_hcb.append(_index_name);
		_hcb.append(_invalid);
		_hcb.append(_view_related);
		return _hcb.toHashCode();
	}

	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append("Constraint [name=");
		result.append(Helper.getAdjustedName(this.getName()));
		result.append("; type=");
		result.append(this.getType());
		result.append("]");
		return result.toString();
	}

	/**
	 * The "name=" prefix is appended outside trimSpaces; everything after it has runs of spaces
	 * contracted. In check mode the search condition also loses all spaces, so two conditions that
	 * differ only in spacing print the same.
	 */
	public String toVerboseString(boolean isCheckMode) {
		StringBuffer result = new StringBuffer();
		result.append("Constraint [name=");
		StringBuffer res = new StringBuffer();
		res.append(Helper.getAdjustedName(this.getName()));
		res.append("; r_constraint_name=");
		res.append(Helper.getAdjustedName(this.getR_constraint_name()));
		res.append("; type=");
		res.append(this.getType());
		res.append("; delete_rule=");
		res.append(this.getDelete_rule());
		res.append("; status=");
		res.append(this.getStatus());
		res.append("; deferrable=");
		res.append(this.getDeferrable());
		res.append("; deferred=");
		res.append(this.getDeferred());
		res.append("; bad=");
		res.append(this.getBad());
		res.append("; rely=");
		res.append(this.getRely());
		res.append("; index_name=");
		res.append(Helper.getAdjustedName(this.getIndex_name()));
		res.append("; invalid=");
		res.append(this.getInvalid());
		res.append("; view_related=");
		res.append(this.getView_related());
		// This local shadows the field; the field itself is never changed here.
		String _search_condition = this.getSearch_condition();
		if (isCheckMode) {
			_search_condition = this.removeSpaces(this.getSearch_condition());
		}
		res.append("; search_condition=");
		res.append(_search_condition);
		result.append(trimSpaces(res.toString()));
		result.append("]");
		return result.toString();
	}


	public String getSearch_condition() {
		return _search_condition;
	}

	public void setSearch_condition(String string) {
		_search_condition = string;
	}

	public String getR_constraint_name() {
		return _r_constraint_name;
	}

	public void setR_constraint_name(String string) {
		_r_constraint_name = string;
	}

	public String getDelete_rule() {
		return _delete_rule;
	}

	public void setDelete_rule(String string) {
		_delete_rule = string;
	}

	public String getStatus() {
		return _status;
	}

	public void setStatus(String string) {
		_status = string;
	}

	public String getDeferrable() {
		return _deferrable;
	}

	public void setDeferrable(String string) {
		_deferrable = string;
	}

	public String getDeferred() {
		return _deferred;
	}

	public void setDeferred(String string) {
		_deferred = string;
	}

	public String getValidated() {
		return _validated;
	}

	public void setValidated(String string) {
		_validated = string;
	}

	public String getGenerated() {
		return _generated;
	}

	public void setGenerated(String string) {
		_generated = string;
	}

	public String getBad() {
		return _bad;
	}

	public void setBad(String string) {
		_bad = string;
	}

	public String getRely() {
		return _rely;
	}

	public void setRely(String string) {
		_rely = string;
	}

	public String getIndex_name() {
		return _index_name;
	}

	public void setIndex_name(String string) {
		_index_name = string;
	}

	public String getInvalid() {
		return _invalid;
	}

	public void setInvalid(String string) {
		_invalid = string;
	}

	public String getView_related() {
		return _view_related;
	}

	public void setView_related(String string) {
		_view_related = string;
	}

	
	public String getType() {
		return _type;
	}

	public void setType(String string) {
		_type = string;
	}

	/**
	 * The SQL select statement to read the constraints of a table.
	 * 
	 * @return The SQL
	 */

	public static String getSelectStatement() {
		// Table name is bound at the single "?" parameter. Column order matches the setters used
		// by whoever reads the result set.
		return
			"SELECT CONSTRAINT_NAME," +
			" CONSTRAINT_TYPE," +
			" SEARCH_CONDITION," +
			" R_CONSTRAINT_NAME," +
			" DELETE_RULE," +
			" STATUS," +
			" DEFERRABLE," +
			" DEFERRED," +
			" VALIDATED," +
			"GENERATED," +
			" BAD," +
			" RELY," +
			" INDEX_NAME," +
			" INVALID," +
			" VIEW_RELATED" +
			" FROM USER_CONSTRAINTS CONSTRAINTS" +
			" WHERE CONSTRAINTS.TABLE_NAME=? ";
	}
	
	
	/**
	 * Compares constraints.
	 */
	public int compareTo(Object o) {
			
		Constraint c1 = this;
		Constraint c2 = (Constraint) o;
			
		//Compare string wit type, search condition and name
		String compareString1 = c1.getType() + removeSpaces(c1.getSearch_condition()) + Helper.getAdjustedName(c1.getName());
		String compareString2 = c2.getType() + removeSpaces(c2.getSearch_condition()) + Helper.getAdjustedName(c2.getName());
			
		return compareString1.compareTo(compareString2);
	}

	//These aren't needed here
	@Override
	public void prepareForCheck(boolean isActualValue) {
	}

	@Override
	public boolean isValid() {
		return getStatus().equals("ENABLED"); 
	}
			
    /**
     * Calculates an alter script which have to run so that
     * the actual constraint (= this) will be as similar as possible to the expected constraint (as passed in parameter)
     * An "ALTER" consists of a "DROP" followed by "ADD"; only check constraints are handled.
     */
	public String createAlterScript(Constraint expectedConstraint) {
	    String correction = null;
	    // Only check constraints (type "C") yield a script; for any other type this returns null
	    // and no correction is recorded.
	    if(getType().equals("C")) {
	    	String correctionRemark = "/* Table " + getTableName() + " - Check Constraint " +getName()+" is not as expected */\r\n";
	    	// Verbose strings use isCheckMode false so the remark shows the search condition with
	    	// its original inner spacing.
	    	correctionRemark += "/* - Actual   value: " +this.toVerboseString(false)+"  */\r\n";
	    	correctionRemark += "/* - Expected value: " +expectedConstraint.toVerboseString(false)+"  */\r\n";

	    	// Table, name and condition all come from the expected constraint, so the rebuilt
	    	// constraint matches it rather than the actual one.
	    	String tableName = expectedConstraint.getTableName();
	    	String name = expectedConstraint.getName();
	    	String searchCondition = expectedConstraint.getSearch_condition();
	    	
		    correction = correctionRemark;
	    	// DROP must come before ADD, since both use the same constraint name. Statements and
	    	// remarks are separated by "\r\n".
	    	correction += "ALTER TABLE " +tableName+ " DROP CONSTRAINT " + name + ";"+"\r\n"; 
	    	correction += "ALTER TABLE " +tableName+ " ADD (CONSTRAINT " + name + " CHECK ( "+searchCondition+"));"; 
	    }
	    return correction;
	}
	
	/**
     * Calculates an add script which have to run so that
     * the expected constraint (= this) will be added (if possible)
	 */
	public String createAddScript() {
	    String correction = null;
	    // As with alter, only type "C" produces a script; other types return null.
	    if(this.getType().equals("C")) {
		    String correctionRemark = "/* Table " + getTableName() + " - Check Constraint " +getName()+" is missing */\r\n";
		    correctionRemark += "/* - Expected value: " +this.toVerboseString(false)+"  */\r\n";

	    	String tableName = this.getTableName();
	    	String name = this.getName();
	    	String searchCondition = this.getSearch_condition();
	    	
	    	correction = correctionRemark;
	    	correction += "ALTER TABLE " +tableName+ " ADD (CONSTRAINT " + name + " CHECK ( "+searchCondition+"));"; 
	    }
	    return correction;
	}

	
    /**
     * Create a script for turning this constraint into the expected constraint
     * @param corrections
     * @param expectedValue
     */
	public void createAlterScript(List corrections, DatabaseElement expectedValue) {
	    String correctionScript = createAlterScript((Constraint) expectedValue);
	    // A null script means the type is not handled and nothing is added to the list.
	    if(correctionScript != null) {
	    	corrections.add(correctionScript);
	    }
	}

	
	/**
     * Create a script for adding a constraint with these settings
     */
	public void createAddScript (List corrections){
	    String correctionScript = createAddScript();
	    if(correctionScript != null) {
	    	corrections.add(correctionScript);
	    }
	}

	
    /**
     * Dropping a constraint is not supported; does nothing.
     * @param corrections
     */
	public void createDropScript(List corrections) {	
    }		
}
