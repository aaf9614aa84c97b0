/*
 * Base class for tests that need the application's Spring context, its filters and the database
 * DBConnection names. SpringJUnit4ClassRunner loads the context, and a MockMvc holding
 * RequestContextFilter and AuditFilter is rebuilt before each test. Static helpers build requests
 * of a logged-in user, bound to the current thread so that code reading RequestContextHolder sees
 * them outside MockMvc, and run SQL for fixtures and checks.
 */
package com.valdador.pwfl;

import com.talrarex.database.DBConnection;
import com.valdador.pwfl.web.filter.AuditFilter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.filter.RequestContextFilter;

/**
 * The application's Spring context from WEB-INF/dispatcher-servlet.xml, its filters and the test database.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("src/main/webapp")
@ContextConfiguration("file:src/main/webapp/WEB-INF/dispatcher-servlet.xml")
public abstract class WebTestSupport {

    @Autowired
    protected WebApplicationContext context;

    protected MockMvc mvc;

    @Before
    public void setUpMvc() {
        // Rebuilt before every test; RequestContextFilter is added first, so the request is bound
        // to the thread by the time AuditFilter runs.
        mvc = MockMvcBuilders.webAppContextSetup(context)
                .addFilters(new RequestContextFilter(), new AuditFilter())
                .build();
    }

    protected static MockHttpSession session(String user) {
        MockHttpSession session = new MockHttpSession();
        // The tests treat a session holding "username" as logged in; their bare requests without
        // it forward to welcome.
        session.setAttribute("username", user);
        return session;
    }

    /** A request of the user's session, bound as the current request (as RequestContextFilter does). */
    protected static MockHttpServletRequest request(String user) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setSession(session(user));
        // The binding belongs to the calling thread and is not cleared here; it lasts until the
        // next request() call replaces it.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        return request;
    }

    /** Runs an update, or a query whose first column of the first row (or null) it answers. */
    protected static Object sql(String sql, Object... params) {
        try (Connection con = DBConnection.getConnection(); PreparedStatement ps = DBConnection.prepare(con, sql, params)) {
            // execute answers false for an update, which returns its row count; a query returns
            // the first column of its first row in the driver's type (the tests compare COUNT(*)
            // with 1L) or null when there is no row.
            if (!ps.execute()) {
                return ps.getUpdateCount();
            }
            ResultSet rs = ps.getResultSet();
            return rs.next() ? rs.getObject(1) : null;
        } catch (SQLException e) {
            // Made unchecked so fixtures and checks need no throws clauses.
            throw new IllegalStateException(e);
        }
    }
}
