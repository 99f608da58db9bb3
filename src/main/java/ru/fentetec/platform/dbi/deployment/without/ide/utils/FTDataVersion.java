/*
 * Decides whether the target server supports automatic partitioning by matching its version
 * strings, and otherwise by finding an "FT Data" version label. That label comes from up to three
 * probe queries, and the result is cached in a static field. The field is shared by all callers
 * and data sources, so the first probe result is reused afterwards.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.utils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.osgi.framework.Version;

public class FTDataVersion {

	private static final Version PG15_5 = new Version("15.5");
	private static final Version FT1_08 = new Version("1.08");

	/**
	 * For example, "15.5-CFT.1.08.2" gives pg "15.5" and ft "1.08"; any extra numeric parts are
	 * matched and then ignored.
	 */
	private static final Pattern PATTERN_CFT_VOLUTE = Pattern
			.compile("(?<pg>\\d+\\.\\d+)-CFT\\.(?<ft>\\d+\\.\\d+)(\\.\\d+)*");

	private static final String FT_DATA = "FT Data ";

	private static final Pattern PATTERN_CFT = Pattern.compile("CFT\\.(?<version>\\d+(?:\\.\\d+)*)");
	private static final Pattern PATTERN_FT_OLD = Pattern.compile(FT_DATA + "(?<version>[^ ]*) .*");
	private static final Pattern PATTERN_FT_NEW = Pattern.compile(FT_DATA + "\\| (?<version>[^ ]*)");

	/**
	 * "" means not yet probed, null means probed and nothing found, and any other value is the
	 * cached label "FT Data <version>".
	 */
	private static String FTDATA_VERSION = "";

	/**
	 * True when checkV carries pg >= 15.5 and ft >= 1.08; Version compares numerically, so "1.10"
	 * (minor 10) passes and "14.9-CFT.1.10" falls through to the label check.
	 */
	public static boolean isFTDataWithAutomaPartition(String checkV, DataSource destDataSource) {
		Matcher matcher = PATTERN_CFT_VOLUTE.matcher(checkV);
		if (matcher.find()) {
			Version pg = new Version(matcher.group("pg"));
			Version ft = new Version(matcher.group("ft"));
			if (pg.compareTo(PG15_5) >= 0 && (ft.compareTo(FT1_08) >= 0)) {
				return true;
			}
		}
		return ftDataVersion(destDataSource) != null;
	}

	/**
	 * The version is taken from getVersion, and SQL errors there are ignored so that the label
	 * probe still decides.
	 */
	public static boolean isFTDataWithAutomaPartition(Connection connection) {
		try {
			String checkV = DbiConnectionUtils.getVersion(connection).toString();
			Matcher matcher = PATTERN_CFT_VOLUTE.matcher(checkV);
			if (matcher.find()) {
				Version pg = new Version(matcher.group("pg"));
				Version ft = new Version(matcher.group("ft"));
				if (pg.compareTo(PG15_5) >= 0 && (ft.compareTo(FT1_08) >= 0)) {
					return true;
				}
			}
		} catch (SQLException e) {
		}
		return ftDataVersion(connection) != null;
	}

	/**
	 * If no connection can be opened, the cached label decides; with no cache it is null, giving
	 * false.
	 */
	public static boolean isFTDataWithAutomaPartition(DataSource destDataSource) {
		try (Connection connection = destDataSource.getConnection();) {
			return isFTDataWithAutomaPartition(connection);
		} catch (SQLException e) {
			return ftDataVersion(destDataSource) != null;
		}
	}

	/**
	 * Queries only while the cache is "", and returns null on a connection failure without
	 * updating the cache.
	 */
	public static String ftDataVersion(DataSource destDataSource) {
		if (FTDATA_VERSION != null && FTDATA_VERSION.isEmpty()) {
			try (Connection connection = destDataSource.getConnection();) {
				return ftDataVersion(connection);
			} catch (SQLException e) {
				return null;
			}
		}
		return FTDATA_VERSION;
	}

	/**
	 * Tries three probes in order: version() against "FT Data <v> ...", "show ftd_server_version"
	 * against "FT Data | <v>", then version() against "CFT.<v>". Each SQLException is swallowed so
	 * that the next probe runs, and the first match is cached.
	 */
	public static String ftDataVersion(Connection connection) {
		if (FTDATA_VERSION != null && FTDATA_VERSION.isEmpty()) {
			try {
				String ftdServerVersion = DbiConnectionUtils.findVersion(connection, "select", "version()");
				Matcher matcher = PATTERN_FT_OLD.matcher(ftdServerVersion);
				if (matcher.find()) {
					FTDATA_VERSION = FT_DATA + matcher.group("version");
					return FTDATA_VERSION;
				}
			} catch (SQLException e) {
			}

			try {
				String ftdServerVersion = DbiConnectionUtils.findVersion(connection, "show", "ftd_server_version");
				Matcher matcher = PATTERN_FT_NEW.matcher(ftdServerVersion);
				if (matcher.find()) {
					FTDATA_VERSION = FT_DATA + matcher.group("version");
					return FTDATA_VERSION;
				}
			} catch (SQLException e) {
			}

			try {
				String ftdServerVersion = DbiConnectionUtils.findVersion(connection, "select", "version()");
				Matcher matcher = PATTERN_CFT.matcher(ftdServerVersion);
				if (matcher.find()) {
					FTDATA_VERSION = FT_DATA + matcher.group("version");
					return FTDATA_VERSION;
				}
			} catch (SQLException e) {
			}
			// Caches the miss, so later calls return null without querying again.
			FTDATA_VERSION = null;
		}
		return FTDATA_VERSION;
	}

	/**
	 * For example, "15.5-CFT.1.08" gives "15.5"; text that does not match is returned unchanged.
	 */
	public static String getPGVersionFromCFTVoluteVersion(String checkV) {
		Matcher matcher = PATTERN_CFT_VOLUTE.matcher(checkV);
		if (matcher.find()) {
			return matcher.group("pg");
		}
		return checkV;
	}

}
