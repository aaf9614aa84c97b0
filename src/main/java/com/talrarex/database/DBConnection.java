package com.talrarex.database;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Opens a connection to the database named by the JDBC_URL setting.
 */
public class DBConnection {

    public static Connection getConnection() throws SQLException {
        return DriverManager.getConnection(SystemProperties.getString(DefinedSystemParameter.JDBC_URL));
    }
}
