/*
 * Looks up one named setting of a definition or of one of its activities with a parameterized
 * query, one connection per call.
 */
package com.valdador.pwfl.workflow.process;

import com.talrarex.database.DBConnection;
import com.valdador.pwfl.util.exception.ServiceException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Service;

/**
 * Settings of process definitions and their activities (table process_settings).
 */
@Service
public class ProcessDataService {

    /**
     * @param activityDefId "" for the definition itself
     * @return the value, or null when not set
     */
    public String getProcessData(String procDefId, String activityDefId, String name) {
        try (Connection con = DBConnection.getConnection();
             PreparedStatement ps = con.prepareStatement(
                     "SELECT value FROM process_settings WHERE proc_def_id = ? AND activity_def_id = ? AND name = ?")) {
            ps.setString(1, procDefId);
            // Matched with =, so a null activityDefId finds no row and gives null; the definition
            // itself needs the empty string.
            ps.setString(2, activityDefId);
            ps.setString(3, name);
            try (ResultSet rs = ps.executeQuery()) {
                // Only the first matching row is read; none gives null, so an unset setting and a
                // NULL value look the same.
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            // SQL failures become the unchecked ServiceException naming the setting and the
            // definition.
            throw new ServiceException("Cannot read the setting " + name + " of " + procDefId, e);
        }
    }
}
