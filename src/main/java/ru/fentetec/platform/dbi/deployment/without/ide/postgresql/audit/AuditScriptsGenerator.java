package ru.fentetec.platform.dbi.deployment.without.ide.postgresql.audit;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import ru.fentetec.platform.dbi.deployment.without.ide.DbiRuntimeException;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.DbiConnectionUtils;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.FTDataVersion;

/**
 * The audit schema aud: table aud.values_log, where logvals() writes the logged values, range
 * partitioned by month on its time column.
 */
public final class AuditScriptsGenerator {

    private static final String LINE_SEPARATOR = System.lineSeparator();

    private static final String CREATE_AUDIT = "CREATE SCHEMA IF NOT EXISTS aud;" + LINE_SEPARATOR
            + "CREATE TABLE IF NOT EXISTS aud.values_log (" + LINE_SEPARATOR
            + "  time     TIMESTAMP(6) NOT NULL DEFAULT localtimestamp," + LINE_SEPARATOR
            + "  obj_id   VARCHAR(128)," + LINE_SEPARATOR
            + "  audsid   NUMERIC," + LINE_SEPARATOR
            + "  user_id  VARCHAR(70)," + LINE_SEPARATOR
            + "  qual     VARCHAR(700)," + LINE_SEPARATOR
            + "  base_id  VARCHAR(16)," + LINE_SEPARATOR
            + "  value    VARCHAR(4000)," + LINE_SEPARATOR
            + "  class_id VARCHAR(16)" + LINE_SEPARATOR
            + ") PARTITION BY RANGE (time);" + LINE_SEPARATOR
            + "CREATE INDEX IF NOT EXISTS values_log_obj_id ON aud.values_log (obj_id);" + LINE_SEPARATOR;

    private static final String CREATE_PARTITION = "CREATE TABLE IF NOT EXISTS aud.values_log_%s PARTITION OF aud.values_log"
            + " FOR VALUES FROM ('%s') TO ('%s');";

    /**
     * Partitions are made for the current month and this many months ahead.
     */
    private static final int MONTHS_AHEAD = 12;

    private AuditScriptsGenerator() {
    }

    /**
     * The monthly partitions from the database's current month on; existing ones are kept. A FT Data
     * server with automatic partitioning makes them itself, so it gets none.
     */
    public static List<String> detDdlcreatePartsAud(DataSource destDataSource) {
        List<String> result = new ArrayList<>();
        try (Connection connection = destDataSource.getConnection(); Statement st = connection.createStatement()) {
            String version = DbiConnectionUtils.findVersion(connection, "select", "version()");
            if (FTDataVersion.isFTDataWithAutomaPartition(version, destDataSource)) {
                return result;
            }
            LocalDate month;
            try (ResultSet rs = st.executeQuery("select cast(date_trunc('month', current_date) as date)")) {
                rs.next();
                month = rs.getDate(1).toLocalDate();
            }
            for (int i = 0; i <= MONTHS_AHEAD; i++, month = month.plusMonths(1)) {
                result.add(String.format(CREATE_PARTITION, month.format(DateTimeFormatter.ofPattern("yyyyMM")), month, month.plusMonths(1)));
            }
        } catch (SQLException e) {
            throw new DbiRuntimeException(e);
        }
        return result;
    }

    /**
     * The audit schema, its table and the first partitions, for the script of an empty database.
     */
    public static String getDdlInitAud(DataSource destDataSource) {
        return CREATE_AUDIT + String.join(LINE_SEPARATOR, detDdlcreatePartsAud(destDataSource));
    }
}
