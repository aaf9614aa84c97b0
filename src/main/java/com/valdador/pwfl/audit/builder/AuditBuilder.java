/*
 * Collects type, success and parameters through chained fluent setters such as
 * type(x).params(map), then builds an AuditWrapper.
 */
package com.valdador.pwfl.audit.builder;

import com.valdador.pwfl.audit.AuditWrapper;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.web.util.SessionUtils;

import java.util.Date;
import java.util.Map;

import lombok.Setter;
import lombok.experimental.Accessors;

/** Builds an audit of the current request: its session user and remote address, started now. */
@Setter
@Accessors(fluent = true, chain = true)
public class AuditBuilder {
    private AuditTypes type;
    private boolean success;
    private Map<String, ?> params;

    public static AuditBuilder getInstance() {
        return new AuditBuilder();
    }

    public AuditWrapper build() {
        return build(success);
    }

    /**
     * buildSuccess and buildFailure ignore the success field.
     */
    public AuditWrapper buildSuccess() {
        return build(true);
    }

    public AuditWrapper buildFailure() {
        return build(false);
    }

    private AuditWrapper build(boolean success) {
        // Time, user and address are taken when build runs, not when the audit is logged, and a
        // current request is needed.
        return new AuditWrapper(type, success, new Date(), SessionUtils.getLoggedUserName(),
                SessionUtils.getCurrentRequest().getRemoteAddr(), params);
    }
}
