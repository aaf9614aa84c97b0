package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A process found by the advanced search.
 */
@Getter
@AllArgsConstructor
public class AdvanceSearchResult {
    private String processId;
    private String processName;
    private String state;
}
