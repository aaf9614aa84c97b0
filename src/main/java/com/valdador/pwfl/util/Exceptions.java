package com.valdador.pwfl.util;

import java.util.function.Supplier;

/**
 * Runs code that may throw, falling back to another value when it does.
 */
public class Exceptions {

    @FunctionalInterface
    public interface ThrowingSupplier<T> {
        T get() throws Exception;
    }

    public static <T> T safe(ThrowingSupplier<T> supplier, Supplier<T> fallback) {
        try {
            return supplier.get();
        } catch (Exception e) {
            return fallback.get();
        }
    }
}
