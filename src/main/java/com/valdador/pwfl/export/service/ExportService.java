/*
 * Turns the model's columns into rows of strings, header first, then writes them in the chosen
 * format to a stream the caller owns. XLSX goes through an Apache POI workbook with one sheet
 * named after the title; the other format gets comma-separated lines ending in CRLF, quoting
 * fields where needed.
 */
package com.valdador.pwfl.export.service;

import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.export.model.ExportColumn;
import com.valdador.pwfl.export.model.ExportModel;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.stereotype.Service;

/** Writes an {@link ExportModel} as an XLSX workbook or a UTF-8 CSV: a header row, then a row per item. */
@Service
public class ExportService {

    public void export(ExportModel model, ExportExtension extension, OutputStream out) throws IOException {
        List<List<String>> table = toTable(model.getColumns());
        // Every value other than XLSX falls through to the CSV branch.
        if (extension == ExportExtension.XLSX) {
            try (XSSFWorkbook workbook = new XSSFWorkbook()) {
                // createSafeSheetName adapts the title to the rules Excel sets for sheet names.
                Sheet sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(model.getTitle()));
                for (int r = 0; r < table.size(); r++) {
                    Row row = sheet.createRow(r);
                    for (int c = 0; c < table.get(r).size(); c++) {
                        row.createCell(c).setCellValue(table.get(r).get(c));
                    }
                }
                workbook.write(out);
            }
        } else {
            Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
            for (List<String> row : table) {
                writer.write(row.stream().map(ExportService::csvField).collect(Collectors.joining(",")));
                writer.write("\r\n");
            }
            // Flushes without closing, so the caller's stream stays open; the writer buffers, and
            // skipping the flush would lose the tail of the output.
            writer.flush();
        }
    }

    /**
     * Transposes columns into rows. The row count comes from the first column, so every other
     * column needs at least as many values or get throws IndexOutOfBoundsException. Example:
     * A=[1,2], B=[x,y] gives [[A,B],[1,x],[2,y]].
     */
    private static List<List<String>> toTable(List<ExportColumn> columns) {
        List<List<String>> table = new ArrayList<>();
        table.add(columns.stream().map(ExportColumn::getName).collect(Collectors.toList()));
        int rows = columns.isEmpty() ? 0 : columns.get(0).getValues().size();
        for (int r = 0; r < rows; r++) {
            int index = r;
            table.add(columns.stream().map(column -> column.getValues().get(index)).collect(Collectors.toList()));
        }
        return table;
    }

    private static String csvField(String value) {
        if (value == null) {
            return "";
        }
        // (?s) lets the dot cross line breaks, so a newline anywhere in the value is caught; a"b
        // becomes "a""b" and a,b becomes "a,b".
        if (value.matches("(?s).*[\",\r\n].*")) {
            return '"' + value.replace("\"", "\"\"") + '"';
        }
        return value;
    }
}
