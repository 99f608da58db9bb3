package org.apache.ddlutils.model;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.ddlutils.DatabaseElement;

/**
 * Represents a database view.
 */
public class View extends DatabaseElement implements Cloneable, Serializable
{
    /** Unique ID for serialization purposes. */
    private static final long serialVersionUID = -6126334998874310093L;
    
    /** The Java name of the view. */
    private String _javaName;

    /** The name of the view. */
    private String _name;
    /**
     * Only equals and hashCode read this stored value. getText_length derives the length from the
     * text instead.
     */
    private Integer _text_length;
    private String _status;
    private String _text;

   
    /**
     * Returns the name of the view.
     * 
     * @return The name
     */
    public String getName()
    {
        return _name;
    }
    
    
    /**
     * Sets the name of the view.
     * 
     * @param name The name
     */
    public void setName(String name)
    {
        this._name = name;
    }
    
    
    /**
     * Returns the java name of the view.
     * 
     * @return The java name
     */
    public String getJavaName()
    {
        return _javaName;
    }
    
    
    /**
     * Sets the java name of the view.
     * 
     * @param javaName The java name
     */
    public void setJavaName(String javaName)
    {
        _javaName = javaName;
    }
    
    
    /**
     * Returns whether this view is equal to the given object according
     * to its name, text length, status and text.
     * 
     * @param obj The object to compare with
     * @return <code>true</code> if the views are equal
     */
    public boolean equals(Object obj)
    {
        if (obj instanceof View)
        {
            View other = (View)obj;
            EqualsBuilder comparator = new EqualsBuilder();

            // All four fields must match, including the stored length and the text after
            // trimSpaces.
            comparator.append(_name, other._name);
            comparator.append(_text_length, other._text_length);
            comparator.append(_status  , other._status  );
            comparator.append(_text  , other._text  );
            
            return comparator.isEquals();
        }
        else
        {
            return false;
        }
    }
    
    
    /**
     * If two views are equal, then they will most likely have equal hashcodes.
     * 
     * @return The hashcode value
     */
    public int hashCode()
    {
        HashCodeBuilder builder = new HashCodeBuilder(17, 37);

        builder.append(_name);
        builder.append(_text_length);
        builder.append(_status);
        builder.append(_text);
        
        return builder.toHashCode();
    }
    
    
    public String toString()
    {
        StringBuffer result = new StringBuffer();

        result.append("View [name=");
        result.append(getName());
        result.append("]");

        return result.toString();
    }
    
    
    public String toVerboseString(boolean isCheckMode) {
    	
        StringBuffer result = new StringBuffer();

        result.append("View [name=");
        result.append(getName());
        result.append("; text_length=");
        result.append(getText_length());
        result.append("; status=");
        result.append(getStatus());
        result.append("; text=");
        // getText_length above throws NullPointerException when no text is set, so this method
        // does too.
        result.append(getText());
                
        result.append("]");

        return result.toString();
    }    
    
    
    public static String getSelectStatement() {

		// One row per view, joined to its object entry for the status, sorted by view name.
		return   "SELECT V.VIEW_NAME, V.TEXT_LENGTH, O.STATUS, V.TEXT " + 
		         "FROM USER_VIEWS V, USER_OBJECTS O " + 
		         "WHERE V.VIEW_NAME = O.OBJECT_NAME " +
		         "ORDER BY V.VIEW_NAME";
		         
    }

	// The length is computed from the current text, not taken from the stored value.
	public Integer getText_length() {
		// Throws NullPointerException when no text has been set.
		return getText().length();
	}


	public void setText_length(Integer text_length) {
		this._text_length = text_length;
	}


	public String getText() {
		return _text;
	}


	public void setText(String text) {
		// The text is stored after trimSpaces, so getText and equals work on that form rather than
		// the raw input.
		this._text = trimSpaces(text);		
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
  		if (type.equals(OracleTypes.VIEW)) {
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
