/*
 * Wraps the user named by the current session.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.web.util.SessionUtils;

/**
 * The user of the request being served.
 */
public class UserContext {

    private final User user;

    private UserContext(User user) {
        this.user = user;
    }

    /**
     * Builds a new context on each call from the session's logged-in user name; nothing is cached.
     */
    public static UserContext current() {
        return new UserContext(new User(SessionUtils.getLoggedUserName()));
    }

    public User getUser() {
        return user;
    }
}
