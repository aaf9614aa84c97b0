package com.valdador.pwfl.audit.util;

/** The kinds of audited operations. */
public enum AuditTypes {
    AUDIT_ABORT_PROCESS, AUDIT_CERTIFICATES_ADDED, AUDIT_CERTIFICATES_RENAMED, AUDIT_CERTIFICATES_REMOVED
}
