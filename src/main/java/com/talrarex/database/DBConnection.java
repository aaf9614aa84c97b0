package com.talrarex.database;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Opens a connection to the database named by the JDBC_URL setting.
 */
public class DBConnection {

    public static Connection getConnection() throws SQLException {
        return DriverManager.getConnection(SystemProperties.getString(DefinedSystemParameter.JDBC_URL));
    }

    /** A statement of the connection with the parameters bound in order. */
    public static PreparedStatement prepare(Connection con, String sql, Object... params) throws SQLException {
        PreparedStatement ps = con.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }
}
