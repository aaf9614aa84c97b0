package com.valdador.pwfl.export.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** One exported column: its header and its cell texts, one per row (null is an empty cell). */
@Getter
@AllArgsConstructor
public class ExportColumn {
    private final String name;
    private final List<String> values;
}
