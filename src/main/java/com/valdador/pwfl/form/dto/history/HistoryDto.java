/*
 * Read-only holder of one activity_status row: activity name, user name, timestamp, and the row's
 * type kept in status.
 */
package com.valdador.pwfl.form.dto.history;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * An activity of a process's history.
 */
@Getter
@AllArgsConstructor
public class HistoryDto {
    private String activityName;
    private String userName;
    private Date date;
    private String status;
}
