package ru.fentetec.platform.dbi.deployment.without.ide;

import java.util.List;

import org.apache.ddlutils.DBIElementException;

/**
 * A deployer: set the connection and options, then call run().
 */
public interface IDeployer {
    void setConnectionDate(String url, String user, String pwd, String owner);

    List<DBIElementException> run();

    void setGenDateTimeJava(boolean isGenDateTimeJava);

    /**
     * Deployers that take no pck file ignore it.
     */
    default void setPckFilePath(String pckFilePath) {
    }
}
