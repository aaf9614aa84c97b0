package com.valdador.pwfl.audit.object;

import com.talrarex.database.DBConnection;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.NoSuchElementException;

import lombok.Getter;

/** A process definition read by its id; an unknown id throws. */
@Getter
public class ProcessDef {
    private final String processName;

    public ProcessDef(String procDefId) throws SQLException {
        processName = queryOne("SELECT name FROM process_definitions WHERE proc_def_id = ?", procDefId);
    }

    /** The first column of the first row the query gives; no row throws NoSuchElementException. */
    static String queryOne(String sql, String... params) throws SQLException {
        try (Connection connection = DBConnection.getConnection();
             PreparedStatement statement = DBConnection.prepare(connection, sql, (Object[]) params)) {
            try (ResultSet rs = statement.executeQuery()) {
                if (!rs.next()) {
                    throw new NoSuchElementException(String.join(", ", params));
                }
                return rs.getString(1);
            }
        }
    }
}
