/*
 * Drives the process endpoints through MockMvc as named session users: creating a process from
 * JSON, reading its context and its activity history, and listing the process types a user may
 * create. json runs any prepared request, asserts the expected status and parses the body only on
 * 200; otherwise it returns null, so 403 calls are made for their assertion alone. Rights,
 * activities and settings are inserted with sql before the requests that depend on them, and the
 * created process row is checked directly in the table.
 */
package com.valdador.pwfl.web.controller.api.workflow.process;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.springframework.http.MediaType.APPLICATION_JSON;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.WebTestSupport;
import com.valdador.pwfl.util.ShaKey;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

public class ProcessControllerTest extends WebTestSupport {

    @Autowired
    private ShaKey shaKey;

    private JsonNode json(String user, int status, MockHttpServletRequestBuilder request) throws Exception {
        MockHttpServletResponse response = mvc.perform(request.session(session(user))).andReturn().getResponse();
        assertEquals(status, response.getStatus());
        return status == 200 ? new ObjectMapper().readTree(response.getContentAsString(UTF_8)) : null;
    }

    private JsonNode create(String body) throws Exception {
        return json("pc-user", 200, post("/processes/create").contentType(APPLICATION_JSON).content(body));
    }

    @Test
    public void createdProcessGivesItsContextAndHistoryToWhoMayViewIt() throws Exception {
        // The body names admin as creator, yet the check that follows expects pc-user: the session
        // user is stored, not the posted value.
        JsonNode created = create("{\"processDefId\":\"urlop\",\"creator\":\"admin\",\"variables\":{\"dni\":5}}");
        String id = created.get("processId").asText();
        assertEquals(true, created.get("success").asBoolean());
        assertEquals("Wniosek urlopowy open.running pc-user", sql("SELECT name || ' ' || state || ' ' || creator FROM processes WHERE id = ?", id));
        // An unknown definition still answers 200, reporting the failure in the body. The field
        // order success, processId, message is part of the compared string.
        assertEquals("{\"success\":false,\"processId\":null,\"message\":\"Definicja procesu brak nie istnieje\"}",
                create("{\"processDefId\":\"brak\"}").toString());

        // The right ends in the definition id urlop. The context echoes the posted number 5 as the
        // string "5".
        sql("INSERT INTO user_rights VALUES ('pc-viewer', 'System.Workflow.Processes.view.urlop')");
        assertEquals("{\"dni\":\"5\"}", json("pc-viewer", 200, get("/processes/context").param("processId", id)).toString());
        // The creator lacks that view right and is refused the context.
        json("pc-user", 403, get("/processes/context").param("processId", id));

        // Both inserts bind the same process id. The rows are inserted newest first, and history
        // returns them in the reverse order.
        sql("INSERT INTO activity_status VALUES ('pc-a2', ?, 'Akceptacja', 'admin', '2024-01-02 10:00:00', 'SUCCESSFUL'),"
                + " ('pc-a1', ?, 'Wniosek', 'pc-user', '2024-01-01 10:00:00', 'SUCCESSFUL')", id, id);
        String history = "/processes/" + id + "/history";
        assertEquals("[Wniosek, Akceptacja]", json("pc-viewer", 200, get(history)).findValuesAsText("activityName").toString());
        // Without the view right, pc-user reaches the history by passing rightKey equal to the
        // shaKey of this process id. A key made from another id gives 403.
        assertEquals("[pc-user, admin]", json("pc-user", 200, get(history).param("rightKey", shaKey.get(id))).findValuesAsText("userName").toString());
        json("pc-user", 403, get(history).param("rightKey", shaKey.get("other")));
    }

    @Test
    public void typesTheUserMayCreateAndTheMobileOnes() throws Exception {
        assertEquals("[urlop]", json("jan", 200, get("/processes/types")).findValuesAsText("processDefId").toString());
        // findValuesAsText yields one entry per packageId node, so admin's list holds exactly
        // these two.
        assertEquals("[kadry, zaopatrzenie]", json("admin", 200, get("/processes/types")).findValuesAsText("packageId").toString());
        // MERGE inserts or replaces the allowMobile setting. With isMobile=true only urlop
        // remains, so "TRUE" in capitals enables mobile use and "no" does not.
        sql("MERGE INTO process_settings VALUES ('zakup', '', 'allowMobile', 'no'), ('urlop', '', 'allowMobile', 'TRUE')");
        assertEquals("[urlop]", json("admin", 200, get("/processes/types").param("isMobile", "true")).findValuesAsText("processDefId").toString());
    }
}
