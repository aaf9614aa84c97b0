/*
 * Builds the SQL of the advanced process search from form variables and reads saved search views.
 * The private from() writes the FROM/WHERE text and appends its placeholder values to a list in
 * the same order. AdavanceProcessSearch adds ORDER BY subqueries, with their values, after it. The
 * COUNT text leaves through the caller's Vector, and getSizeAdavanceProcessSearch calls from()
 * again to rebuild the same values, so it needs the same variables and user.
 */
package com.talrarex.database;

import static com.talrarex.database.DBConnection.prepare;

import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.AdvanceSearchResult;
import com.talrarex.util.AdvanceVariableListComp;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Queries of the advanced process search and of the users' search views.
 */
public class DBManagement {

    public static Logger log = Logger.getLogger(DBManagement.class);

    /**
     * SQL expression for the view right a process needs: the fixed prefix joined to the process's
     * definition id.
     */
    private static final String VIEW_RIGHT = "'System.Workflow.Processes.view.' || p.proc_def_id";
    /**
     * Matches an optional minus, digits and an optional fraction, such as "-12" or "3.50"; "+1",
     * ".5" and "1e3" do not match. Java's matches() tests the whole string, and NUMERIC anchors it
     * with ^ and $.
     */
    private static final String NUMBER = "-?[0-9]+([.][0-9]+)?";
    /** A process_data value as a number, or null when it is no number. */
    private static final String NUMERIC = "CASE WHEN REGEXP_LIKE(d.value, '^" + NUMBER + "$') THEN CAST(d.value AS DECFLOAT) END";

    public DBManagement() {
    }

    /**
     * Keeps no state; the request is not read.
     */
    public DBManagement(HttpServletRequest request) {
    }

    /**
     * The processes the user may view whose data match every active variable (equal, or within
     * value..value2, numerically when both are numbers), ordered by the variables with a sort type in
     * position order (numbers by their value). Puts the COUNT query into countQuery. No paging: the
     * ints, the order string and the flag are not used.
     *
     * @return the processes, or null on a database error
     */
    public ArrayList<AdvanceSearchResult> AdavanceProcessSearch(AdvanceVariableForm[] variables, String userName,
            int start, int limit, int sortColumn, String sortOrder, Vector<String> countQuery, boolean allRows,
            HttpServletRequest request, Object filter) {
        List<Object> params = new ArrayList<>();
        String from = from(variables, userName, params);
        // The count reuses the FROM text alone, so it has only from()'s placeholders and none of
        // the ORDER BY ones.
        countQuery.add("SELECT COUNT(*)" + from);
        StringBuilder sql = new StringBuilder("SELECT p.id, p.name, p.state").append(from).append(" ORDER BY ");
        // A sort key needs only a name and ASC or DESC in any case; it need not be active or have
        // a value. The stable sort keeps array order for equal positions.
        List<AdvanceVariableForm> sorted = Arrays.stream(variables)
                .filter(v -> v != null && StringUtils.isNotBlank(v.getName())
                        && StringUtils.equalsAnyIgnoreCase(v.getSortType(), "ASC", "DESC"))
                .sorted(new AdvanceVariableListComp())
                .collect(Collectors.toList());
        for (AdvanceVariableForm v : sorted) {
            String direction = "DESC".equalsIgnoreCase(v.getSortType()) ? " DESC, " : " ASC, ";
            // Each sort variable gives two keys: the numeric value, then the text. With "9" and
            // "10" ascending, the numeric key puts 9 first, where text alone would put "10" first.
            // The text key orders the values that are no number.
            for (String value : new String[] {NUMERIC, "d.value"}) {
                // Each subquery has one placeholder, so the name is bound once per key, after all
                // of from()'s values.
                sql.append("(SELECT ").append(value).append(" FROM process_data d WHERE d.process_id = p.id AND d.name = ?)").append(direction);
                params.add(v.getName());
            }
        }
        // Closes the trailing comma left by the last key. It also orders ties, and a search
        // without sort keys, by process id.
        sql.append("p.id");
        try (Connection con = DBConnection.getConnection();
             PreparedStatement ps = prepare(con, sql.toString(), params.toArray());
             ResultSet rs = ps.executeQuery()) {
            ArrayList<AdvanceSearchResult> result = new ArrayList<>();
            while (rs.next()) {
                result.add(new AdvanceSearchResult(rs.getString(1), rs.getString(2), rs.getString(3)));
            }
            return result;
        } catch (SQLException e) {
            log.error("Advanced process search failed", e);
            return null;
        }
    }

    /**
     * Runs the COUNT query of {@link #AdavanceProcessSearch} with the same variables and user.
     */
    public int getSizeAdavanceProcessSearch(AdvanceVariableForm[] variables, String userName, String countQuery) {
        List<Object> params = new ArrayList<>();
        // Called only to refill params; the returned text is dropped because countQuery already
        // holds it.
        from(variables, userName, params);
        try (Connection con = DBConnection.getConnection();
             PreparedStatement ps = prepare(con, countQuery, params.toArray());
             ResultSet rs = ps.executeQuery()) {
            rs.next();
            return rs.getInt(1);
        } catch (SQLException e) {
            log.error("Advanced process search count failed", e);
            return 0;
        }
    }

    private String from(AdvanceVariableForm[] variables, String userName, List<Object> params) {
        // The user must hold the view right or an ancestor of it, and the added dot keeps matches
        // to whole segments. Right "System.Workflow" (15 characters) compares LEFT(..., 16) =
        // "System.Workflow." and matches. "System.Work" compares "System.Workf" with
        // "System.Work." and does not.
        StringBuilder sql = new StringBuilder(" FROM processes p WHERE EXISTS (SELECT 1 FROM user_rights r WHERE r.username = ? AND (r.right_name = ")
                .append(VIEW_RIGHT).append(" OR LEFT(").append(VIEW_RIGHT).append(", LENGTH(r.right_name) + 1) = r.right_name || '.'))");
        params.add(userName);
        for (AdvanceVariableForm v : variables) {
            // Skips null entries, entries not switched "on", a blank name or an empty value. A
            // value of only spaces still counts, since isEmpty is used there.
            if (v == null || !"on".equals(v.getActive()) || StringUtils.isBlank(v.getName()) || StringUtils.isEmpty(v.getValue())) {
                continue;
            }
            // Adds one EXISTS per variable, joined with AND, so a process must match all of them.
            sql.append(" AND EXISTS (SELECT 1 FROM process_data d WHERE d.process_id = p.id AND d.name = ? AND ");
            params.add(v.getName());
            if (StringUtils.isEmpty(v.getValue2())) {
                sql.append("d.value = ?)");
                params.add(v.getValue());
            } else if (v.getValue().matches(NUMBER) && v.getValue2().matches(NUMBER)) {
                sql.append(NUMERIC).append(" BETWEEN ? AND ?)");
                params.add(new BigDecimal(v.getValue()));
                params.add(new BigDecimal(v.getValue2()));
            } else {
                sql.append("d.value BETWEEN ? AND ?)");
                params.add(v.getValue());
                params.add(v.getValue2());
            }
        }
        return sql.toString();
    }

    /**
     * @return the view, or null when there is none
     */
    public UserSearchViewTable getUserSearchView(String viewId) {
        // Both a database error (null from views()) and no matching row come back as null.
        List<UserSearchViewTable> views = views("WHERE id = ?", viewId);
        return views == null || views.isEmpty() ? null : views.get(0);
    }

    public List<UserSearchViewTable> GetAllUserSearchViews() {
        // An empty condition selects every view; the result is null on a database error.
        return views("");
    }

    /**
     * @param type "private" or "public"
     */
    public List<UserSearchViewTable> GetAllUserSearchViewsForUserWithType(String userName, String type) {
        return views("WHERE user_name = ? AND view_type = ?", userName, type);
    }

    private List<UserSearchViewTable> views(String where, Object... params) {
        // The condition is appended to the SELECT text, and its ? placeholders take params in
        // order.
        try (Connection con = DBConnection.getConnection();
             PreparedStatement ps = prepare(con, "SELECT id, view_name, view_descr, user_name FROM user_search_views " + where, params);
             ResultSet rs = ps.executeQuery()) {
            List<UserSearchViewTable> views = new ArrayList<>();
            while (rs.next()) {
                views.add(new UserSearchViewTable(rs.getLong(1), rs.getString(2), rs.getString(3), rs.getString(4)));
            }
            return views;
        } catch (SQLException e) {
            log.error("Cannot read the search views", e);
            return null;
        }
    }
}
