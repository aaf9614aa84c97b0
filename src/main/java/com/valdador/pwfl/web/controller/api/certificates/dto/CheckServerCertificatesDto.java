/*
 * Mutable request body with getters, setters and both constructors; its protocol's createFetcher
 * turns host and port into a fetcher with or without STARTTLS.
 */
package com.valdador.pwfl.web.controller.api.certificates.dto;

import com.valdador.pwfl.web.controller.api.certificates.CertificateProtocol;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** A server to fetch certificates from. */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class CheckServerCertificatesDto {
    private String host;
    private int port;
    private CertificateProtocol protocol;
}
