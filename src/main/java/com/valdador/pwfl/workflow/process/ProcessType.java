package com.valdador.pwfl.workflow.process;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A process definition a user may start.
 */
@Getter
@AllArgsConstructor
public class ProcessType {
    private String processDefId;
    private String packageId;
    private String name;
}
