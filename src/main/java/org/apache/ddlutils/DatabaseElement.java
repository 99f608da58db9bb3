package org.apache.ddlutils;

import java.util.List;

import org.apache.ddlutils.util.Helper;

/**
 * Root of all elements that deal with a JDBC database.
 */
public abstract class DatabaseElement {

    /*
     * Return true if the status of the code object is OK
     */
    abstract public boolean isValid();

    /* 
     * Returns the status. 
     */
    abstract public String getStatus();
    
	/**
	 * Returns the name of the element
	 * @return
	 */
	public abstract String getName();
	
	/**
	 * Returns a (verbose) String that includes all relevant aspects of this element.
	 * @param isCheckMode       Is this invoked when the database is checked (only then it is allowed to normailize the returned String)
	 * @return
	 */
	public abstract String toVerboseString(boolean isCheckMode);
	
	/**
	 * Prepares the state of the class for check with expected values:
	 * Strip/replace unimportant/non-matching parts.
	 * @param isActualValue indicated whether this is the actual (database) or expected value 
	 */
	public abstract void prepareForCheck(boolean isActualValue);

	/**
	 * Trim white space from both ends of a string,
	 * and contract multiple spaces in white-space to a single space
	 * @param input string
	 * @return trimmedString
	 */
	public String trimSpaces(String input) {
	    // Null passes through unchanged, so callers may feed nullable columns straight in.
	    if(input == null) {
	        return null;
	    }
	    String trimmedInput = input.trim();		//Remove whitespce at begin and end
	    // Needs a loop because one replaceAll pass only halves runs of spaces: "a   b" becomes "a
	    // b", then "a b". After trim the string cannot start with a space, so "> 0" still finds
	    // every run. Only spaces are contracted; inner tabs stay.
	    while(trimmedInput.indexOf("  ") > 0) {
	    	trimmedInput = trimmedInput.replaceAll("  ", " ");
	    }
	    return trimmedInput;
	}

	/**
	 * Remove any single peace of white space from a string,
	 * @param input string
	 * @return string without any whitespace
	 */
	public String removeSpaces(String input) {
	    if(input == null) {
	        return null;
	    }
	    // Example: " a b  c " gives "abc". Only space characters are removed; tabs and newlines
	    // inside the text stay.
	    String trimmedInput = input.trim();		//Remove whitespce at begin and end
	    while(trimmedInput.indexOf(" ") > 0) {
	    	trimmedInput = trimmedInput.replaceAll(" ", "");
	    }
	    return trimmedInput;
	}


	/**
	 * Get name to display in search/view purposes.
	 * @return
	 */
	public String getIdentifier() {
		// Names that Helper reports as generated fall back to the check-mode verbose string, so
		// the element is identified by its contents rather than its name.
		if (!Helper.isGeneratedName(this.getName())) {
			return this.getName();
		} else {
			return toVerboseString(true);
		}
	}
	
    /**
     * Adjust value for effects like removal of non-printable characters
     * @param value
     * @return adjusted value
     */
    public String adjustValue(String value) {
        if(value != null) {
        	// \p{Print} in java.util.regex is ASCII only, so tabs, line breaks and every non-ASCII
        	// character are removed: "a\tb" becomes "ab".
        	value = value.replaceAll("[^\\p{Print}]", "");
        }

    	return value;
    }

    /**
     * Create a script for turning this element into the expected element
     * @param corrections
     * @param expectedValue
     */
    abstract public void createAlterScript(List corrections, DatabaseElement expectedValue);
    
    /**
     * Create a script for adding an element with these settings
     * @param corrections
     */
    abstract public void createAddScript(List corrections); 
    
    /**
     * Create a script for dropping this element
     * @param corrections
     */
    abstract public void createDropScript(List corrections);
    	
}
