/*
 * Collects a column in two stages: the untyped builder holds only the header, and data switches to
 * a Typed stage bound to the row type, so the extractor is checked against the rows at compile
 * time.
 */
package com.valdador.pwfl.export.model;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Builds an {@link ExportColumn}: {@code create().name(..).data(rows).by(extractor).build()};
 * {@code data} fixes the row type the extractor takes.
 */
public class ExportColumnBuilder {
    private String name;

    public static ExportColumnBuilder create() {
        return new ExportColumnBuilder();
    }

    public ExportColumnBuilder name(String name) {
        this.name = name;
        return this;
    }

    /**
     * Copies the current name into the new stage, so name must be called before data; a later name
     * call does not reach it.
     */
    public <T> Typed<T> data(List<T> data) {
        return new Typed<>(name, data);
    }

    public static class Typed<T> {
        private final String name;
        private final List<T> data;
        private Function<T, ?> extractor;

        private Typed(String name, List<T> data) {
            this.name = name;
            this.data = data;
        }

        public Typed<T> by(Function<T, ?> extractor) {
            this.extractor = extractor;
            return this;
        }

        /**
         * Needs by first, as a missing extractor fails with NullPointerException. Each result
         * becomes its toString and null stays null: an extractor returning 5 gives "5", one
         * returning null an empty cell.
         */
        public ExportColumn build() {
            List<String> values = data.stream()
                    .map(row -> Objects.toString(extractor.apply(row), null))
                    .collect(Collectors.toList());
            return new ExportColumn(name, values);
        }
    }
}
