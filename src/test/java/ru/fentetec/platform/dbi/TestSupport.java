/*
 * Helpers shared by the database-backed tests: connection settings, data sources bound to a
 * schema, throwaway schemas, SQL execution and queries, resource paths, and zip archives built
 * from resource folders. The settings are resolved once when the class loads. Each helper opens
 * its own connection and closes it before returning, so no state is shared between calls apart
 * from the database itself.
 */
package ru.fentetec.platform.dbi;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.postgresql.ds.PGSimpleDataSource;

import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.DbiDeployerArchive;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.DbiConnectionUtils;

/**
 * The test database (settings dbi.test.url/user/password or DBI_TEST_URL/USER/PASSWORD, defaults: the local PostgreSQL),
 * schemas of one test, and archives built from src/test/resources.
 */
public final class TestSupport {
    /**
     * A system property wins over the environment variable, and that variable wins over the
     * default.
     */
    public static final String URL = setting("dbi.test.url", "DBI_TEST_URL", "jdbc:postgresql://127.0.0.1:5432/test");
    public static final String USER = setting("dbi.test.user", "DBI_TEST_USER", "postgres");
    public static final String PASSWORD = setting("dbi.test.password", "DBI_TEST_PASSWORD", "");

    private TestSupport() {
    }

    private static String setting(String property, String variable, String defaultValue) {
        // getProperty returns its second argument when the property is unset, so value is null
        // only when neither source is set.
        String value = System.getProperty(property, System.getenv(variable));
        return value == null ? defaultValue : value;
    }

    /**
     * With a schema, currentSchema makes unqualified names in the tests resolve there; with null,
     * the server's default search path applies.
     */
    public static PGSimpleDataSource dataSource(String schema) {
        PGSimpleDataSource ds = new PGSimpleDataSource();
        ds.setUrl(URL);
        ds.setUser(USER);
        ds.setPassword(PASSWORD);
        if (schema != null) {
            ds.setCurrentSchema(schema);
        }
        return ds;
    }

    /**
     * A new schema with a unique lower-case name, initialised as DbiConnectionUtils.initializeEmptyDB does.
     */
    public static String createSchema(String prefix) throws SQLException, IOException {
        // The name is the prefix plus "_" plus the first 8 hex digits of a random UUID with dashes
        // removed, e.g. "sql_1a2b3c4d". UUID text is lower case, so the name survives unquoted use
        // in dropSchema as long as the prefix is lower case too.
        String schema = prefix + "_" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);
        // The data source has no schema because the schema does not exist yet.
        DbiConnectionUtils.initializeEmptyDB(dataSource(null), schema);
        return schema;
    }

    /**
     * A deployer of the archive into the schema, writing under folder.
     */
    public static DbiDeployerArchive deployer(String schema, Path archive, Path folder) {
        DbiDeployerArchive deployer = new DbiDeployerArchive();
        deployer.setConnectionDate(URL, USER, PASSWORD, schema);
        deployer.initFileWorker(archive.toString(), true);
        deployer.setFolder(folder.toString());
        return deployer;
    }

    public static void dropSchema(String schema) throws SQLException {
        // The name is used unquoted, so PostgreSQL folds it to lower case. IF EXISTS allows a
        // second drop, and CASCADE removes everything the schema holds.
        execute(null, "DROP SCHEMA IF EXISTS " + schema + " CASCADE");
    }

    public static void execute(String schema, String sql) throws SQLException {
        try (Connection connection = dataSource(schema).getConnection(); Statement st = connection.createStatement()) {
            // The tests pass several statements separated by semicolons in one string; a plain
            // execute without parameters sends them as one batch.
            st.execute(sql);
        }
    }

    /**
     * The rows of a query, each row as a list of its values as strings.
     */
    public static List<List<String>> query(String schema, String sql, Object... params) throws SQLException {
        List<List<String>> rows = new ArrayList<>();
        try (Connection connection = dataSource(schema).getConnection(); PreparedStatement st = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameters are 1-based, so params[0] binds to the first ?.
                st.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    List<String> row = new ArrayList<>();
                    for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
                        // Each value is read as text, so numbers come back as strings such as "0",
                        // and SQL NULL stays null.
                        row.add(rs.getString(c));
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /**
     * Names of the tables, views, indexes, sequences and types of a schema (pg_class.relname as stored).
     */
    public static List<String> relations(String schema) throws SQLException {
        // The query runs without a current schema and binds the schema name as a parameter, since
        // it reads the catalogs.
        return query(null, "select c.relname from pg_class c join pg_namespace n on n.oid = c.relnamespace where n.nspname = ? order by 1", schema)
                .stream().map(r -> r.get(0)).collect(Collectors.toList());
    }

    public static Path resource(String name) {
        try {
            // The resource is looked up from the classpath root and turned into a file-system
            // path.
            return Paths.get(TestSupport.class.getResource("/" + name).toURI());
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Zips the files of a resource folder into an archive; changes map entry names to new contents (null removes the entry).
     */
    public static Path archive(String resourceFolder, Path target, Map<String, String> changes) throws IOException {
        Path root = resource(resourceFolder);
        // A TreeMap keeps entry names sorted, so archives are written in a fixed order, and a
        // change with the same relative name replaces the file's contents.
        Map<String, byte[]> entries = new TreeMap<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // Backslashes become forward slashes, so entry names use the zip form on every OS.
                entries.put(root.relativize(file).toString().replace('\\', '/'), Files.readAllBytes(file));
            }
        }
        // Changes are applied after the walk: null removes an entry, and a name not among the
        // files is added as a new entry encoded in UTF-8.
        changes.forEach((name, content) -> {
            if (content == null) {
                entries.remove(name);
            } else {
                entries.put(name, content.getBytes(StandardCharsets.UTF_8));
            }
        });
        // Files.newOutputStream with no options creates the file or truncates an existing one, so
        // the target is overwritten.
        Files.createDirectories(target.getParent());
        // Closing the zip stream, which happens before out is closed, writes the archive's central
        // directory.
        try (OutputStream out = Files.newOutputStream(target); ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        }
        return target;
    }

    public static String read(Path file) throws IOException {
        return Files.readString(file, StandardCharsets.UTF_8);
    }
}
