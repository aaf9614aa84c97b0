package com.talrarex.database.workflow.activities;

/** The current status of an activity, as stored in activity_status.type. */
public enum ActivityStatusType {
    FAILED, SUCCESSFUL, PROCESSING
}
