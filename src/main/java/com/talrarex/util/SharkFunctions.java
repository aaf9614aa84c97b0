/*
 * Reads the definition id of a process from the processes table. Both a missing row and a database
 * error become the workflow API's BaseException, so callers never get null.
 */
package com.talrarex.util;

import com.talrarex.database.DBConnection;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.enhydra.shark.api.client.wfbase.BaseException;

/**
 * Lookups of process data in the workflow tables.
 */
public class SharkFunctions {

    public static String getProcessDefId(String processId) throws BaseException {
        try (Connection con = DBConnection.getConnection();
             PreparedStatement ps = con.prepareStatement("SELECT proc_def_id FROM processes WHERE id = ?")) {
            ps.setString(1, processId);
            try (ResultSet rs = ps.executeQuery()) {
                // An unknown id throws rather than returning null; the message names the id.
                if (!rs.next()) {
                    throw new BaseException("Proces " + processId + " nie istnieje");
                }
                return rs.getString(1);
            }
        } catch (SQLException e) {
            throw new BaseException(e);
        }
    }
}
