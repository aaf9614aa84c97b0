package com.valdador.pwfl.web.controller.api.certificates;

import com.valdador.pwfl.web.controller.api.certificates.fetchers.CertificateFetcher;

/** How a server is asked for its certificates: TLS at once (SSL, LDAPS) or after SMTP STARTTLS. */
public enum CertificateProtocol {
    SSL(false), LDAP(false), SMTP(true);

    private final boolean startTls;

    CertificateProtocol(boolean startTls) {
        this.startTls = startTls;
    }

    public CertificateFetcher createFetcher(String host, int port) {
        return new CertificateFetcher(host, port, startTls);
    }
}
