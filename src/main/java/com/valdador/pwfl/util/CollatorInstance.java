package com.valdador.pwfl.util;

import java.text.Collator;

import org.springframework.context.i18n.LocaleContextHolder;

/**
 * A collator for the locale of the request being served.
 */
public class CollatorInstance {

    public static Collator get() {
        return Collator.getInstance(LocaleContextHolder.getLocale());
    }
}
