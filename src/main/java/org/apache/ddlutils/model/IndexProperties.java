package org.apache.ddlutils.model;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The PostgreSQL settings of an index or of an index column, keyed by their lower-case name.
 * <ul>
 * <li>index: the storage parameters (printed as {@code WITH (name = value, ...)}), {@code using}
 * (the access method), {@code tablespace} and {@code where} (the predicate of a partial index);</li>
 * <li>index column: {@code collate}, {@code opclass} and {@code nulls} (FIRST or LAST).</li>
 * </ul>
 */
public class IndexProperties {
    /** The database whose settings are kept; settings for other databases are not known. */
    public static final String DB = "POSTGRESQL";
    public static final Set<String> STORAGE_PARAMETERS = Set.of("fillfactor", "deduplicate_items", "fastupdate",
            "gin_pending_list_limit", "buffering", "pages_per_range", "autosummarize");
    static final Set<String> INDEX_SETTINGS = Stream.concat(STORAGE_PARAMETERS.stream(), Stream.of("using", "tablespace", "where"))
            .collect(Collectors.toUnmodifiableSet());
    static final Set<String> COLUMN_SETTINGS = Set.of("collate", "opclass", "nulls");

    private final Set<String> knownSettings;
    private final Map<String, String> values = new LinkedHashMap<>();

    IndexProperties(Set<String> knownSettings) {
        this.knownSettings = knownSettings;
    }

    /**
     * Stores a setting. Answers false, storing nothing, for another database or a setting that is
     * not known here.
     */
    public boolean addProperty(String db, String setting, String value) {
        if (!DB.equalsIgnoreCase(db) || setting == null || !knownSettings.contains(setting.toLowerCase())) {
            return false;
        }
        values.put(setting.toLowerCase(), value);
        return true;
    }

    /** The value of a setting, or null. */
    public String getProperty(String setting) {
        return values.get(setting.toLowerCase());
    }

    /** All settings in the order they were added. */
    public Map<String, String> getValues() {
        return values;
    }
}
