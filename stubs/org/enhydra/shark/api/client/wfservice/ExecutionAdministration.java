// Stand-in for the workflow engine's API (no registry serves it): processes kept in the tables processes and process_data.
package org.enhydra.shark.api.client.wfservice;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfProcess;

public class ExecutionAdministration {

    /** Opens a connection to the database holding the tables. */
    public interface ConnectionSource {
        Connection open() throws SQLException;
    }

    private final ConnectionSource connections;

    public ExecutionAdministration(ConnectionSource connections) {
        this.connections = connections;
    }

    public WfProcess getProcess(String id) throws BaseException {
        try (Connection con = connections.open();
             PreparedStatement ps = con.prepareStatement("SELECT name, state FROM processes WHERE id = ?")) {
            ps.setString(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new BaseException("Proces " + id + " nie istnieje");
                }
                return new Process(id, rs.getString(1), rs.getString(2));
            }
        } catch (SQLException e) {
            throw new BaseException(e);
        }
    }

    public WfProcess createProcess(String procDefId, String creator, Map<String, ?> variables) throws BaseException {
        try (Connection con = connections.open();
             PreparedStatement def = con.prepareStatement("SELECT name FROM process_definitions WHERE proc_def_id = ?");
             PreparedStatement ins = con.prepareStatement("INSERT INTO processes (id, proc_def_id, name, state, creator, created) VALUES (?, ?, ?, 'open.running', ?, ?)");
             PreparedStatement data = con.prepareStatement("INSERT INTO process_data (process_id, name, value) VALUES (?, ?, ?)")) {
            con.setAutoCommit(false);
            def.setString(1, procDefId);
            String name;
            try (ResultSet rs = def.executeQuery()) {
                if (!rs.next()) {
                    throw new BaseException("Definicja procesu " + procDefId + " nie istnieje");
                }
                name = rs.getString(1);
            }
            String id = UUID.randomUUID().toString();
            ins.setString(1, id);
            ins.setString(2, procDefId);
            ins.setString(3, name);
            ins.setString(4, creator);
            ins.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
            ins.executeUpdate();
            if (variables != null) {
                for (Map.Entry<String, ?> v : variables.entrySet()) {
                    data.setString(1, id);
                    data.setString(2, v.getKey());
                    data.setString(3, v.getValue() == null ? null : v.getValue().toString());
                    data.executeUpdate();
                }
            }
            con.commit();
            return new Process(id, name, "open.running");
        } catch (SQLException e) {
            throw new BaseException(e);
        }
    }

    private class Process implements WfProcess {
        private final String id;
        private final String name;
        private String state;

        Process(String id, String name, String state) {
            this.id = id;
            this.name = name;
            this.state = state;
        }

        public String key() {
            return id;
        }

        public String name() {
            return name;
        }

        public String state() {
            return state;
        }

        public void abort() throws BaseException {
            try (Connection con = connections.open();
                 PreparedStatement ps = con.prepareStatement("UPDATE processes SET state = 'closed.aborted' WHERE id = ? AND state LIKE 'open%'")) {
                ps.setString(1, id);
                if (ps.executeUpdate() == 0) {
                    throw new BaseException("Proces " + id + " nie jest otwarty");
                }
                state = "closed.aborted";
            } catch (SQLException e) {
                throw new BaseException(e);
            }
        }

        /**
         * Every value comes back as a String, because createProcess stores each variable's
         * toString. Shark's engine returns each variable in its declared type.
         */
        public Map<String, Object> process_context() throws BaseException {
            try (Connection con = connections.open();
                 PreparedStatement ps = con.prepareStatement("SELECT name, value FROM process_data WHERE process_id = ? ORDER BY name")) {
                ps.setString(1, id);
                Map<String, Object> context = new LinkedHashMap<>();
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        context.put(rs.getString(1), rs.getString(2));
                    }
                }
                return context;
            } catch (SQLException e) {
                throw new BaseException(e);
            }
        }
    }
}
