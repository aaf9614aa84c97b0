/*
 * Sorts search variables by ascending position, the order of the advanced search's ORDER BY keys.
 */
package com.talrarex.util;

import com.talrarex.struts.form.AdvanceVariableForm;

import java.util.Comparator;

/**
 * Orders search variables by their position.
 */
public class AdvanceVariableListComp implements Comparator<AdvanceVariableForm> {

    public int compare(AdvanceVariableForm a, AdvanceVariableForm b) {
        // Integer.compare, unlike subtraction, cannot overflow.
        return Integer.compare(a.getPosition(), b.getPosition());
    }
}
