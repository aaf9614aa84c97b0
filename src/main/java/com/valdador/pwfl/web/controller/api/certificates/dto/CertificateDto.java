/*
 * Copies, at construction, the alias and the X.509 fields a table shows: subject and issuer names,
 * the validity range, and the signature as lowercase hex.
 */
package com.valdador.pwfl.web.controller.api.certificates.dto;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HexFormat;

import lombok.Getter;

/** One row of a certificate table: an alias and its X.509 certificate's fields. */
@Getter
public class CertificateDto {
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private final String alias;
    private final String subjectDN;
    private final String issuerDN;
    private final Date fromDate;
    private final Date toDate;
    private final String signature;

    public CertificateDto(String alias, Certificate certificate) {
        // A certificate of any other type fails here with ClassCastException.
        X509Certificate cert = (X509Certificate) certificate;
        this.alias = alias;
        this.subjectDN = cert.getSubjectX500Principal().toString();
        this.issuerDN = cert.getIssuerX500Principal().toString();
        this.fromDate = cert.getNotBefore();
        this.toDate = cert.getNotAfter();
        this.signature = HexFormat.of().formatHex(cert.getSignature());
    }

    /**
     * A new SimpleDateFormat per call, since that class is not thread-safe; the text follows
     * DATE_FORMAT in the JVM's default time zone.
     */
    public String formatFromDateField() {
        return new SimpleDateFormat(DATE_FORMAT).format(fromDate);
    }

    public String formatToDateField() {
        return new SimpleDateFormat(DATE_FORMAT).format(toDate);
    }
}
