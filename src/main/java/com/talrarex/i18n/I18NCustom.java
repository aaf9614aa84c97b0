/*
 * Looks up user-given names in the "custom" bundle of a locale, falling back to the name itself.
 * getString logs a missing translation at debug level, then delegates to getStringSilent for the
 * lookup.
 */
package com.talrarex.i18n;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Translations of names that users gave (bundle "custom"); a name without one stays as it is.
 */
public class I18NCustom {

    public static Logger log = Logger.getLogger(I18NCustom.class);

    private final ResourceBundle bundle;

    public I18NCustom(HttpServletRequest request) {
        this(request.getLocale());
    }

    public I18NCustom(Locale locale) {
        bundle = ResourceBundle.getBundle("custom", locale);
    }

    public String getString(String key) {
        // Null is checked first because ResourceBundle.containsKey rejects a null key.
        if (key == null || !bundle.containsKey(key)) {
            log.debug("No translation of " + key);
        }
        return getStringSilent(key);
    }

    public String getStringSilent(String key) {
        return key != null && bundle.containsKey(key) ? bundle.getString(key) : key;
    }
}
