package com.valdador.pwfl.administration.user;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** A row of domains: an LDAP server of the organisation. */
@Getter
@AllArgsConstructor
public class Domain {
    private Long id;
    private String domainName;
    private String domainServerAdres;
    private Long domainServerPort;
}
