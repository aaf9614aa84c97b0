package com.talrarex.i18n;

import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 * Translations of process definitions (bundle "xpdl"), keyed by definition id.
 */
public class I18Nxpdl {

    private final ResourceBundle bundle;

    public I18Nxpdl(HttpServletRequest request) {
        bundle = ResourceBundle.getBundle("xpdl", request.getLocale());
    }

    /**
     * @return the translation, or null when there is none
     */
    public String getString(String key) {
        return bundle.containsKey(key) ? bundle.getString(key) : null;
    }
}
