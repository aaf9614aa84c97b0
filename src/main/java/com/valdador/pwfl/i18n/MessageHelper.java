package com.valdador.pwfl.i18n;

import java.util.Locale;
import java.util.ResourceBundle;

import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Messages of the bundle "messages"; a missing key throws MissingResourceException.
 */
public class MessageHelper {

    public static String getMessage(String key) {
        return getMessage(key, LocaleContextHolder.getLocale());
    }

    public static String getMessage(String key, Locale locale) {
        return ResourceBundle.getBundle("messages", locale).getString(key);
    }
}
