package ru.fentetec.platform.dbi.deployment.without.ide.utils;

/**
 * Database kind of a connection; the lower-cased name is the archive's scripts folder.
 */
public enum ConnectType {
    POSTGRESQL,
    ORACLE;

    /**
     * As DbiConnectionUtils.createDataSource decides: a url containing "oracle" is Oracle, any other (also null) PostgreSQL.
     */
    public static ConnectType getConnectTypeFromUrl(String url) {
        return url != null && url.contains("oracle") ? ORACLE : POSTGRESQL;
    }

    public static boolean isOracle(ConnectType connectType) {
        return connectType == ORACLE;
    }
}
