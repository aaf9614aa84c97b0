package com.valdador.pwfl.workflow.process.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The outcome of creating a process: its id, or the message of the failure.
 */
@Getter
@AllArgsConstructor
public class CreateProcessResult {
    private boolean success;
    private String processId;
    private String message;
}
