package org.apache.ddlutils.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.ddlutils.DatabaseElement;

/**
 * Represents logic elements.
 *
 */

public class Logic extends DatabaseElement implements Cloneable, Serializable {

	/**
	 * Unique ID for serializable class
	 */
	private static final long serialVersionUID = -6126664998874310093L;

	/** All the lines that constitute the Logic. */
	private ArrayList _lines = new ArrayList();

	/** The number given to the next added line. */
    private int lineIndex = 0;

	
	/** The Java name of the Logic. */
	private String _javaName;

	/** The name of the Logic. */
	private String _name;

	/** The status of the Logic. */
	private String _status;
	
	/** The type of the Logic. */
	private String _type;
	
	
	/**
	 * Adds a new line for the logic; empty lines are skipped
	 * @param line the new line
	 */
	public void addLine(Line line) {
        // Null and blank lines are skipped without taking a number, so numbering counts only kept
        // lines. Example: lines "a", "", "b" get numbers 0 and 1.
        if(line!= null && line.shouldBeProcessed()) {
	        // Any line number already set on the Line is overwritten.
	        line.setLine(lineIndex);
			_lines.add(line);
            lineIndex++;
        }
	}

	/**
	 * Returns the lines for the logic
	 * @return The lines
	 */
	public Line[] getLines() {
		// Returns a new array each call; changes to it do not affect the stored lines.
		return (Line[]) _lines.toArray(new Line[_lines.size()]);
	}

	/**
	 * Returns the specified line of logic
	 * @param idx The line to return
	 * @return The line
	 */
	public Line getLine(int idx) {
        // idx is the list position, not the line number; after a removal the two no longer agree.
        return (Line) _lines.get(idx);
    }

	public void removeLine(Line line) {
		if (line != null) {
			// Removes the first stored line equal by number and text. Remaining lines keep their
			// numbers, and lineIndex is not decremented.
			_lines.remove(line);
		}
	}

	public void removeLine(int idx) {
	    _lines.remove(idx);
    }
    
    /**
     * Finds the specified line of the logic
     * @param line the Line
     * @param caseSensitive <code>false</code> if it's not necessary to pass the exact line
     */
    public Line findLine(String line, boolean caseSensitive) {
        Iterator iter = _lines.iterator();

        while (iter.hasNext()) {
        	Line candidate = (Line)iter.next();

            if (caseSensitive) {
    			if (candidate.getName().equals(line)) {
    				return candidate;
    			}
            }
            else {
    			if (candidate.getName().equalsIgnoreCase(line)) {
    				return candidate;
    			}
            }
        }
        return null;
    }

	/**
	 * Adds the lines for the logic
	 * @param lines The new lines
	 */
    public void addLines(Collection lines) {
		Iterator it = lines.iterator();
		while (it.hasNext()) {
			addLine((Line) it.next());
		}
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
		if (obj instanceof Logic) {
			Logic _other = (Logic) obj;
			EqualsBuilder _eq = new EqualsBuilder();
			// Lines are not compared, so two Logic objects with the same name, status and type are
			// equal whatever their source text.
			_eq.append(_name, _other._name);
			_eq.append(_status, _other._status);
			_eq.append(_type, _other._type);
			return _eq.isEquals();
		}
		else {
			return false;
		}
	}

	public int hashCode() {
		HashCodeBuilder _hcb = new HashCodeBuilder(17, 37);
		_hcb.append(_name);
		_hcb.append(_status);
		_hcb.append(_type);
		return _hcb.toHashCode();
	}

	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append("Logic [name=");
		result.append(getName());
		result.append("]");
		return result.toString();
	}

	public String toVerboseString(boolean isCheckMode) {
		StringBuffer result = new StringBuffer();
		result.append("Logic [type=");
		result.append(this.getType());
		result.append("; name=");
		result.append(this.getName());
		result.append("; status=");
		result.append(this.getStatus());
		result.append("; lines=");
		for (int idx=0; idx<getLines().length; idx++) {
			result.append(" ");
			result.append(getLine(idx).toVerboseString(isCheckMode));
		}
		result.append("]");
		return result.toString();
	}

	/**
	 * The SQL select statement to read the LOGIC.
	 * 
	 * @return The SQL
	 */
	public static String getSelectStatement() {
		// Rows are ordered by type, name and line so that each object's lines arrive consecutively
		// and in source order for addLine.
		return
			"SELECT SOURCE.TYPE, " +
			"SOURCE.NAME, " +
			"SOURCE.LINE, " +
			"SOURCE.TEXT, " +
			"OBJECT.STATUS " +
			"FROM USER_SOURCE SOURCE, USER_OBJECTS OBJECT " +
			"WHERE OBJECT.OBJECT_NAME = SOURCE.NAME AND OBJECT.OBJECT_TYPE = SOURCE.TYPE " +
			"AND SOURCE.TYPE IN " +
			"   ("+
			"'" + OracleTypes.LOGIC_FUNCTION + "', " +
			"'" + OracleTypes.LOGIC_PACKAGE_BODY + "', " +
			"'" + OracleTypes.LOGIC_PROCEDURE + "')" +
			" ORDER BY SOURCE.TYPE, SOURCE.NAME, SOURCE.LINE";
	}

	/**
	 * Returns true if the type is a package body, function or procedure.
	 * @param type
	 * @return
	 */
	public static boolean isValidType(String type) {
		// Type must not be null. Matching is exact and case sensitive against the OracleTypes
		// constants.
		if (    type.equals(OracleTypes.LOGIC_PACKAGE_BODY) ||
				type.equals(OracleTypes.LOGIC_FUNCTION) ||
				type.equals(OracleTypes.LOGIC_PROCEDURE)) {
			return true;
		}
		return false;
	}

	
	public String getStatus() {
		return _status;
	}

	public void setStatus(String string) {
		_status = string;
	}

	public String getType() {
		return _type;
	}

	public void setType(String string) {
		_type = string;
	}

	
	public void prepareForCheck(boolean isActualValue) {
	}

	public boolean isI_UserObject() {
		if (this.getName() != null) {
			// Only names beginning with the exact, case-sensitive prefix "I_" count; a null name
			// gives false.
			return this.getName().startsWith("I_");
		}
		return false;
	}

	@Override
	public boolean isValid() {
		return getStatus().equals("VALID");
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
