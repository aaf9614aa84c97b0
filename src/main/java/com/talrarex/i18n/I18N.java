package com.talrarex.i18n;

import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 * Messages of the bundle "messages" in the locale of a request.
 */
public class I18N {

    private final ResourceBundle bundle;

    public I18N(HttpServletRequest request) {
        bundle = ResourceBundle.getBundle("messages", request.getLocale());
    }

    public String getString(String key) {
        return bundle.getString(key);
    }
}
