/*
 * Looks up the package id of a process definition through one shared instance, opening a new
 * connection on each call.
 */
package com.talrarex.util;

import com.talrarex.database.DBConnection;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * The packages of the process definitions.
 */
public class XpdlPackageManager {

    public static Logger log = Logger.getLogger(XpdlPackageManager.class);

    /**
     * Created when the class loads; it has no fields besides the static logger and this instance.
     */
    private static final XpdlPackageManager INSTANCE = new XpdlPackageManager();

    public static XpdlPackageManager getInstance() {
        return INSTANCE;
    }

    /**
     * @return the package of the definition, or null
     */
    public String getPackageIdByProcessDefinitionId(String procDefId) {
        try (Connection con = DBConnection.getConnection();
             PreparedStatement ps = con.prepareStatement("SELECT package_id FROM process_definitions WHERE proc_def_id = ?")) {
            ps.setString(1, procDefId);
            try (ResultSet rs = ps.executeQuery()) {
                // Takes the first row if there are several. Null comes back both for no row and,
                // below, for a logged database error, so callers cannot tell these apart.
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            log.error("Cannot read the package of " + procDefId, e);
            return null;
        }
    }
}
