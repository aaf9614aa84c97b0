/*
 * Carries only a user's name, read through a generated getter.
 */
package com.valdador.pwfl.administration.user;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class User {
    private String userName;
}
