package com.valdador.pwfl.export.extension;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** The export file formats and their file suffixes. */
@Getter
@AllArgsConstructor
public enum ExportExtension {
    XLSX("xlsx"), CSV("csv");

    private final String extension;
}
