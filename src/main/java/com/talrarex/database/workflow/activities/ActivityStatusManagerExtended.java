/*
 * Pages and counts a user's activity_status rows, optionally limited to some statuses, with the
 * process name joined in. The list query and the count query share where() for the condition and
 * params() for its values, in matching order. Paging values are appended after those. query()
 * opens a connection per call, hands the result set to a reader lambda and turns SQLException into
 * ServiceException.
 */
package com.talrarex.database.workflow.activities;

import com.google.common.collect.ImmutableMap;
import com.talrarex.database.DBConnection;
import com.valdador.pwfl.util.exception.ServiceException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Reads a user's activity_status rows with their process names, optionally of some statuses only,
 * a page at a time or counted.
 */
public class ActivityStatusManagerExtended {

    /**
     * ORDER BY cannot take a bound parameter, so caller sort keys map to fixed column expressions.
     * A key not in the map falls back to a.create_date.
     */
    private static final Map<String, String> SORT_COLUMNS = ImmutableMap.of(
            "processName", "p.name",
            "activityName", "a.activity_name",
            "status", "a.type",
            "createdTime", "a.create_date");

    public static List<ActivityStatusExtended> getAllActivitiesCurrentStatusWithNames(String user, int start, int limit, String sortBy, boolean asc) {
        // An empty array adds no status filter.
        return getActivitiesCurrentStatusWithNames(user, new ActivityStatusType[0], start, limit, sortBy, asc);
    }

    public static Long countAllActivitiesCurrentStatus(String user) {
        return countActivitiesCurrentStatus(user, new ActivityStatusType[0]);
    }

    /** An empty types array selects every status. */
    public static List<ActivityStatusExtended> getActivitiesCurrentStatusWithNames(String user, ActivityStatusType[] types, int start,
                                                                                  int limit, String sortBy, boolean asc) {
        // The LEFT JOIN keeps activities whose process row is missing, with a null process name.
        // Activity id breaks ties, so pages neither overlap nor skip rows when sort values repeat.
        String sql = "SELECT a.activity_id, a.process_id, a.activity_name, p.name, a.create_date, a.type"
                + " FROM activity_status a LEFT JOIN processes p ON p.id = a.process_id" + where(types)
                + " ORDER BY " + SORT_COLUMNS.getOrDefault(sortBy, "a.create_date") + (asc ? " ASC" : " DESC")
                + ", a.activity_id LIMIT ? OFFSET ?";
        List<Object> params = params(user, types);
        // LIMIT comes before OFFSET in the text, so limit is bound first. start is the number of
        // rows skipped: start 40 with limit 20 gives rows 41 to 60.
        params.add(limit);
        params.add(start);
        return query(sql, params, rs -> {
            List<ActivityStatusExtended> rows = new ArrayList<>();
            while (rs.next()) {
                rows.add(new ActivityStatusExtended(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4),
                        rs.getTimestamp(5), rs.getString(6)));
            }
            return rows;
        });
    }

    public static Long countActivitiesCurrentStatus(String user, ActivityStatusType[] types) {
        // Counts without the join, using the same condition and values.
        return query("SELECT COUNT(*) FROM activity_status a" + where(types), params(user, types), rs -> {
            rs.next();
            return rs.getLong(1);
        });
    }

    private static String where(ActivityStatusType[] types) {
        String sql = " WHERE a.username = ?";
        // Writes one ? per type, e.g. two types give IN (?, ?). With no types the clause is left
        // out rather than written as an empty IN ().
        if (types.length > 0) {
            sql += " AND a.type IN (" + String.join(", ", Collections.nCopies(types.length, "?")) + ")";
        }
        return sql;
    }

    private static List<Object> params(String user, ActivityStatusType[] types) {
        List<Object> params = new ArrayList<>();
        params.add(user);
        // Binds the enum constant names, the text stored in activity_status.type.
        Arrays.stream(types).map(Enum::name).forEach(params::add);
        return params;
    }

    private static <R> R query(String sql, List<Object> params, ResultReader<R> reader) {
        try (Connection connection = DBConnection.getConnection();
             PreparedStatement statement = DBConnection.prepare(connection, sql, params.toArray())) {
            try (ResultSet rs = statement.executeQuery()) {
                return reader.read(rs);
            }
        } catch (SQLException e) {
            throw new ServiceException("Activity status query failed", e);
        }
    }

    /**
     * Unlike the java.util.function types, may throw SQLException, which query() then wraps.
     */
    private interface ResultReader<R> {
        R read(ResultSet rs) throws SQLException;
    }
}
