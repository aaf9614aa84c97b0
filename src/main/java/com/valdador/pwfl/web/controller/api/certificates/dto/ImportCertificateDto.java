package com.valdador.pwfl.web.controller.api.certificates.dto;

import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Body of import: the staged set to store. */
@Getter
@Setter
@NoArgsConstructor
public class ImportCertificateDto {
    private UUID uuid;
}
