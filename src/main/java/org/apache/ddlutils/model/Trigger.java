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
 * Represents a database trigger.
 */
public class Trigger extends DatabaseElement implements Cloneable, Serializable
{
    /** Unique ID for serialization purposes. */
    private static final long serialVersionUID = -613859988743188093L;
    
    /** The Java name of the trigger. */
    private String _javaName;

    /** The name of the trigger. */
    private String _name;
    
    /**
     * Compared in equals and hashCode; isValid expects exactly "VALID" here.
     */
    private String _status;

    
    /** The sources which this trigger consist of. */
    private ArrayList _lines = new ArrayList();
    
    /**
     * Next number handed out by addLine, starting at 0. Removing lines never lowers it, so numbers
     * are not reused and remaining lines are not renumbered.
     */
    private int lineIndex = 0;
    /**
     * The trailing space makes the keyword match only when a space follows it.
     */
    private static final String TRIGGER = "TRIGGER ";
    
    /**
     * Adds the line to this trigger, numbering it and stripping everything
     * up to and including the TRIGGER keyword.
     * 
     * @param line The line
     */
    public void addLine(Line line)
    {
        // Null lines, and lines whose shouldBeProcessed is false, are dropped without taking a
        // number.
        if ((line != null) && line.shouldBeProcessed()) 
        {
        	// The number is the position among accepted lines: the third accepted line gets 2.
        	line.setLine(lineIndex);
        	
        	String triggerText = line.getText();
            // The search is on an upper-cased copy, so any casing of the keyword matches.
            if ((triggerText != null) && (triggerText.toUpperCase().contains(TRIGGER))) 
            {
    			// Only the first occurrence counts. "create or replace trigger EMP_BI" becomes
    			// "EMP_BI".
    			int start = triggerText.toUpperCase().indexOf(TRIGGER);
    			triggerText = triggerText.substring(start + TRIGGER.length());                        
    			line.setText(triggerText);
            }
            
            
        	this._lines.add(line);
        	lineIndex++;
        }            
    }    
    
    /**
     * Unlike addLine(Line), this overload needs a non-null line, because it reads the text before
     * any null check.
     */
    public void addLine(Line line, String schema) 
    {
        String triggerText = line.getText();
        if ((triggerText != null) && (triggerText.contains(schema))) 
        {
			// Every "schema." prefix is removed before numbering and keyword stripping. With
			// schema "HR", "ON HR.EMP" becomes "ON EMP".
			triggerText = triggerText.replace(schema + ".", "");                        
			line.setText(triggerText);
        }        
        
        addLine(line);
    }    

    /**
     * Returns the lines.
     * 
     * @return The lines
     */
    public Line[] getLines()
    {
        // Returns a new array. Changing the array leaves this trigger unchanged, but the Line
        // objects are shared.
        return (Line[])_lines.toArray(new Line[_lines.size()]);       
    }    

    /**
     * Returns the line at the specified position.
     * 
     * @param idx The position of the line
     * @return The line
     */
    public Line getLine(int idx) {
        // Throws IndexOutOfBoundsException outside 0..size-1.
        return (Line)_lines.get(idx);
    }

    
    /**
     * Removes the given line.
     * 
     * @param line The line to remove
     */
    public void removeLine(Line line)
    {
        if (line != null) _lines.remove(line);
    }

    
    /**
     * Removes the line at the specified position.
     * 
     * @param idx The position of the line to remove
     */
    public void removeLine(int idx)
    {
        _lines.remove(idx);
    }
    
    
    /**
     * Finds the line with the given Line index.
     * 
     * @param sline The line index
     * @param caseSensitive Whether the case-sensitive comparison is used
     * @return The line or <code>null</code> if there is no such line
     */
    public Line findLine(String sline, boolean caseSensitive) {
        for (Iterator iter = _lines.iterator(); iter.hasNext();) {
            Line line = (Line) iter.next();

            if (caseSensitive) {
                if (line.getName().equals(sline)) return line;
            }
            else {
                if (line.getName().equalsIgnoreCase(sline)) return line;
            }
        }
        return null;
    }

    
    /**
     * Adds the given collection of lines to the trigger.
     * Note that there is no checking for duplicates.
     *
     * @param lines The lines to add
     */
    public void addLines(Collection lines) {
        for (Iterator it = lines.iterator(); it.hasNext();) {
            // Each element goes through addLine, so it is filtered and numbered. Any non-Line
            // element throws ClassCastException.
            addLine((Line) it.next());
        }
    }
    
    
    /**
     * Returns the name of the trigger.
     * 
     * @return The name
     */
    public String getName()
    {
        return _name;
    }

    
    /**
     * Sets the name of the trigger.
     * 
     * @param name The name
     */
    public void setName(String name)
    {
        this._name = name;
    }

    
    /**
     * Returns the java name of the trigger.
     * 
     * @return The java name
     */
    public String getJavaName()
    {
        return _javaName;
    }

    
    /**
     * Sets the java name of the trigger.
     * 
     * @param javaName The java name
     */
    public void setJavaName(String javaName)
    {
        _javaName = javaName;
    }

    
    /**
     * Returns whether this trigger is equal to the given object according
     * to their name and status.
     * 
     * @param obj The object to compare with
     * @return <code>true</code> if the objects are equal
     */
    public boolean equals(Object obj)
    {
        // Only name and status count. Lines and the java name are ignored, and hashCode uses the
        // same two fields.
        if (obj instanceof Trigger)
        {
            Trigger other = (Trigger)obj;
            EqualsBuilder comparator = new EqualsBuilder();

            comparator.append(_name, other._name);
            comparator.append(_status, other._status);

            return comparator.isEquals();
        }
        else
        {
            return false;
        }
    }

    
    /**
     * If two triggers are equal, then they will most likely have equal hashcodes.
     * 
     * @return The hashcode value
     */
    public int hashCode()
    {
        HashCodeBuilder builder = new HashCodeBuilder(17, 27);

        builder.append(_name);
        builder.append(_status);
            
        return builder.toHashCode();
    }

    
    public String toString()
    {
        StringBuffer result = new StringBuffer();

        result.append("Trigger [name=");
        result.append(getName());
        result.append("]");

        return result.toString();
    }    

    
    public String toVerboseString(boolean isCheckMode) {
    	
        StringBuffer result = new StringBuffer();

        result.append("Trigger [name=");
        result.append(getName());
        result.append("; status=");
        result.append(getStatus());
        result.append("; lines=");
        // Each line is rendered with its own verbose form, preceded by a space.
        for (int idx = 0; idx < getLines().length; idx++) {
        	result.append(" ");
        	result.append((getLine(idx)).toVerboseString(isCheckMode));
        }	        
        result.append("]");

        return result.toString();
    }    

    public static String getSelectStatement() {

		// Rows are sorted by name, then line, so a reader can group consecutive rows per trigger
		// and add them in source order.
		return   "SELECT SOURCE.NAME, SOURCE.LINE, SOURCE.TEXT, OBJECT.STATUS " + 
		         "FROM USER_SOURCE SOURCE, USER_OBJECTS OBJECT " +
				 "WHERE OBJECT.OBJECT_NAME = SOURCE.NAME AND OBJECT.OBJECT_TYPE = SOURCE.TYPE " +
				 "AND SOURCE.TYPE =    'TRIGGER' " +
		         "ORDER BY SOURCE.NAME, SOURCE.LINE";
		         
    }

    public String getStatus() {
  		return _status;
  	}

  	public void setStatus(String status) {
		this._status = status;
	}

  	public void prepareForCheck(boolean isActualValue) {
	}
    
  	public boolean isValid() {
  		// Throws NullPointerException if no status was set.
  		return getStatus().equals("VALID");
  	}
  	
  	public static boolean isValidType(String type) {
  		// Exact, case-sensitive match. A null type throws NullPointerException.
  		if (type.equals(OracleTypes.TRIGGER)) {
  				return true;
  		}
  		return false;
  	}    
    
	public void createAlterScript(List corrections, DatabaseElement databaseElement) {
	}

	public void createAddScript(List corrections) {
	}
    
	public void createDropScript(List corrections) {
	}    

}
