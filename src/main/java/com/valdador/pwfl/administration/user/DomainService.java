/*
 * Reads rows of the domains table into Domain objects: the whole list ordered by id, or one row by
 * id. Both go through query(), which binds the values in order, opens a connection per call and
 * wraps SQLException in ServiceException.
 */
package com.valdador.pwfl.administration.user;

import com.talrarex.database.DBConnection;
import com.valdador.pwfl.util.exception.ServiceException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/** Reads the domains table. */
@Service
public class DomainService {
    private static final String SELECT = "SELECT id, domain_name, domain_server_adres, domain_server_port FROM domains";

    public List<Domain> getDomainList() {
        return query(SELECT + " ORDER BY id");
    }

    public Domain getDomain(Long id) {
        List<Domain> domains = query(SELECT + " WHERE id = ?", id);
        // Null when no row has the id.
        return domains.isEmpty() ? null : domains.get(0);
    }

    private List<Domain> query(String sql, Object... params) {
        try (Connection con = DBConnection.getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            List<Domain> domains = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // getObject with Long.class keeps a missing port as null, where getLong would
                    // give 0.
                    domains.add(new Domain(rs.getLong(1), rs.getString(2), rs.getString(3),
                            rs.getObject(4, Long.class)));
                }
            }
            return domains;
        } catch (SQLException e) {
            throw new ServiceException("Cannot read domains", e);
        }
    }
}
