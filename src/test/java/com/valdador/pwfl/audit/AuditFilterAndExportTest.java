/*
 * Checks two services end to end in the test web context. The first test checks that AuditFilter
 * writes to the audit table the audit object the filter chain leaves on the request, together with
 * the request's user and client address. The second checks that ExportService writes one model as
 * CSV and as an XLSX sheet with the same cell values. The audit row is read back through the
 * inherited sql helper, and the XLSX bytes are parsed again with POI.
 */
package com.valdador.pwfl.audit;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.ImmutableMap;
import com.valdador.pwfl.WebTestSupport;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.export.model.ExportColumnBuilder;
import com.valdador.pwfl.export.model.ExportModel;
import com.valdador.pwfl.export.service.ExportService;
import com.valdador.pwfl.web.filter.AuditFilter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class AuditFilterAndExportTest extends WebTestSupport {

    @Autowired
    private ExportService exportService;

    @Test
    public void filterLogsTheRequestsAuditWithTheSessionUser() throws Exception {
        // The query below looks the row up by username auditor1, so the filter must take the user
        // from this request rather than from anywhere else.
        MockHttpServletRequest request = request("auditor1");
        request.setRemoteAddr("10.0.0.7");
        // The lambda is the filter chain. It runs inside doFilter and stores a failed audit under
        // the attribute audit, so the filter can only see that object after the chain returns.
        new AuditFilter().doFilter(request, new MockHttpServletResponse(), (req, res) -> req.setAttribute("audit",
                AuditBuilder.getInstance().type(AuditTypes.AUDIT_CERTIFICATES_REMOVED)
                        .params(ImmutableMap.of("certificate_old_alias", "a1")).buildFailure()));
        // Expected row: buildFailure gives success FALSE, ip_address is the remote address set
        // above, and params is stored as JSON text. The condition started IS NOT NULL also
        // requires a start time to be recorded.
        assertEquals("AUDIT_CERTIFICATES_REMOVED|FALSE|10.0.0.7|{\"certificate_old_alias\":\"a1\"}",
                sql("SELECT type || '|' || success || '|' || ip_address || '|' || CAST(params AS VARCHAR) FROM audit"
                        + " WHERE username = ? AND started IS NOT NULL", "auditor1"));
    }

    @Test
    public void exportsCsvAndXlsxWithColumnsInOrder() throws Exception {
        // The rows cover CSV quoting: a comma forces quotes, embedded quotes must be doubled,
        // Polish letters must survive as UTF-8, and a null cell must become an empty field.
        List<String[]> rows = Arrays.asList(new String[]{"a,b", "x"}, new String[]{"Zażółć \"q\"", null});
        // Each column pulls its value from the shared rows list through its by function, and the
        // order of the list is the column order in both outputs.
        ExportModel model = ExportModel.builder().title("Tytuł").columns(Arrays.asList(
                ExportColumnBuilder.create().name("Pierwsza").data(rows).by(row -> row[0]).build(),
                ExportColumnBuilder.create().name("Druga").data(rows).by(row -> row[1]).build())).build();

        ByteArrayOutputStream csv = new ByteArrayOutputStream();
        exportService.export(model, ExportExtension.CSV, csv);
        // CRLF ends every record, the last one included. The final record ends in a bare comma
        // because its second cell is null.
        assertEquals("Pierwsza,Druga\r\n\"a,b\",x\r\n\"Zażółć \"\"q\"\"\",\r\n", csv.toString("UTF-8"));

        ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        exportService.export(model, ExportExtension.XLSX, xlsx);
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(xlsx.toByteArray()))) {
            DataFormatter formatter = new DataFormatter();
            // The sheet is named after the model title. Each row is flattened to first|second so
            // one string covers the header and data rows; the null cell formats as empty, and no
            // quoting applies in XLSX.
            String sheet = StreamSupport.stream(workbook.getSheet("Tytuł").spliterator(), false)
                    .map(row -> formatter.formatCellValue(row.getCell(0)) + "|" + formatter.formatCellValue(row.getCell(1)))
                    .collect(Collectors.joining("\n"));
            assertEquals("Pierwsza|Druga\na,b|x\nZażółć \"q\"|", sheet);
        }
    }
}
