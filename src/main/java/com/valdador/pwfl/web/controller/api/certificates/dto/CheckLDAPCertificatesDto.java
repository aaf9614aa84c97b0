package com.valdador.pwfl.web.controller.api.certificates.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Body of fetchFromLDAP: the id of a row in domains. */
@Getter
@Setter
@NoArgsConstructor
public class CheckLDAPCertificatesDto {
    private Long targetId;
}
