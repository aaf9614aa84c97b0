/*
 * Checks the signed-in user's rights through Authorization.checkRight with the session's user
 * name, and grants process access by either a handed-out SHA key or a per-definition view right.
 */
package com.valdador.pwfl.web.security;

import com.talrarex.util.Authorization;
import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.util.ShaKey;
import com.valdador.pwfl.web.util.SessionUtils;

import java.sql.SQLException;
import java.util.function.Supplier;

import org.enhydra.shark.api.client.wfbase.BaseException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ResponseStatusException;

/**
 * Rights checks of the REST controllers.
 */
@Component
public class AuthorizationHelper {

    @Autowired
    private ShaKey shaKey;

    /**
     * Requires the System right; on refusal the callback runs first, then a 403
     * ResponseStatusException ends the request.
     */
    public void assertFullAdministrationRights(Runnable onRefusal) {
        if (!hasRight("System")) {
            onRefusal.run();
            throw new ResponseStatusException(HttpStatus.FORBIDDEN);
        }
    }

    /**
     * Answers the body when the right key was handed out for the process or the user may view it, else 403.
     */
    public <T> ResponseEntity<T> ensureProcessAccess(String processId, String rightKey, Supplier<T> body) {
        // The key is tried first, so a holder of the right key needs no view right; a null
        // rightKey simply fails this check.
        boolean allowed = shaKey.get(processId).equals(rightKey);
        if (!allowed) {
            try {
                // The right name joins a fixed prefix and the process's definition id.
                allowed = hasRight("System.Workflow.Processes.view." + SharkFunctions.getProcessDefId(processId));
            } catch (BaseException e) {
                // An engine error while finding the definition denies access instead of failing
                // the request.
                allowed = false;
            }
        }
        // The body supplier runs only when access is allowed.
        return allowed ? ResponseEntity.ok(body.get()) : ResponseEntity.status(HttpStatus.FORBIDDEN).build();
    }

    private boolean hasRight(String right) {
        try {
            // A checkRight result of 0 counts as granted; SQL errors surface as
            // IllegalStateException, not as a 403.
            return Authorization.checkRight(right, SessionUtils.getLoggedUserName(), false, false) == 0;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
