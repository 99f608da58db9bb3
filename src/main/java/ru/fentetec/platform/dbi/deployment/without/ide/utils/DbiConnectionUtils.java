/*
 * Builds JDBC data sources for PostgreSQL or Oracle, reads the PostgreSQL server version, and
 * assembles and runs the SQL that sets up an empty PostgreSQL database. createDataSource checks
 * its arguments and then chooses the Oracle or PostgreSQL builder; the PostgreSQL builder also
 * sets the search schema and connects once to log the server version against the 14.0.0 minimum.
 * initializeEmptyDB joins classpath scripts and generated audit DDL into one batch, executes it as
 * a single statement and logs the warnings chained to that statement. The version helpers return
 * 14.0.0 when given a null source or connection, without querying.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.utils;

import com.google.common.base.Strings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.sql.DataSource;

import oracle.jdbc.pool.OracleDataSource;

import org.apache.ddlutils.DeploymentLogger;
import org.apache.ddlutils.Platform;
import org.apache.ddlutils.PlatformFactory;
import org.apache.ddlutils.PlatformUtils;
import org.apache.ddlutils.logging.LogManager;
import org.apache.ddlutils.platform.postgresql.PostgreSql12Platform;
import org.osgi.framework.Version;
import org.postgresql.ds.PGSimpleDataSource;

import ru.fentetec.platform.dbi.deployment.without.ide.DbiRuntimeException;
import ru.fentetec.platform.dbi.deployment.without.ide.Messages;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.audit.AuditScriptsGenerator;

public class DbiConnectionUtils {

	public static final String PG14 = "14.0.0";

	/**
	 * Serves two purposes: the fallback when there is no source or the version text has no dotted
	 * number, and the threshold below which checkVersion logs a warning.
	 */
	private static final Version MIN_PG_VERSION = new Version(PG14);

	private static final DeploymentLogger deploymentLogger = LogManager
			.getDeploymentLogger(DbiConnectionUtils.class);

	private static final String INIT_SCHEMA_APP_SCRIPT = "/scripts/initEmptyDBPostgres/initSchemaAPP.sql";
	private static final String INIT_SCHEMA_RTL_SCRIPT = "/scripts/initEmptyDBPostgres/initSchemaRTL.sql";
	private static final String INIT_SCHEMA_UADM_SCRIPT = "/scripts/initEmptyDBPostgres/initSchemaUADM.sql";
	private static final String INIT_CREATE_FUNCIONS = "/scripts/initEmptyDBPostgres/createPublicFunction.sql";
	private static final String INIT_CREATE_ROLES = "/scripts/initEmptyDBPostgres/createRoles.sql";
	private static final String INIT_CREATE_AUD_VIEWS = "/scripts/initEmptyDBPostgres/createAudViews.sql";

	/**
	 * Holds a connection only for this one query; try-with-resources closes it even when the query
	 * throws.
	 */
	public static String findVersion(DataSource destDataSource, String command, String param) throws SQLException {
		if (destDataSource == null) {
			return PG14;
		}
		try (Connection pgConnection = destDataSource.getConnection()) {
			return findVersion(pgConnection, command, param);
		}
	}

	/**
	 * Joins command and param with a space, so ("select", "version()") runs "select version()" and
	 * ("show", "ftd_server_version") runs "show ftd_server_version"; returns the raw first column
	 * of the first row, or "0.0.0" when there is no row.
	 */
	public static String findVersion(Connection connection, String command, String param) throws SQLException {
		if (connection == null) {
			return PG14;
		}
		String checkV = "0.0.0";
		try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery(command + " " + param)) {
			if (rs.next()) {
				checkV = rs.getString(1);
			}
		}
		return checkV;
	}

	public static Version getVersion(DataSource destDataSource) throws SQLException {
		if (destDataSource == null) {
			return MIN_PG_VERSION;
		}
		try (Connection pgConnection = destDataSource.getConnection()) {
			return getVersion(pgConnection);
		}
	}

	/**
	 * Takes the first dotted number in the version() text, so "PostgreSQL 14.5 on x86_64..."
	 * yields "14.5", which becomes Version 14.5.0.
	 */
	public static Version getVersion(Connection connection) throws SQLException {
		if (connection == null) {
			return MIN_PG_VERSION;
		}
		String checkV = "0.0.0";
		try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery("select version()")) {
			if (rs.next()) {
				checkV = rs.getString(1);
			}
		}
		// At least one dot is required, so bare integers such as the "64" in "64-bit" are skipped.
		Pattern p = Pattern.compile("\\d+(\\.\\d+)+");
		Matcher m = p.matcher(checkV);
		if (m.find()) {
			checkV = m.group();
			return new Version(checkV);
		}
		// Unparsable text is not an error; the minimum version is assumed.
		deploymentLogger.info(Messages.getString("NotParsVersionPG"));
		return MIN_PG_VERSION;
	}

	/**
	 * Only logs an older server and never rejects it; any connection failure propagates as
	 * SQLException.
	 */
	private static void checkVersion(PGSimpleDataSource ds) throws SQLException {
		Version versionPG = getVersion(ds);
		deploymentLogger.info("PostgreSQL version " + versionPG.toString());
		if (versionPG.compareTo(MIN_PG_VERSION) < 0) {
			deploymentLogger.info(
					String.format(Messages.getString("WarningMinVersionPG"), versionPG, MIN_PG_VERSION));
		}
	}

	/**
	 * The owner must already be lowercase ("app" passes, "App" is rejected) and is checked before
	 * any connection is made.
	 */
	public static PGSimpleDataSource createPgDataSource(String url, String user, String password, String owner) {
		if (!owner.equals(owner.toLowerCase())) {
			throw new DbiRuntimeException(
					String.format(Messages.getString("ConnectionSchemaContainsSymbolsInUpperCase"), owner));
		}
		try {
			PGSimpleDataSource ds = new PGSimpleDataSource();
			ds.setUrl(url);
			ds.setUser(user);
			ds.setPassword(password);
			// Puts the owner ahead of any current schema the data source reports after setUrl; for
			// example, "public" becomes "app,public".
			ds.setCurrentSchema(Strings.isNullOrEmpty(ds.getCurrentSchema()) ? owner
					: (owner + "," + ds.getCurrentSchema()));
			// Connects to the server, so an unreachable server fails here, wrapped as
			// DbiRuntimeException, instead of at first use.
			checkVersion(ds);
			return ds;
		} catch (NoClassDefFoundError | Exception e) {
			throw new DbiRuntimeException(e);
		}
	}

	/**
	 * owner is unused here, and no connection or version check is made.
	 */
	public static OracleDataSource createOraDataSource(String url, String user, String password, String owner) {
		try {
			OracleDataSource ds = new OracleDataSource();
			ds.setURL(url);
			ds.setUser(user);
			ds.setPassword(password);
			return ds;
		} catch (NoClassDefFoundError | Exception e) {
			throw new DbiRuntimeException(e);
		}
	}

	/**
	 * Rejects a null or empty url, owner or user, in that order; the password may be empty.
	 */
	public static DataSource createDataSource(String url, String user, String password, String owner) {
		if (Strings.isNullOrEmpty(url)) {
			throw new DbiRuntimeException(Messages.getString("ConnectionURLIsNull"));
		}
		if (Strings.isNullOrEmpty(owner)) {
			throw new DbiRuntimeException(Messages.getString("ConnectionSchemaIsNull"));
		}

		if (Strings.isNullOrEmpty(user)) {
			throw new DbiRuntimeException(Messages.getString("ConnectionUserIsNull"));
		}
		// Any URL containing "oracle", for example "jdbc:oracle:thin:@...", takes the Oracle path;
		// every other URL is treated as PostgreSQL.
		if (url.contains("oracle")) {
			return DbiConnectionUtils.createOraDataSource(url, user, password, owner);
		}
		return DbiConnectionUtils.createPgDataSource(url, user, password, owner);
	}

	public static void initializeEmptyDB(DataSource dataSource) throws SQLException, IOException {
		initializeEmptyDB(dataSource, "app");
	}

	/**
	 * The whole assembled script goes to the server in a single executeUpdate; a null or empty
	 * script returns without executing anything.
	 */
	public static void initializeEmptyDB(DataSource dataSource, String schema) throws SQLException, IOException {
		try (Connection connection = dataSource.getConnection(); Statement st = connection.createStatement()) {
			String sql = getInitializeScriptEmptyDB(schema, dataSource);
			if (Strings.isNullOrEmpty(sql)) {
				return;
			}
			deploymentLogger.info("Initialization DB.");
			try {
				st.executeUpdate(sql);
				loggingInitDB(st);
			} catch (SQLException e) {
				// Warnings are logged on failure as well as on success, before the exception is
				// rethrown, so server notices always reach the log.
				loggingInitDB(st);
				deploymentLogger.error(e.getMessage());
				deploymentLogger.error("Initialization failed.");
				throw e;
			}
			deploymentLogger.info("Initialization success.");
		}
	}

	/**
	 * Registers PostgreSql12Platform under its database name before creating the instance, so the
	 * factory already knows that platform.
	 */
	protected Platform prepareDBIPlatform() {
		PlatformFactory.registerPlatform(PostgreSql12Platform.DATABASENAME, PostgreSql12Platform.class);
		return PlatformUtils.createNewPlatformInstance();
	}

	/**
	 * Matches the literal placeholder {APP_SCHEMA_NAME} in the APP and roles scripts.
	 */
	private static final Pattern schemaPattern = Pattern.compile("\\{APP_SCHEMA_NAME\\}");

	/**
	 * Order of the pieces: APP schema (placeholder replaced), RTL, UADM, audit DDL generated from
	 * dataSource, public functions, roles (placeholder replaced), audit views, separated by
	 * newlines.
	 */
	public static String getInitializeScriptEmptyDB(String schema, DataSource dataSource)
			throws IOException, SQLException {
		StringBuilder sql = new StringBuilder();
		Matcher matcher = schemaPattern.matcher(getScriptFromFile(INIT_SCHEMA_APP_SCRIPT));
		sql.append(matcher.replaceAll(schema));
		sql.append("\n");
		sql.append(getScriptFromFile(INIT_SCHEMA_RTL_SCRIPT));
		sql.append("\n");
		sql.append(getScriptFromFile(INIT_SCHEMA_UADM_SCRIPT));
		sql.append("\n");
		// audit schema
		sql.append(AuditScriptsGenerator.getDdlInitAud(dataSource));
		sql.append("\n");
		sql.append(getScriptFromFile(INIT_CREATE_FUNCIONS));
		sql.append("\n");
		matcher = schemaPattern.matcher(getScriptFromFile(INIT_CREATE_ROLES));
		sql.append(matcher.replaceAll(schema));
		sql.append("\n");
		sql.append(getScriptFromFile(INIT_CREATE_AUD_VIEWS));
		return sql.toString();
	}

	/**
	 * The paths start with "/", so they resolve from the classpath root; lines are joined with
	 * "\n", decoded with the platform default charset, and trimmed, and a blank script returns
	 * null.
	 */
	private static String getScriptFromFile(String filePatch) throws IOException {
		try (InputStream inputStream = DbiConnectionUtils.class.getResourceAsStream(filePatch);
				Stream<String> stream = new BufferedReader(new InputStreamReader(inputStream)).lines()) {
			String sql = stream.collect(Collectors.joining("\n")).trim();
			if (Strings.isNullOrEmpty(sql))
				return null;
			return sql;
		}
	}

	/**
	 * Logs the first warning, then follows its getNextException chain; a null statement or no
	 * warnings logs nothing.
	 */
	private static void loggingInitDB(Statement st) throws SQLException {
		if (st == null)
			return;

		SQLWarning warn = st.getWarnings();
		if (warn == null)
			return;

		SQLException sqlEx = warn.getNextException();
		deploymentLogger.info(warn.getMessage());
		while (sqlEx != null) {
			deploymentLogger.info(sqlEx.getMessage());
			sqlEx = sqlEx.getNextException();
		}
	}

}
