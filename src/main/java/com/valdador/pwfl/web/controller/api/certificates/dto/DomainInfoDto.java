/*
 * An id and a name, set by the all-arguments constructor and read through generated getters.
 */
package com.valdador.pwfl.web.controller.api.certificates.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class DomainInfoDto {
    private Long id;
    private String name;
}
