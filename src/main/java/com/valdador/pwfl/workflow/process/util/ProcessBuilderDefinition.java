package com.valdador.pwfl.workflow.process.util;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * What a new process is made of: its definition, its creator and its variables.
 */
@Getter
@Setter
public class ProcessBuilderDefinition {
    private String processDefId;
    private String creator;
    private Map<String, Object> variables;
}
