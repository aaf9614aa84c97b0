package com.valdador.pwfl.web.filter;

import com.valdador.pwfl.util.Exceptions;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class UrlSecurityFilter implements Filter {

    /**
     * Values under either key are collected together and checked as redirect targets.
     */
    private static final List<String> REDIRECT_KEYS = new ArrayList<>(Arrays.asList("redirect", "redirectUrl"));

    // Per servlet path: parameters allowed to contain "${"; an empty list allows every parameter
    private static final Map<String, List<String>> WHITELIST = new HashMap<String, List<String>>() {{
        put("/com.talrarex.servlet.notifications.NotificationConfigurationGridServlet.customServlet", Arrays.asList("records"));
        put("/com.talrarex.servlet.authorization.UserAuthorizationServlet.customServlet", Arrays.asList("password"));
        put("/Login.do", Arrays.asList("password"));
    }};


    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // Starts true, so non-HTTP requests and requests without parameters go straight to the
        // chain.
        boolean correctUrl = true;
        if (request instanceof HttpServletRequest) {
            HttpServletRequest req = (HttpServletRequest) request;

            Map<String, List<String>> parameters = decodeParameters(request.getParameterMap());

            if (MapUtils.isNotEmpty(parameters)) {
                // WHITELIST.get returns null for paths not listed, which exempts no parameter on
                // that path.
                if (unacceptableCharactersExistsInParameters(parameters, WHITELIST.get(req.getServletPath()))) {
                    correctUrl = false;
                } else {
                    List<String> redirectUrls = getRedirects(parameters);
                    if (unacceptableCharactersExists(redirectUrls)) {
                        correctUrl = false;
                    } else {
                        // Only values that look absolute or protocol-relative are host-checked; a
                        // relative value such as "home.jsp" passes.
                        redirectUrls = getRedirectsWithProtocol(redirectUrls);

                        if (CollectionUtils.isNotEmpty(redirectUrls)) {
                            String domain = req.getServerName().replace("www.", "");
                            // Any redirect failing the protocol or host test rejects the whole
                            // request.
                            correctUrl = !unacceptableRedirectsExists(redirectUrls, domain);
                        }

                    }
                }
            }
        }

        if (correctUrl) {
            chain.doFilter(request, response);
        } else {
            ((HttpServletResponse) response).setStatus(HttpServletResponse.SC_BAD_REQUEST);
            // The chain is not called, so the target servlet never sees the rejected request.
            response.getWriter().write("Access Denied ");
        }
    }

    @Override
    public void destroy() {
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    private List<String> getRedirects(Map<String, List<String>> parameters) {
        List<String> redirects = new ArrayList<>();
        for (String redirectKey : REDIRECT_KEYS) {
            List<String> redirectsInParam = parameters.get(redirectKey);
            if (redirectsInParam != null) {
                redirects.addAll(redirectsInParam);
            }
        }
        return redirects;
    }

    private List<String> getRedirectsWithProtocol(List<String> redirectUrls) {
        if (CollectionUtils.isNotEmpty(redirectUrls)) {
            redirectUrls = redirectUrls
                    .stream()
                    .filter(param -> param.contains("//") || param.contains(":") || param.contains("/\\"))
                    .collect(Collectors.toList());

        }
        return redirectUrls;
    }

    private boolean unacceptableCharactersExists(List<String> redirectUrls) {
        return redirectUrls.stream()
                .anyMatch(r -> r.matches(".*['].*"));
    }

    private boolean unacceptableRedirectsExists(List<String> redirectUrls, String serverDomain) throws MalformedURLException {
        boolean unacceptableRedExists = false;
        // Stops at the first failing URL, and an empty list yields false.
        for (String redirect : redirectUrls) {
            if (!itsHttpOrHttpsProtocol(redirect)) {
                unacceptableRedExists = true;
                break;
            }

            String redirectDomain = new URL(redirect).getHost().replaceAll("^[Ww]{3}\\.", "");
            if (!serverDomain.equalsIgnoreCase(redirectDomain)) {
                unacceptableRedExists = true;
                break;
            }
        }
        return unacceptableRedExists;
    }

    private Boolean itsHttpOrHttpsProtocol(String redirectUrl) {
        URL url;

        try {
            url = new URL(redirectUrl);
        } catch (MalformedURLException e) {
            return false;
        }
        // A URL that cannot be parsed counts as not http(s), so its redirect is rejected.
        return StringUtils.containsIgnoreCase(url.getProtocol(), "http") || StringUtils.containsIgnoreCase(url.getProtocol(), "https");
    }

    private Map<String, List<String>> decodeParameters(Map<String, String[]> parameterMap) throws UnsupportedEncodingException {
        Map<String, List<String>> decodeParams = new HashMap<>();
        for (Map.Entry<String, String[]> param : parameterMap.entrySet()) {
            decodeParams.put(param.getKey(), new ArrayList<>());
            for (String val : param.getValue()) {
                // The value is decoded, backslashes become slashes, and escapeJava is applied; the
                // raw value is given as the fallback supplier. For example, "%24%7Bx%7D" decodes
                // to "${x}", which escapeJava leaves unchanged, so the "${" check still sees it.
                String decodeParam = Exceptions.safe(() -> StringEscapeUtils.escapeJava(URLDecoder.decode(val, "UTF-8").replace("\\", "/")), () -> val);
                decodeParams.get(param.getKey()).add(decodeParam);
            }
        }
        return decodeParams;
    }

    /**
     * A parameter fails only when it is not whitelisted and at least one of its values contains
     * "${".
     */
    private boolean unacceptableCharactersExistsInParameters(Map<String, List<String>> parameters, List<String> whiteListAllowedParameters) {
        boolean unacceptableCharsExists = false;
        for (Map.Entry<String, List<String>> param : parameters.entrySet()) {
            if (!isParameterOnWhiteList(param.getKey(), whiteListAllowedParameters) &&
                    param.getValue().stream().anyMatch(p -> p.contains("${"))) {
                unacceptableCharsExists = true;
                break;
            }
        }
        return unacceptableCharsExists;
    }

    private boolean isParameterOnWhiteList(String param, List<String> whiteListAllowedParameters) {
        // A null list (path not in WHITELIST) exempts nothing, an empty list exempts every
        // parameter, and otherwise only listed names are exempt.
        return whiteListAllowedParameters != null && (whiteListAllowedParameters.contains(param) || whiteListAllowedParameters.isEmpty());
    }
}
