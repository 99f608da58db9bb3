package ru.fentetec.platform.dbi.deployment.without.ide.view.targetsql;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.ddlutils.alteration.AddViewDdlChange;
import org.apache.ddlutils.alteration.ModelChange;
import org.apache.ddlutils.alteration.RemoveViewDdlChange;
import org.apache.ddlutils.model.ViewDdl;

/**
 * Orders the view DDL of a change list by the views' dependencies: a view is created after the
 * views its query reads and dropped before them. A view depends on another when its query names it.
 */
public class ViewOrderCalculator {

    private final List<ViewDdl> addViews = new ArrayList<>();
    private final List<ViewDdl> removeViews = new ArrayList<>();

    public ViewOrderCalculator(Collection<? extends ModelChange> changes) {
        for (ModelChange change : changes) {
            if (change instanceof RemoveViewDdlChange) {
                removeViews.add(((RemoveViewDdlChange) change).getNewViewDdl());
            } else if (change instanceof AddViewDdlChange) {
                addViews.add(((AddViewDdlChange) change).getNewViewDdl());
            }
        }
    }

    public List<String> getSortedAddViewDDL() {
        return sort(addViews).stream()
                .map(view -> "CREATE OR REPLACE VIEW " + view.getName() + " AS " + getQuery(view) + ";")
                .collect(Collectors.toList());
    }

    public List<String> getSortedRemoveViewDDL() {
        List<ViewDdl> sorted = sort(removeViews);
        Collections.reverse(sorted);
        return sorted.stream().map(view -> "DROP VIEW IF EXISTS " + view.getName() + ";").collect(Collectors.toList());
    }

    /**
     * Depth first, in list order: every view comes after the views of the list it reads.
     */
    private List<ViewDdl> sort(List<ViewDdl> views) {
        List<ViewDdl> result = new ArrayList<>();
        Set<ViewDdl> visited = new HashSet<>();
        views.forEach(view -> visit(view, views, visited, result));
        return result;
    }

    private void visit(ViewDdl view, List<ViewDdl> views, Set<ViewDdl> visited, List<ViewDdl> result) {
        if (!visited.add(view)) {
            return;
        }
        String query = getQuery(view);
        for (ViewDdl other : views) {
            if (!other.getName().equalsIgnoreCase(view.getName()) && readsView(query, other.getName())) {
                visit(other, views, visited, result);
            }
        }
        result.add(view);
    }

    private static boolean readsView(String query, String viewName) {
        return Pattern.compile("(?<![\\w$#])" + Pattern.quote(viewName) + "(?![\\w$#])", Pattern.CASE_INSENSITIVE)
                .matcher(query).find();
    }

    /**
     * The view's query without a closing semicolon. A view to drop given by name only takes the
     * query of the view of that name being created.
     */
    private String getQuery(ViewDdl view) {
        String ddl = view.getDdl();
        if (ddl == null) {
            ddl = addViews.stream().filter(add -> add.getName().equalsIgnoreCase(view.getName()))
                    .map(ViewDdl::getDdl).findFirst().orElse("");
        }
        return ddl.trim().replaceAll(";+$", "").trim();
    }
}
