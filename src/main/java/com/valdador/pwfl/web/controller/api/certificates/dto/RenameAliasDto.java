package com.valdador.pwfl.web.controller.api.certificates.dto;

import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Body of a rename; uuid names the staged set (unused for the own store). */
@Getter
@Setter
@NoArgsConstructor
public class RenameAliasDto {
    private UUID uuid;
    private String alias;
    private String newAlias;
}
