package org.apache.ddlutils.model;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.ddlutils.DatabaseElement;

/**
 * Represents Privileges.
 *
 */

public class Privilege extends DatabaseElement implements Cloneable, Serializable {

	/**
	 * Unique ID for serializable class
	 */
	private static final long serialVersionUID = -6123664998874310093L;

	/** The Java name of the privilege. */
	private String _javaName;

	/** The name of the privilege. */
	private String _privilege;

	/** The rest of the data */
	private String _admin_option;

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
		if (obj instanceof Privilege) {
			Privilege _other = (Privilege) obj;
			EqualsBuilder _eq = new EqualsBuilder();
			// A privilege is identified by its privilege text and admin option only; the Java name
			// is not compared.
			_eq.append(this.getPrivilege(), _other.getPrivilege());
			_eq.append(this.getAdmin_option(), _other.getAdmin_option());
			return _eq.isEquals();
		}
		else {
			return false;
		}
	}

	public int hashCode() {
		HashCodeBuilder _hcb = new HashCodeBuilder(17, 37);
		_hcb.append(this.getPrivilege());
		_hcb.append(this.getAdmin_option());
		return _hcb.toHashCode();
	}

	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append("Privilege [privilege=");
		result.append(this.getPrivilege());
		result.append("]");
		return result.toString();
	}

	public String toVerboseString(boolean isCheckMode) {
		StringBuffer result = new StringBuffer();
		result.append("Privilege [privilege=");
		result.append(this.getPrivilege());
		result.append("; admin_option=");
		result.append(this.getAdmin_option());
		result.append("]");
		return result.toString();
	}

	/**
	 * The SQL select statement to read the system privileges of the user.
	 * 
	 * @return The SQL
	 */

	public static String getSelectStatement() {
		// Reads the current user's system privileges, sorted so that lists from two databases can
		// be compared in the same order.
		return
			"SELECT PRIVILEGE," +
			" ADMIN_OPTION" +
			" FROM USER_SYS_PRIVS" +
			" ORDER BY PRIVILEGE, ADMIN_OPTION";
	}


	public String getPrivilege() {
		return _privilege;
	}

	public void setPrivilege(String string) {
		_privilege = string;
	}

	public String getAdmin_option() {
		return _admin_option;
	}

	public void setAdmin_option(String string) {
		_admin_option = string;
	}

	
	/**
	 * @return the privilege
	 */
	public String getName() {
		// The privilege text doubles as the name, so getIdentifier shows it unless Helper reports
		// it as generated.
		return this.getPrivilege();
	}

	
	//These aren't needed here
	@Override
	public void prepareForCheck(boolean isActualValue) {
		
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public String getStatus() {
		return "";
	}

	@Override
	public void createAlterScript(List corrections, DatabaseElement expectedValue) {
			
	}

	@Override
	public void createAddScript(List corrections) {
		
	}

	@Override
	public void createDropScript(List corrections) {
		
	}

}
