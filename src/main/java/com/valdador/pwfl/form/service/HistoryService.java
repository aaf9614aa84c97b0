/*
 * Reads a process's activity records from activity_status over a JDBC connection and maps each row
 * to a HistoryDto, oldest first.
 */
package com.valdador.pwfl.form.service;

import com.talrarex.database.DBConnection;
import com.valdador.pwfl.form.dto.history.HistoryDto;
import com.valdador.pwfl.util.exception.ServiceException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * The activities of processes.
 */
@Service
public class HistoryService {

    /**
     * @return the process's activities by date
     */
    public List<HistoryDto> getForProcess(String processId) {
        // Connection, statement and result set close in reverse order even when mapping fails.
        try (Connection con = DBConnection.getConnection();
             PreparedStatement ps = con.prepareStatement(
                     "SELECT activity_name, username, create_date, type FROM activity_status WHERE process_id = ? ORDER BY create_date")) {
            ps.setString(1, processId);
            List<HistoryDto> history = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Columns are read by position, so the select list order must match the
                    // constructor's: activity, user, time, type.
                    history.add(new HistoryDto(rs.getString(1), rs.getString(2), rs.getTimestamp(3), rs.getString(4)));
                }
            }
            // An unknown process id yields an empty list, not an error.
            return history;
        } catch (SQLException e) {
            // Wraps SQL failures in the unchecked ServiceException, keeping the id in the message
            // and the cause.
            throw new ServiceException("Cannot read the history of " + processId, e);
        }
    }
}
