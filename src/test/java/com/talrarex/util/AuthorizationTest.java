/*
 * Checks that checkRight answers 0 for a held right or its dotted descendant, and 1 for a longer
 * name sharing a text prefix (urlopX), for an ancestor of the held right, or for a user with no
 * rights; it relies on rows of admin and jan already in user_rights.
 */
package com.talrarex.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AuthorizationTest {

    @Test
    public void aRightCoversItsDotSeparatedDescendantsOnly() throws Exception {
        assertEquals(0, Authorization.checkRight("System.Workflow.Processes.delete.x", "admin", false, false));
        assertEquals(0, Authorization.checkRight("System.Workflow.Processes.create.urlop", "jan", false, false));
        assertEquals(1, Authorization.checkRight("System.Workflow.Processes.create.urlopX", "jan", false, false));
        assertEquals(1, Authorization.checkRight("System.Workflow.Processes.create", "jan", false, false));
        assertEquals(1, Authorization.checkRight("System", "nobody", false, false));
    }
}
