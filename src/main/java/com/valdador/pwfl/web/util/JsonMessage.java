package com.valdador.pwfl.web.util;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The answer of a REST call: whether it succeeded, a message for the user and its data.
 */
@Getter
@Setter
@NoArgsConstructor
public class JsonMessage {
    private boolean success = true;
    private String message;
    private Object data;

    public JsonMessage(boolean success, String message) {
        this.success = success;
        this.message = message;
    }
}
