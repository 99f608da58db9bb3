/*
 * Constant Oracle object type names; Logic embeds three of them in its source query filter and in
 * isValidType.
 */
package org.apache.ddlutils.model;

/**
 * Type codes for oracle elements.
 */
public interface OracleTypes {

	/**
	 * These three must match the database type strings exactly, since comparisons use equals.
	 */
	String LOGIC_PACKAGE_BODY = "PACKAGE BODY";
	String LOGIC_FUNCTION = "FUNCTION";
	String LOGIC_PROCEDURE = "PROCEDURE";
	
	String TRIGGER = "TRIGGER";
	
	String VIEW = "VIEW";

	String TYPE = "TYPE";

}
