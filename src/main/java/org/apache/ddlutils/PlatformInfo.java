package org.apache.ddlutils;

import java.util.HashMap;
import java.util.Map;

import org.apache.ddlutils.pck.PckObject;
import org.apache.ddlutils.util.ActionMode;

/**
 * The settings of a platform and of the current run: identifier delimiters, native types and the
 * run's mode, read by the builder and the comparator.
 */
public class PlatformInfo {
    private boolean delimitedIdentifiersSupported;
    private String delimiterToken = "\"";
    private String delimiterColumnToken = "\"";
    private boolean tempTableAsDdl;
    private boolean skipExistsUserIndexConstraints;
    private ActionMode applyMode;
    private Map<String, PckObject> infoFromPck = new HashMap<>();
    private final Map<Integer, String> nativeTypes = new HashMap<>();

    public void setDelimitedIdentifiersSupported(boolean delimitedIdentifiersSupported) {
        this.delimitedIdentifiersSupported = delimitedIdentifiersSupported;
    }

    /** The quote of table names. */
    public String getDelimiterToken() {
        return delimiterToken;
    }

    public void setDelimiterToken(String delimiterToken) {
        this.delimiterToken = delimiterToken;
    }

    /** The quote of column names; empty means a column is quoted only when its name needs it. */
    public String getDelimiterColumnToken() {
        return delimiterColumnToken;
    }

    public void setDelimiterColumnToken(String delimiterColumnToken) {
        this.delimiterColumnToken = delimiterColumnToken;
    }

    /** Whether the CREATE statements of temporary tables are collected instead of run. */
    public boolean isTempTableAsDdl() {
        return tempTableAsDdl;
    }

    public void setTempTableAsDdl(boolean tempTableAsDdl) {
        this.tempTableAsDdl = tempTableAsDdl;
    }

    public boolean isSkipExistsUserIndexConstraints() {
        return skipExistsUserIndexConstraints;
    }

    public void setSkipExistsUserIndexConstraints(boolean skipExistsUserIndexConstraints) {
        this.skipExistsUserIndexConstraints = skipExistsUserIndexConstraints;
    }

    /** The run's mode object itself, so later changes of its flags are seen. */
    public ActionMode getApplyMode() {
        return applyMode;
    }

    public void setApplyMode(ActionMode applyMode) {
        this.applyMode = applyMode;
    }

    public Map<String, PckObject> getInfoFromPck() {
        return infoFromPck;
    }

    public void setInfoFromPck(Map<String, PckObject> infoFromPck) {
        this.infoFromPck = infoFromPck;
    }

    public void addNativeTypeMapping(int jdbcTypeCode, String nativeType) {
        nativeTypes.put(jdbcTypeCode, nativeType);
    }

    /** The database type for a JDBC type code ({@link java.sql.Types}), or null. */
    public String getNativeType(int jdbcTypeCode) {
        return nativeTypes.get(jdbcTypeCode);
    }
}
