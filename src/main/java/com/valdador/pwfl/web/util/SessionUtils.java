/*
 * Finds the current servlet request through Spring's thread-bound request attributes and reads the
 * user name stored in its session.
 */
package com.valdador.pwfl.web.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * The request being served and the user signed in to its session.
 */
public class SessionUtils {

    public static HttpServletRequest getCurrentRequest() {
        // Throws IllegalStateException when no request is bound to the calling thread.
        return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
    }

    public static String getLoggedUserName() {
        // false keeps a lookup from creating a session; with no session the user name is null.
        HttpSession session = getCurrentRequest().getSession(false);
        return session == null ? null : (String) session.getAttribute("username");
    }
}
