/*
 * Lists the process definitions a user may create, starts processes and reads their variables
 * through the workflow engine. getProcessTypesForUser reads process_definitions sorted by name and
 * keeps only the definitions for which Authorization.checkRight answers 0. The two engine methods
 * each take a fresh ExecutionAdministration from SharkUtils, which draws its connections from
 * DBConnection. A database error or a failed variable read is thrown as ServiceException, while a
 * failed creation comes back as an unsuccessful CreateProcessResult.
 */
package com.valdador.pwfl.workflow.process;

import com.talrarex.database.DBConnection;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.util.SharkUtils;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.process.util.CreateProcessResult;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.enhydra.shark.api.client.wfbase.BaseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Process definitions and processes of the workflow engine.
 */
@Service
public class ProcessService {
    private static final Logger log = LoggerFactory.getLogger(ProcessService.class);

    /**
     * @return the definitions the user may create (right System.Workflow.Processes.create.&lt;id&gt;), by name
     */
    public List<ProcessType> getProcessTypesForUser(String userName) {
        // The result set, statement and connection close when the try ends; checkRight opens its
        // own connection for every row, so n definitions take n + 1 connections.
        try (Connection con = DBConnection.getConnection();
             PreparedStatement ps = con.prepareStatement("SELECT proc_def_id, package_id, name FROM process_definitions ORDER BY name");
             ResultSet rs = ps.executeQuery()) {
            List<ProcessType> types = new ArrayList<>();
            while (rs.next()) {
                // Rights cover their dot-separated descendants, so a user holding
                // "System.Workflow" passes for every definition, while one holding only
                // create.urlop passes just for the id urlop.
                if (Authorization.checkRight("System.Workflow.Processes.create." + rs.getString(1), userName, false, false) == 0) {
                    types.add(new ProcessType(rs.getString(1), rs.getString(2), rs.getString(3)));
                }
            }
            return types;
        } catch (SQLException e) {
            // An SQLException from the query or from checkRight reaches callers as the unchecked
            // ServiceException.
            throw new ServiceException("Cannot read the process definitions", e);
        }
    }

    public CreateProcessResult createProcessWithResult(ProcessBuilderDefinition definition) {
        try {
            String processId = SharkUtils.getExecutionAdministration()
                    .createProcess(definition.getProcessDefId(), definition.getCreator(), definition.getVariables())
                    .key();
            return new CreateProcessResult(true, processId, null);
        } catch (BaseException e) {
            log.warn("Cannot create a process of {}: {}", definition.getProcessDefId(), e.getMessage());
            return new CreateProcessResult(false, null, e.getMessage());
        }
    }

    /**
     * @return the process's variables
     */
    public Map<String, Object> getProcessContext(String processId) {
        try {
            return SharkUtils.getExecutionAdministration().getProcess(processId).process_context();
        } catch (BaseException e) {
            // Unlike creation, a failed read is thrown.
            throw new ServiceException("Cannot read the variables of " + processId, e);
        }
    }
}
