package com.talrarex.database.workflow.activities;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** A row of activity_status with the name of its process. */
@Getter
@AllArgsConstructor
public class ActivityStatusExtended {
    private String activityId;
    private String processId;
    private String activityName;
    private String processName;
    private Date createDate;
    private String type;

    public ActivityStatusType getTypeAsEnum() {
        return ActivityStatusType.valueOf(type);
    }
}
