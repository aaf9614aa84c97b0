/*
 * Runs UrlSecurityFilter directly on mock GET requests to check which parameter values it answers
 * with 400 and which it passes on to the chain.
 */
package com.valdador.pwfl.web.filter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class UrlSecurityFilterTest {

    /**
     * The servlet path must be set explicitly because the constructor sets only the request URI.
     * The arguments come in name and value pairs. Every 400 must carry the body "Access Denied "
     * with its trailing space. A request passed to MockFilterChain keeps the default status 200.
     */
    private int status(String servletPath, String... nameValues) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", servletPath);
        request.setServletPath(servletPath);
        for (int i = 0; i < nameValues.length; i += 2) {
            request.addParameter(nameValues[i], nameValues[i + 1]);
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        new UrlSecurityFilter().doFilter(request, response, new MockFilterChain());
        if (response.getStatus() == 400) {
            assertEquals("Access Denied ", response.getContentAsString());
        }
        return response.getStatus();
    }

    @Test
    public void placeholderIsRefusedOutsideTheWhitelist() throws Exception {
        assertEquals(400, status("/AdvanceProcessSearch.do", "x", "${y}"));
        // addParameter stores this text literally, so the filter must decode percent escapes
        // itself to refuse it.
        assertEquals(400, status("/AdvanceProcessSearch.do", "x", "%24%7By%7D"));
        assertEquals(400, status("/Login.do", "username", "${y}"));
        // On Login.do the password parameter is exempt from the placeholder check, but username is
        // not.
        assertEquals(200, status("/Login.do", "password", "${y}"));
        assertEquals(200, status("/AdvanceProcessSearch.do", "x", "$y"));
    }

    @Test
    public void redirectsStayOnTheServersHttpDomain() throws Exception {
        assertEquals(400, status("/Login.do", "redirect", "http://other.example/"));
        assertEquals(400, status("/Login.do", "redirectUrl", "javascript:x"));
        assertEquals(400, status("/Login.do", "redirect", "/start.do?a='b'"));
        // The mock request's server name defaults to localhost. A host ending in that domain
        // passes even on another port, while a relative path containing a quote is refused.
        assertEquals(200, status("/Login.do", "redirect", "http://www.localhost:8080/"));
        assertEquals(200, status("/Login.do", "redirect", "/start.do"));
    }
}
