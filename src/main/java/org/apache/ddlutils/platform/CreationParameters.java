package org.apache.ddlutils.platform;

/**
 * Extra parameters handed to every change handler while the SQL of a change list is built.
 */
public class CreationParameters {
}
