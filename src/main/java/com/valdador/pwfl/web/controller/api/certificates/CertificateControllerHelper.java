/*
 * Supports the certificate controller: it turns alias-to-certificate maps into sorted, paged DTO
 * lists and renders a DTO list as a downloadable file through ExportService. Sorting looks up a
 * comparator by column name in a fixed map. getExtended builds the list, sorts it, then clamps the
 * requested window. exportCertificatesDto builds six localized columns from the rows.
 */
package com.valdador.pwfl.web.controller.api.certificates;

import com.google.common.collect.ImmutableMap;
import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.export.model.ExportColumn;
import com.valdador.pwfl.export.model.ExportColumnBuilder;
import com.valdador.pwfl.export.model.ExportModel;
import com.valdador.pwfl.export.service.ExportService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.web.controller.api.certificates.dto.CertificateDto;

import java.io.IOException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CertificateControllerHelper {

    @Autowired
    private ExportService exportService;

    /**
     * Keys are the orderBy values clients may send, each mapped to an ascending comparator on one
     * DTO field.
     */
    private final Map<String, Comparator<? super CertificateDto>> COMPARATORS = ImmutableMap
	    .<String, Comparator<? super CertificateDto>> builder()
	    .put("alias", Comparator.comparing(CertificateDto::getAlias))
	    .put("subjectDN", Comparator.comparing(CertificateDto::getSubjectDN))
	    .put("issuerDN", Comparator.comparing(CertificateDto::getIssuerDN))
	    .put("fromDate", Comparator.comparing(CertificateDto::getFromDate))
	    .put("toDate", Comparator.comparing(CertificateDto::getToDate))
	    .put("signature", Comparator.comparing(CertificateDto::getSignature)).build();
    /**
     * Package-visible so the controller can pass this char array to the keystore export as its
     * password.
     */
    final char[] EXPORT_KEYSTORE_PASSWORD = "changeit".toCharArray();

    /* package */void sortBy(final List<CertificateDto> certs, final String orderBy,
	    final SortDirection orderDirection) {
		Comparator<? super CertificateDto> comparator = COMPARATORS.get(orderBy);
		// An unknown column name skips sorting, leaving the list in its incoming order, rather
		// than failing. Any direction other than DESC, including null, sorts ascending.
		if (comparator != null) {
		    if (orderDirection == SortDirection.DESC) {
			comparator = comparator.reversed();
		    }
		    // Sorts in place, so the caller's list is reordered.
		    certs.sort(comparator);
		}
    }

    /* package */CountedResult<CertificateDto> getExtended(final Map<String, Certificate> certs, final int start,
	    int limit, final String orderBy, final SortDirection orderDirection) {
		List<CertificateDto> result = new ArrayList<>(certs.size());
		for (Map.Entry<String, Certificate> cert : certs.entrySet()) {
		    result.add(new CertificateDto(cert.getKey(), cert.getValue()));
		}
		sortBy(result, orderBy, orderDirection);
		// A negative limit means no limit: it becomes the list size, so the window runs from start
		// to the end.
		if (limit < 0) {
		    limit = result.size();
		}
		// With 12 certificates, start 10 and limit 5, startIndex is 10 and endIndex is min(15, 12)
		// = 12, giving 2 rows. A start of 20 clamps both to 12, which yields an empty page instead
		// of an index exception.
		int startIndex = cap(0, start, result.size());
		int endIndex = cap(0, start + limit, result.size());
		// The page is a subList view over the new list, while the count is the full map size so
		// clients can compute page totals.
		return new CountedResult<>(certs.size(), result.subList(startIndex, endIndex));
    }

    /**
     * Clamps value into the range min to max, inclusive.
     */
    private int cap(final int min, final int value, final int max) {
		if (value < min) {
		    return min;
		}
		if (value > max) {
		    return max;
		}
		return value;
    }

    /* package */void exportCertificatesDto(final HttpServletResponse response, final String extension,
	    final String title, final CountedResult<CertificateDto> result) throws IOException {
		// Every column receives the same row list and reads one field per row; the date columns
		// use the DTO's formatting methods rather than raw values.
		List<ExportColumn> columns = Arrays.asList(
			ExportColumnBuilder.create()
			    .name(MessageHelper.getMessage("Nazwa_aliasu"))
			    .data(result.getData())
			    .by(CertificateDto::getAlias)
			    .build(),
			ExportColumnBuilder.create()
			    .name(MessageHelper.getMessage("Nazwa_domeny"))
			    .data(result.getData())
			    .by(CertificateDto::getSubjectDN)
			    .build(),
			ExportColumnBuilder.create()
			    .name(MessageHelper.getMessage("Wydawca_domeny"))
			    .data(result.getData())
			    .by(CertificateDto::getIssuerDN)
			    .build(),
			ExportColumnBuilder.create()
			    .name(MessageHelper.getMessage("Data_utworzenia"))
			    .data(result.getData())
			    .by(CertificateDto::formatFromDateField)
			    .build(),
			ExportColumnBuilder.create()
			    .name(MessageHelper.getMessage("Data_wygasniecia"))
			    .data(result.getData())
			    .by(CertificateDto::formatToDateField)
			    .build(),
			ExportColumnBuilder.create()
			    .name(MessageHelper.getMessage("Sygnatura_certyfikatu"))
			    .data(result.getData())
			    .by(CertificateDto::getSignature)
			    .build());
		ExportModel model = ExportModel.builder().title(title).columns(columns).build();
		// The path segment is upper-cased to match an enum constant name; an unknown name makes
		// valueOf throw before any header is set.
		ExportExtension extensionEnum = ExportExtension.valueOf(extension.toUpperCase());
		response.setContentType("application/octet-stream");
		// The filename takes its extension from the enum rather than from the raw path segment.
		response.setHeader("Content-Disposition",
			String.format("attachment; filename=\"export.%s\"", extensionEnum.getExtension()));
		exportService.export(model, extensionEnum, response.getOutputStream());
    }
}
