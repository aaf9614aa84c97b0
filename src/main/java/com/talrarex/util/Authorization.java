package com.talrarex.util;

import com.talrarex.database.DBConnection;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Checks the rights of users; a right covers every right below it ("System" covers
 * "System.Workflow.Processes.delete.x").
 */
public class Authorization {

    public static Logger log = Logger.getLogger(Authorization.class);

    /**
     * @return 0 when the user holds the right or one of its ancestors, else 1
     */
    public static int checkRight(String right, String userName, boolean checkGroups, boolean checkRoles) throws SQLException {
        try (Connection con = DBConnection.getConnection();
             PreparedStatement ps = con.prepareStatement(
                     "SELECT 1 FROM user_rights WHERE username = ? AND (right_name = ? OR LEFT(?, LENGTH(right_name) + 1) = right_name || '.')")) {
            ps.setString(1, userName);
            ps.setString(2, right);
            ps.setString(3, right);
            try (ResultSet rs = ps.executeQuery()) {
                int result = rs.next() ? 0 : 1;
                log.debug("Right " + right + " of " + userName + ": " + result);
                return result;
            }
        }
    }
}
