package org.apache.ddlutils.alteration;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.ddlutils.DeploymentLogger;
import org.apache.ddlutils.PlatformInfo;
import org.apache.ddlutils.alteration.trigger.add.AddLogTriggerDdlChange;
import org.apache.ddlutils.alteration.trigger.remove.RemoveLogTriggerDdlChange;
import org.apache.ddlutils.alteration.trigger.update.UpdateLogTriggerDdlChange;
import org.apache.ddlutils.logging.LogManager;
import org.apache.ddlutils.model.CheckConstraint;
import org.apache.ddlutils.model.CloneHelper;
import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.ForeignKey;
import org.apache.ddlutils.model.Index;
import org.apache.ddlutils.model.IndexColumn;
import org.apache.ddlutils.model.IndexProperties;
import org.apache.ddlutils.model.PartitioningInfo;
import org.apache.ddlutils.model.Table;
import org.apache.ddlutils.model.TypeIndex;
import org.apache.ddlutils.model.TypeMap;
import org.apache.ddlutils.model.ViewDdl;
import org.apache.ddlutils.model.trigger.ExistingTrigger;
import org.apache.ddlutils.model.trigger.NonExistingTrigger;
import org.apache.ddlutils.util.ActionMode;

/**
 * Compares the live model with the desired one and lists the changes that turn the first into the
 * second, drops before creations. Tables and columns are matched by name as the comparator is
 * told; indexes, keys, constraints, views and triggers by name ignoring case, as the database keeps
 * it (63 bytes at most). SQL texts (index expressions, check conditions, view queries) are compared
 * in a normalised form, so that what PostgreSQL prints back equals the text it was created from.
 * <p>
 * The run's {@link ActionMode} decides the variants: in postponed mode NOT NULL and the indexes of
 * existing tables become postponed actions; in pck mode user indexes and check constraints that
 * exist unchanged are created again (the pck asks for them); in old mode system indexes are
 * changed through the plain index changes.
 */
public class ModelComparator {
    /** The group and the types of the postponed actions. */
    private static final String CREATE_RESTRICTIONS = "CREATE_RESTRICTIONS";
    private static final String NOT_NULL = "NOT_NULL";
    private static final String INDEX = "INDEX";

    /** Phases of the result, in the order they are returned. */
    private static final int DROP_FK = 0, DROP = 1, DROP_PK = 2, DROP_COLUMN = 3, TABLE = 4, ADD_PK = 5, ADD_INDEX = 6,
            ADD_FK = 7, ADD = 8;
    private static final int MAX_NAME_BYTES = 63;

    private static final Pattern COMMENTS = Pattern.compile("--[^\\n]*|/\\*.*?\\*/", Pattern.DOTALL);
    private static final Pattern CASTS = Pattern.compile("::\\s*(\"[^\"]+\"|[a-z_][\\w.]*(\\s+(varying|precision|with(out)?\\s+time\\s+zone))?)"
            + "(\\s*\\(\\s*\\d+(\\s*,\\s*\\d+)?\\s*\\))?(\\s*\\[\\])*", Pattern.CASE_INSENSITIVE);
    private static final Pattern ANY_ARRAY = Pattern.compile("=\\s*ANY\\s*\\(+\\s*ARRAY\\s*\\[(.*?)\\]\\s*\\)+", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern ALL_ARRAY = Pattern.compile("<>\\s*ALL\\s*\\(+\\s*ARRAY\\s*\\[(.*?)\\]\\s*\\)+", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern BETWEEN = Pattern.compile("(\"[^\"]+\"|[\\w.#$]+)\\s+BETWEEN\\s+(\\S+)\\s+AND\\s+(\\S+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern OUTER_JOIN = Pattern.compile("\\b(?:INNER|(LEFT|RIGHT|FULL)\\s+OUTER)\\s+JOIN\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern QUALIFIER = Pattern.compile("(\"[^\"]*\"|\\b[A-Za-z_][\\w$#]*)\\s*\\.\\s*(?=[\"A-Za-z_*])");
    private static final Pattern AS = Pattern.compile("\\bAS\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern QUOTED_NUMBER = Pattern.compile("'(-?\\d+(\\.\\d+)?)'");

    private final DeploymentLogger logger = LogManager.getDeploymentLogger(ModelComparator.class);
    private final PlatformInfo platformInfo;
    private final TableDefinitionChangesPredicate predicate;
    private final boolean caseSensitive;
    private boolean canDropPrimaryKeyColumns = true;

    private boolean postponedMode;
    private boolean pckMode;
    private boolean oldMode;
    private List<List<ModelChange>> phases;
    /** Views to drop and create again because a column of their table changes: name (upper case) to desired table. */
    private Map<String, Table> rebuiltViews;
    private Map<String, ViewDdl> liveViews;

    public ModelComparator(PlatformInfo platformInfo, TableDefinitionChangesPredicate predicate, boolean caseSensitive) {
        this.platformInfo = platformInfo;
        this.predicate = predicate;
        this.caseSensitive = caseSensitive;
    }

    /** Whether a column of the live primary key that the desired table lacks may be removed. */
    public void setCanDropPrimaryKeyColumns(boolean canDropPrimaryKeyColumns) {
        this.canDropPrimaryKeyColumns = canDropPrimaryKeyColumns;
    }

    /**
     * The changes that turn the current (live) model into the desired one. Tables only the live
     * model give a RemoveTableChange, which the deployers ignore (AbstractDbiDeployer.getIgnoredChangesClasses).
     */
    public List<ModelChange> compare(Database currentModel, Database desiredModel) {
        ActionMode mode = platformInfo.getApplyMode();
        postponedMode = mode != null && mode.isPostponedMode();
        pckMode = mode != null && mode.isPckMode();
        oldMode = mode != null && mode.isOldMode();
        phases = new ArrayList<>();
        for (int phase = 0; phase <= ADD; phase++) {
            phases.add(new ArrayList<>());
        }
        rebuiltViews = new LinkedHashMap<>();
        liveViews = new LinkedHashMap<>();
        for (Table table : currentModel.getTables()) {
            for (ViewDdl view : table.getViewDdls()) {
                liveViews.putIfAbsent(view.getName().toUpperCase(), view);
            }
        }

        for (Table desired : desiredModel.getTables()) {
            Table live = currentModel.findTable(desired.getName(), caseSensitive);
            if (live == null) {
                add(TABLE, new AddTableChange(new CloneHelper().clone(desired, desiredModel)), desired.getName());
                for (Index index : desired.getIndices()) {
                    addIndex(desired, index, false);
                }
                for (ForeignKey foreignKey : desired.getForeignKeys()) {
                    add(ADD_FK, new AddForeignKeyChange(desired, foreignKey), desired.getName() + "." + foreignKey.getName());
                }
                for (CheckConstraint check : desired.getCheckConstraints()) {
                    add(ADD, new AddCheckConstraintChange(desired, check), desired.getName() + "." + check.getName());
                }
            } else {
                compareColumns(live, desired);
                comparePrimaryKeys(live, desired);
                compareIndexes(live, desired);
                compareForeignKeys(live, desired);
                compareCheckConstraints(live, desired);
            }
            compareTriggers(live, desired);
            comparePartitions(live, desired);
        }
        for (Table live : currentModel.getTables()) {
            if (desiredModel.findTable(live.getName(), caseSensitive) == null) {
                add(DROP_COLUMN, new RemoveTableChange(live), live.getName());
            }
        }
        compareViews(desiredModel);
        return phases.stream().flatMap(List::stream).collect(Collectors.toList());
    }

    private void compareColumns(Table live, Table desired) {
        // The live columns as they will be after the removals and additions so far, for the
        // neighbours of an added column.
        List<Column> intermediate = new ArrayList<>(Arrays.asList(live.getColumns()));
        boolean columnModified = false;

        for (Column liveColumn : live.getColumns()) {
            if (desired.findColumn(liveColumn.getName(), caseSensitive) == null && (canDropPrimaryKeyColumns || !liveColumn.isPrimaryKey())
                    && accept(live, new RemoveColumnChange(desired, liveColumn), DROP_COLUMN, liveColumn.getName())) {
                intermediate.remove(liveColumn);
            }
        }
        for (int idx = 0; idx < desired.getColumnCount(); idx++) {
            Column column = desired.getColumn(idx);
            Column liveColumn = live.findColumn(column.getName(), caseSensitive);

            if (liveColumn == null) {
                // A NOT NULL of a new column on a filled table is postponed: the column is added nullable.
                boolean postpone = postponedMode && column.isRequired();
                int pos = Math.min(idx, intermediate.size());
                Column previous = pos > 0 ? intermediate.get(pos - 1) : null;
                Column next = pos < intermediate.size() ? intermediate.get(pos) : null;

                if (accept(live, new AddColumnChange(desired, postpone ? withRequired(column, false) : column, previous, next), TABLE, column.getName())) {
                    intermediate.add(pos, column);
                    if (postpone) {
                        columnModified |= accept(live, new PostponedColumnChange(desired, column, false, CREATE_RESTRICTIONS, NOT_NULL), ADD, column.getName());
                    }
                }
                continue;
            }
            boolean typeChanged = !sameType(liveColumn, column);
            boolean wasRequired = liveColumn.isRequired() || liveColumn.isPrimaryKey();
            boolean required = column.isRequired() || column.isPrimaryKey();

            if (postponedMode && required && !wasRequired) {
                columnModified |= accept(live, new PostponedColumnChange(desired, column, true, CREATE_RESTRICTIONS, NOT_NULL), ADD, column.getName());
                if (typeChanged) {
                    columnModified |= accept(live, new ColumnDefinitionChange(desired, liveColumn, withRequired(column, false)), TABLE, column.getName());
                }
            } else if (typeChanged || required != wasRequired) {
                columnModified |= accept(live, new ColumnDefinitionChange(desired, liveColumn, column), TABLE, column.getName());
            }
        }
        // A view on a changed column blocks the change: the views of the table are dropped first
        // and created again.
        if (columnModified) {
            for (Table table : Arrays.asList(live, desired)) {
                for (ViewDdl view : table.getViewDdls()) {
                    rebuiltViews.putIfAbsent(view.getName().toUpperCase(), desired);
                }
            }
        }
    }

    private void comparePrimaryKeys(Table live, Table desired) {
        Column[] livePk = live.getPrimaryKeyColumns();
        Column[] desiredPk = desired.getPrimaryKeyColumns();

        if (!names(livePk).equals(names(desiredPk))) {
            if (livePk.length > 0) {
                accept(live, new RemovePrimaryKeyChange(desired, livePk), DROP_PK, names(livePk).toString());
            }
            if (desiredPk.length > 0) {
                accept(live, new AddPrimaryKeyChange(desired, desiredPk), ADD_PK, names(desiredPk).toString());
            }
        }
    }

    private void compareIndexes(Table live, Table desired) {
        Set<Index> matched = new HashSet<>();
        boolean skipExisting = platformInfo.isSkipExistsUserIndexConstraints();

        for (Index index : desired.getIndices()) {
            Index liveIndex = findByName(live.getIndices(), Index::getName, index.getName());
            // An index equal to this one under another name, made by a user.
            Index equalUserIndex = liveIndex != null ? null : Arrays.stream(live.getIndices())
                    .filter(other -> TypeIndex.isUserIndex(other) && !matched.contains(other) && sameIndex(other, index))
                    .findFirst().orElse(null);
            boolean same = liveIndex != null && sameIndex(liveIndex, index);

            if (liveIndex != null) {
                matched.add(liveIndex);
            }
            if (same && !(pckMode && TypeIndex.isUserIndex(index))) {
                continue;
            }
            if (skipExisting && (liveIndex != null ? TypeIndex.isUserIndex(liveIndex) : equalUserIndex != null)) {
                matched.add(equalUserIndex);
                add(ADD_INDEX, new SkippedIndexChange(desired, index), desired.getName() + "." + index.getName());
                continue;
            }
            if (liveIndex != null) {
                add(DROP, new UpdateIndexChange(desired, liveIndex), desired.getName() + "." + liveIndex.getName());
            }
            addIndex(desired, index, true);
        }
        for (Index liveIndex : live.getIndices()) {
            if (!matched.contains(liveIndex)) {
                add(DROP, TypeIndex.isSysIndex(liveIndex) && !oldMode ? new RemoveSysIndexChange(desired, liveIndex)
                        : new RemoveIndexChange(desired, liveIndex), desired.getName() + "." + liveIndex.getName());
            }
        }
    }

    /** The change that creates an index: postponed on an existing table in postponed mode. */
    private void addIndex(Table desired, Index index, boolean existingTable) {
        String what = desired.getName() + "." + index.getName();

        if (postponedMode && existingTable) {
            add(ADD_INDEX, new PostponedAddIndexChange(desired, index, true, CREATE_RESTRICTIONS, INDEX), what);
        } else {
            add(ADD_INDEX, TypeIndex.isSysIndex(index) && !oldMode ? new AddSysIndexChange(desired, index) : new AddIndexChange(desired, index), what);
        }
    }

    private void compareForeignKeys(Table live, Table desired) {
        Set<ForeignKey> matched = new HashSet<>();

        for (ForeignKey foreignKey : desired.getForeignKeys()) {
            ForeignKey liveForeignKey = findByName(live.getForeignKeys(), ForeignKey::getName, foreignKey.getName());
            if (liveForeignKey == null) {
                liveForeignKey = Arrays.stream(live.getForeignKeys())
                        .filter(other -> !matched.contains(other) && other.equalsIgnoreCase(foreignKey)).findFirst().orElse(null);
            }
            if (liveForeignKey != null) {
                matched.add(liveForeignKey);
                if (liveForeignKey.equalsIgnoreCase(foreignKey)) {
                    continue;
                }
                add(DROP_FK, new RemoveForeignKeyChange(desired, liveForeignKey), desired.getName() + "." + liveForeignKey.getName());
            }
            add(ADD_FK, new AddForeignKeyChange(desired, foreignKey), desired.getName() + "." + foreignKey.getName());
        }
        for (ForeignKey liveForeignKey : live.getForeignKeys()) {
            if (!matched.contains(liveForeignKey)) {
                add(DROP_FK, new RemoveForeignKeyChange(desired, liveForeignKey), desired.getName() + "." + liveForeignKey.getName());
            }
        }
    }

    private void compareCheckConstraints(Table live, Table desired) {
        Set<CheckConstraint> matched = new HashSet<>();
        boolean skipExisting = platformInfo.isSkipExistsUserIndexConstraints();

        for (CheckConstraint check : desired.getCheckConstraints()) {
            CheckConstraint liveCheck = findByName(live.getCheckConstraints(), CheckConstraint::getName, check.getName());
            CheckConstraint equalCheck = liveCheck != null ? null : Arrays.stream(live.getCheckConstraints())
                    .filter(other -> !matched.contains(other) && sameSql(other.getCondition(), check.getCondition()))
                    .findFirst().orElse(null);
            String what = desired.getName() + "." + check.getName();

            if (liveCheck != null) {
                matched.add(liveCheck);
                if (!pckMode && sameSql(liveCheck.getCondition(), check.getCondition())) {
                    continue;
                }
            }
            if (skipExisting && (liveCheck != null || equalCheck != null)) {
                matched.add(equalCheck);
                add(ADD, new SkippedCheckConstraintChange(desired, check), what);
                continue;
            }
            if (liveCheck != null) {
                add(DROP, new UpdateCheckConstraintChange(desired, liveCheck), what);
            }
            add(ADD, new AddCheckConstraintChange(desired, check), what);
        }
        for (CheckConstraint liveCheck : live.getCheckConstraints()) {
            if (!matched.contains(liveCheck)) {
                add(DROP, new RemoveCheckConstraintChange(desired, liveCheck), desired.getName() + "." + liveCheck.getName());
            }
        }
    }

    /** The log triggers the desired table must have or must not have, against the live table (null for a new one). */
    private void compareTriggers(Table live, Table desired) {
        ExistingTrigger[] liveTriggers = live == null ? new ExistingTrigger[0] : live.getTriggers();

        for (ExistingTrigger trigger : desired.getTriggers()) {
            ExistingTrigger liveTrigger = findByName(liveTriggers, ExistingTrigger::getName, trigger.getName());
            String what = desired.getName() + "." + trigger.getName();

            if (liveTrigger == null) {
                add(ADD, new AddLogTriggerDdlChange(desired, trigger), what);
            } else if (!sameTrigger(liveTrigger, trigger)) {
                add(ADD, new UpdateLogTriggerDdlChange(desired, trigger), what);
            }
        }
        for (NonExistingTrigger trigger : desired.getDropTriggers()) {
            if (findByName(liveTriggers, ExistingTrigger::getName, trigger.getName()) != null) {
                add(DROP, new RemoveLogTriggerDdlChange(desired, trigger), desired.getName() + "." + trigger.getName());
            }
        }
    }

    /**
     * The partitions of a new partitioned table, and those a live partitioned table lacks (a value
     * or the DEFAULT partition). A live table that is not partitioned cannot become one in place.
     */
    private void comparePartitions(Table live, Table desired) {
        PartitioningInfo wanted = desired.getPartitioningInfo();
        PartitioningInfo present = live == null ? null : live.getPartitioningInfo();

        if (wanted != null && (live == null || present != null && (wanted.hasDefaultPart() && !present.hasDefaultPart()
                || !normalize(present.getValues()).containsAll(normalize(wanted.getValues()))))) {
            add(ADD, new CreateTablePartitionsChange(desired), desired.getName());
        }
    }

    /**
     * The desired views: created when missing, dropped and created when their query differs or a
     * column of their table changes. A live view in the way of a column change that the desired
     * model lacks is dropped and created again as it is.
     */
    private void compareViews(Database desiredModel) {
        Set<String> handled = new HashSet<>();

        for (Table table : desiredModel.getTables()) {
            for (ViewDdl view : table.getViewDdls()) {
                String key = view.getName().toUpperCase();
                ViewDdl liveView = liveViews.get(key);

                if (!handled.add(key) || liveView != null && !rebuiltViews.containsKey(key) && sameSql(liveView.getDdl(), view.getDdl())) {
                    continue;
                }
                if (liveView != null) {
                    add(DROP, new RemoveViewDdlChange(table, liveView), view.getName());
                }
                add(ADD, new AddViewDdlChange(table, view), view.getName());
            }
        }
        rebuiltViews.forEach((key, table) -> {
            ViewDdl liveView = liveViews.get(key);
            if (!handled.contains(key) && liveView != null) {
                add(DROP, new RemoveViewDdlChange(table, liveView), liveView.getName());
                add(ADD, new AddViewDdlChange(table, liveView), liveView.getName());
            }
        });
    }

    /** Adds a change of the table's definition when the platform's predicate supports it. */
    private boolean accept(Table live, TableChange change, int phase, String what) {
        if (predicate.areSupported(live, Collections.singletonList(change))) {
            add(phase, change, live.getName() + "." + what);
            return true;
        }
        logger.warn(String.format("%s is not supported for %s.%s", change.getClass().getSimpleName(), live.getName(), what));
        return false;
    }

    private void add(int phase, ModelChange change, String what) {
        phases.get(phase).add(change);
        logger.info(String.format("%s: %s", change.getClass().getSimpleName(), what));
    }

    /** Same type (as the platform names it) and, for character and numeric types, same size and scale. */
    private boolean sameType(Column live, Column desired) {
        String type = nativeType(desired);

        if (!type.equals(nativeType(live))) {
            return false;
        }
        boolean numeric = type.contains("NUMERIC") || type.contains("DECIMAL");
        if (!numeric && !type.contains("CHAR")) {
            return true;
        }
        return Objects.equals(size(live), size(desired)) && (!numeric || size(desired) == null || live.getScale() == desired.getScale());
    }

    private String nativeType(Column column) {
        String type = platformInfo.getNativeType(column.getTypeCode());
        if (type == null) {
            type = TypeMap.getJdbcTypeName(column.getTypeCode());
        }
        return type == null ? String.valueOf(column.getTypeCode()) : type.toUpperCase();
    }

    private static String size(Column column) {
        String size = column.getSize() == null ? "" : column.getSize().trim();
        return size.isEmpty() || "0".equals(size) ? null : size;
    }

    private static Column withRequired(Column column, boolean required) {
        Column copy = new CloneHelper().clone(column);
        copy.setRequired(required);
        return copy;
    }

    private static List<String> names(Column[] columns) {
        return Arrays.stream(columns).map(column -> column.getName().toUpperCase()).collect(Collectors.toList());
    }

    /** Same uniqueness, NULLS NOT DISTINCT, columns (normalised, same direction), storage parameters and predicate (normalised). */
    private static boolean sameIndex(Index live, Index desired) {
        if (live.isUnique() != desired.isUnique() || live.isNullsNotDistinct() != desired.isNullsNotDistinct()
                || live.getColumnCount() != desired.getColumnCount()) {
            return false;
        }
        for (int idx = 0; idx < live.getColumnCount(); idx++) {
            IndexColumn liveColumn = live.getColumn(idx);
            IndexColumn column = desired.getColumn(idx);
            if (liveColumn.isDescending() != column.isDescending() || !sameSql(liveColumn.getName(), column.getName())) {
                return false;
            }
        }
        return Stream.concat(IndexProperties.STORAGE_PARAMETERS.stream(), Stream.of("where")).allMatch(setting ->
                normalize(live.getProperties().getProperty(setting)).equals(normalize(desired.getProperties().getProperty(setting))));
    }

    /** Same events and same function body (blanks aside); without a $function$ body, same normalised DDL. */
    private static boolean sameTrigger(ExistingTrigger live, ExistingTrigger desired) {
        Function<Set<String>, Set<String>> upper = events -> events == null ? Collections.emptySet()
                : events.stream().map(String::toUpperCase).collect(Collectors.toSet());
        return upper.apply(live.getEvents()).equals(upper.apply(desired.getEvents()))
                && functionBody(live.getFunctionDdl()).equals(functionBody(desired.getFunctionDdl()));
    }

    private static String functionBody(String ddl) {
        String text = ddl == null ? "" : ddl;
        int start = text.indexOf("$function$");
        int end = text.lastIndexOf("$function$");
        return start >= 0 && end > start ? text.substring(start + 10, end).replaceAll("\\s+", " ").trim() : normalize(text);
    }

    /** The element whose name is the given one as the database keeps it, ignoring case. */
    private static <T> T findByName(T[] elements, Function<T, String> name, String wanted) {
        String key = dbName(wanted);
        return Arrays.stream(elements).filter(element -> dbName(name.apply(element)).equalsIgnoreCase(key)).findFirst().orElse(null);
    }

    /** A name cut to the 63 bytes PostgreSQL keeps. */
    private static String dbName(String name) {
        String result = name == null ? "" : name;
        while (result.getBytes(StandardCharsets.UTF_8).length > MAX_NAME_BYTES) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    private static boolean sameSql(String live, String desired) {
        return normalize(live).equals(normalize(desired));
    }

    private static Set<String> normalize(List<String> values) {
        return values == null ? Collections.emptySet() : values.stream().map(ModelComparator::normalize).collect(Collectors.toSet());
    }

    /**
     * A form of an SQL text in which the one PostgreSQL prints back (pg_get_constraintdef,
     * pg_get_indexdef, pg_get_viewdef) equals the one it was created from: no comments, casts,
     * qualifiers, AS, quotes of identifiers and numbers, parentheses or blanks; ANY/ALL (ARRAY[..])
     * as IN lists, ~~ as LIKE, != as &lt;&gt;, BETWEEN as two comparisons; upper case outside
     * string literals.
     */
    private static String normalize(String sql) {
        if (sql == null) {
            return "";
        }
        String text = COMMENTS.matcher(sql.trim()).replaceAll(" ");
        text = CASTS.matcher(text).replaceAll("");
        text = ANY_ARRAY.matcher(text).replaceAll(" IN ($1)");
        text = ALL_ARRAY.matcher(text).replaceAll(" NOT IN ($1)");
        text = text.replace("!~~*", " NOT ILIKE ").replace("~~*", " ILIKE ").replace("!~~", " NOT LIKE ").replace("~~", " LIKE ")
                .replace("!=", "<>");
        text = BETWEEN.matcher(text).replaceAll("$1 >= $2 AND $1 <= $3");
        text = OUTER_JOIN.matcher(text).replaceAll("$1 JOIN");
        text = QUALIFIER.matcher(text).replaceAll("");
        text = AS.matcher(text).replaceAll(" ");
        text = QUOTED_NUMBER.matcher(text).replaceAll("$1");
        text = text.replaceAll("[;\\s]+$", "");

        StringBuilder result = new StringBuilder();
        boolean literal = false;
        for (char c : text.toCharArray()) {
            if (c == '\'') {
                literal = !literal;
            }
            if (literal || c == '\'') {
                result.append(c);
            } else if (!Character.isWhitespace(c) && c != '"' && c != '(' && c != ')') {
                result.append(Character.toUpperCase(c));
            }
        }
        return result.toString();
    }
}
