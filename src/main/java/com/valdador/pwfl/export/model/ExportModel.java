package com.valdador.pwfl.export.model;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

/** A table to export: its title and its columns in order. */
@Getter
@Builder
public class ExportModel {
    private final String title;
    private final List<ExportColumn> columns;
}
