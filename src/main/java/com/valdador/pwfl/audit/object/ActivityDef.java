package com.valdador.pwfl.audit.object;

import java.sql.SQLException;

import lombok.Getter;

/** A process's name and one of its activities' name; an unknown process or activity throws. */
@Getter
public class ActivityDef {
    private final String processName;
    private final String activityName;

    public ActivityDef(String processId, String activityId) throws SQLException {
        processName = ProcessDef.queryOne("SELECT name FROM processes WHERE id = ?", processId);
        activityName = ProcessDef.queryOne(
                "SELECT activity_name FROM activity_status WHERE process_id = ? AND activity_id = ?", processId, activityId);
    }
}
