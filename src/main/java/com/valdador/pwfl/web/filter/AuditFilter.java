/*
 * Wraps the rest of the filter chain so a request's audit record, when a handler set one, is
 * logged once handling is over.
 */
package com.valdador.pwfl.web.filter;

import com.valdador.pwfl.audit.AuditWrapper;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/** After the request is handled, stores the audit the handler left in the request attribute {@code audit}. */
public class AuditFilter implements Filter {

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // The finally block logs the audit even when the handler throws; the exception still
        // propagates afterwards.
        try {
            chain.doFilter(request, response);
        } finally {
            Object audit = request.getAttribute("audit");
            if (audit instanceof AuditWrapper) {
                ((AuditWrapper) audit).log();
            }
        }
    }

    @Override
    public void destroy() {
    }
}
