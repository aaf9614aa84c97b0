package com.talrarex.database;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A saved search view of a user.
 */
@Getter
@AllArgsConstructor
public class UserSearchViewTable {
    private Long id;
    private String viewName;
    private String viewDescr;
    private String userName;
}
