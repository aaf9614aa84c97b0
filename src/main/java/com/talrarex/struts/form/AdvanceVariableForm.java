package com.talrarex.struts.form;

import lombok.Getter;
import lombok.Setter;

/**
 * A process variable of the advanced search: used when active is "on"; value2 makes a range
 * value..value2; sortType ("ASC", "DESC" or empty) sorts in the order of position.
 */
@Getter
@Setter
public class AdvanceVariableForm {
    private String name;
    private String active;
    private String value;
    private String value2;
    private String sortType;
    private int position;
}
