/*
 * Holds one audited operation and writes it on demand over its own connection.
 */
package com.valdador.pwfl.audit;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.database.DBConnection;
import com.valdador.pwfl.audit.util.AuditTypes;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;

import lombok.AllArgsConstructor;

import org.apache.log4j.Logger;

/** One audited operation; {@link #log()} stores it as a row of {@code audit}, the parameters as JSON. */
@AllArgsConstructor
public class AuditWrapper {
    private static final Logger log = Logger.getLogger(AuditWrapper.class);
    /**
     * One shared Jackson mapper turns the parameter map into JSON text.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final AuditTypes type;
    private final boolean success;
    private final Date started;
    private final String username;
    private final String ipAddress;
    private final Map<String, ?> params;

    /**
     * Every failure, including a JSON error or a null field, is caught and only logged, so
     * auditing never throws into the audited operation.
     */
    public void log() {
        try (Connection connection = DBConnection.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "INSERT INTO audit (type, success, started, username, ip_address, params) VALUES (?, ?, ?, ?, ?, ?)")) {
            // Stores the enum constant's name, not its ordinal.
            statement.setString(1, type.name());
            statement.setBoolean(2, success);
            // Converts the start Date to a SQL timestamp, keeping milliseconds.
            statement.setTimestamp(3, new Timestamp(started.getTime()));
            statement.setString(4, username);
            statement.setString(5, ipAddress);
            statement.setString(6, MAPPER.writeValueAsString(params));
            statement.executeUpdate();
        } catch (Exception e) {
            log.error("Audit not stored: " + type, e);
        }
    }
}
