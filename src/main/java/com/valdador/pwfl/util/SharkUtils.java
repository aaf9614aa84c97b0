package com.valdador.pwfl.util;

import com.talrarex.database.DBConnection;

import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;

/**
 * Access to the workflow engine over the project's database.
 */
public class SharkUtils {

    public static ExecutionAdministration getExecutionAdministration() {
        return new ExecutionAdministration(DBConnection::getConnection);
    }
}
