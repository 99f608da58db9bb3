package org.apache.ddlutils.model;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.ddlutils.DatabaseElement;

/**
 * Represents a single line of source of a logic element.
 *
 */

public class Line extends DatabaseElement implements Cloneable, Serializable {

	/**
	 * Unique ID for serializable class
	 */
	private static final long serialVersionUID = -6126664998876810093L;

	/** The Java name of the line. */
	private String _javaName;

	/** The number of the line */
	private Integer _line;
	
	/** The text of the line. */
	private String _text;

	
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
		if (obj instanceof Line) {
			Line _other = (Line) obj;
			EqualsBuilder _eq = new EqualsBuilder();
			// Two lines are equal only when both number and normalized text match.
			_eq.append(this.getLine(), _other.getLine());
			_eq.append(this.getText(), _other.getText());
			return _eq.isEquals();
		}
		else {
			return false;
		}
	}

	public int hashCode() {
		HashCodeBuilder _hcb = new HashCodeBuilder(17, 37);
		_hcb.append(this.getLine());
		_hcb.append(this.getText());
		return _hcb.toHashCode();
	}

	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append("Line [line=");
		result.append(this.getLine());
		result.append("]");
		return result.toString();
	}

	public String toVerboseString(boolean isCheckMode) {
		StringBuffer result = new StringBuffer();
		result.append("Line Item [line=");
		result.append(this.getLine());
		result.append("; text=");
		result.append(this.getText());
		result.append("]");
		return result.toString();
	}
	
	/**
	 * Get the number of the line.
	 * @return Line
	 */
	public Integer getLine() {
		return _line;
	}
	 /**
	      * Set the number of the line.
	      * @param line
	      */
	public void setLine(Integer line) {
        _line = line;
    }

	/**
	 * Get the text of the line
	 * @return
	 */
	public String getText() {
		return _text;
	}
	
	/**
	 * Set the text, removing double quotes and contracting spaces.
	 * @param text
	 */
	public void setText(String text) {
        // Text must not be null. Double quotes are removed and spaces contracted before storing,
        // so equals compares the normalized text.
        _text = text.replaceAll("\"", "");
        _text = trimSpaces(_text);
	}

	/**
	 * Return true if line should be further processed. In essence strip empty lines
	 * @return
	 */
	public boolean shouldBeProcessed() {
	    boolean shouldBeProcessed=true;
	    
	    // After setText this is effectively an empty check, since setText already trimmed the
	    // text. Logic.addLine drops lines for which this returns false.
	    if (this.getText().trim().equals("")) {
	        shouldBeProcessed=false;
	    }
	    return shouldBeProcessed;
	}

	public String getName() {
		// Requires the line number to be set, which Logic.addLine does; otherwise this throws a
		// NullPointerException.
		return this.getLine().toString();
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
	public void createAlterScript(List corrections,
			DatabaseElement expectedValue) {
		
	}

	@Override
	public void createAddScript(List corrections) {
		
	}

	@Override
	public void createDropScript(List corrections) {
		
	}
}
