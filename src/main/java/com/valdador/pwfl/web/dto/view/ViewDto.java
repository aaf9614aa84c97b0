/*
 * Holds one saved search view (id, stored and translated name and description, owner), with
 * Lombok-generated accessors, builder and constructors.
 */
package com.valdador.pwfl.web.dto.view;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ViewDto {
    private Long id;
    private String name;
    private String translatedName;
    private String description;
    private String translatedDescription;
    private String ownerUsername;
}
