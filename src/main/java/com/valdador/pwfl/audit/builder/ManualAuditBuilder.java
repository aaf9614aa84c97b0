/*
 * Builds an AuditWrapper from a fluent setter for each field, taking nothing from the session or
 * request.
 */
package com.valdador.pwfl.audit.builder;

import com.valdador.pwfl.audit.AuditWrapper;
import com.valdador.pwfl.audit.util.AuditTypes;

import java.util.Date;
import java.util.Map;

import lombok.Setter;
import lombok.experimental.Accessors;

/** Builds an audit from values given one by one. */
@Setter
@Accessors(fluent = true, chain = true)
public class ManualAuditBuilder {
    public static final String UNKNOWN = "unknown";

    private AuditTypes type;
    private boolean success;
    private Date started;
    private String username;
    private String ipAddress;
    private Map<String, ?> params;

    public static ManualAuditBuilder getInstance() {
        return new ManualAuditBuilder();
    }

    public AuditWrapper build() {
        // Unset fields stay null or false. With no start date, log() catches the failure and
        // stores nothing.
        return new AuditWrapper(type, success, started, username, ipAddress, params);
    }
}
