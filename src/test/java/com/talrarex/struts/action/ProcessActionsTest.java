/*
 * Runs the Struts actions of the advanced search and of process aborts against the test database
 * of WebTestSupport. Helpers insert processes with their variables into processes and
 * process_data, build a DynaActionForm of search variables, and read back states, audit counts and
 * the session message. The abort tests run the action inside AuditFilter so that audit rows are
 * written, then check states, audits and the Polish messages shown to the user. Every action given
 * a request with no user in its session is expected to forward to "welcome". Ids and variable
 * names carry a per-test prefix, so a search or count in one test does not pick up rows inserted
 * by another.
 */
package com.talrarex.struts.action;

import static org.junit.Assert.assertEquals;

import com.talrarex.database.DBManagement;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.AdvanceSearchResult;
import com.valdador.pwfl.WebTestSupport;
import com.valdador.pwfl.web.filter.AuditFilter;

import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionServlet;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.config.FormBeanConfig;
import org.apache.struts.config.FormPropertyConfig;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class ProcessActionsTest extends WebTestSupport {

    /**
     * Shared by all tests; it resolves only the two forward names the actions are expected to
     * return.
     */
    private static final ActionMapping MAPPING = new ActionMapping();

    static {
        MAPPING.addForwardConfig(new ActionForward("welcome", "/login.jsp", false));
        MAPPING.addForwardConfig(new ActionForward("success", "/advanceSearch.jsp", false));
    }

    /** Variables as name:active:value:value2:sortType[:position]. */
    private static DynaActionForm form(String... variables) throws Exception {
        FormBeanConfig config = new FormBeanConfig();
        config.setType(DynaActionForm.class.getName());
        // The property is an array of five AdvanceVariableForm whose slots already hold instances,
        // so form() can fill at most five specs.
        config.addFormPropertyConfig(new FormPropertyConfig("variable", "com.talrarex.struts.form.AdvanceVariableForm[]", null, 5));
        DynaActionForm form = (DynaActionForm) config.createActionForm((ActionServlet) null);
        AdvanceVariableForm[] v = (AdvanceVariableForm[]) form.get("variable");
        for (int i = 0; i < variables.length; i++) {
            // The slot index is appended as a default position and split with limit -1 keeps empty
            // fields; "sp_k:on:a::" at index 0 becomes [sp_k, on, a, "", "", 0], while
            // "sr_kwota:on:5:10:DESC:2" becomes [sr_kwota, on, 5, 10, DESC, 2, 0] and s[5] picks
            // the explicit 2.
            String[] s = (variables[i] + ":" + i).split(":", -1);
            v[i].setName(s[0]);
            v[i].setActive(s[1]);
            v[i].setValue(s[2]);
            v[i].setValue2(s[3]);
            v[i].setSortType(s[4]);
            v[i].setPosition(Integer.parseInt(s[5]));
        }
        return form;
    }

    private static void process(String id, String procDefId, String state, String... data) {
        // The definition id also serves as the process name; data must hold name, value pairs,
        // since an odd length throws ArrayIndexOutOfBoundsException at data[i + 1].
        sql("INSERT INTO processes (id, proc_def_id, name, state) VALUES (?, ?, ?, ?)", id, procDefId, procDefId, state);
        for (int i = 0; i < data.length; i += 2) {
            sql("INSERT INTO process_data VALUES (?, ?, ?)", id, data[i], data[i + 1]);
        }
    }

    private static Object state(String id) {
        return sql("SELECT state FROM processes WHERE id = ?", id);
    }

    /** Abort audits whose params hold the texts. */
    private static Object audits(boolean success, String text, String... and) {
        // Each pattern wraps its text in %, and the extra texts are joined without a separator;
        // with none the second pattern is "%%", which matches any params.
        return sql("SELECT COUNT(*) FROM audit WHERE type = 'AUDIT_ABORT_PROCESS' AND success = ? AND params LIKE ? AND params LIKE ?",
                success, "%" + text + "%", "%" + String.join("", and) + "%");
    }

    private static String ids(List<AdvanceSearchResult> rows) {
        return rows.stream().map(AdvanceSearchResult::getProcessId).collect(Collectors.toList()).toString();
    }

    private static String search(String user, DynaActionForm form) {
        AdvanceVariableForm[] v = (AdvanceVariableForm[]) form.get("variable");
        DBManagement db = new DBManagement();
        Vector<String> count = new Vector<>();
        // The search fills count with a value that the size query takes back as count.get(0); the
        // answer reads like "[sr-1, sr-2, sr-6] 3", the ids in result order then the total.
        String found = ids(db.AdavanceProcessSearch(v, user, 0, 0, 0, "", count, true, null, null));
        return found + " " + db.getSizeAdavanceProcessSearch(v, user, count.get(0));
    }

    @Test
    public void searchPageListsTheFormsProcesses() throws Exception {
        process("sp-1", "urlop", "open.running", "sp_k", "a");
        process("sp-2", "urlop", "open.running", "sp_k", "b");
        MockHttpServletRequest request = request("admin");
        assertEquals("success", new AdvanceProcessSearchAction().execute(MAPPING, form("sp_k:on:a::"), request, null).getName());
        // Only sp-1 has sp_k = a; the action leaves its results in the request attribute
        // "results".
        assertEquals("[sp-1]", ids((List) request.getAttribute("results")));
        assertEquals("welcome", new AdvanceProcessSearchAction().execute(MAPPING, null, new MockHttpServletRequest(), null).getName());
    }

    @Test
    public void searchFiltersSortsAndKeepsToTheViewRight() throws Exception {
        process("sr-1", "urlop", "open.running", "sr_dzial", "IT", "sr_kwota", "7");
        process("sr-2", "urlop", "open.running", "sr_dzial", "IT", "sr_kwota", "10");
        process("sr-3", "urlop", "open.running", "sr_dzial", "HR", "sr_kwota", "6");
        process("sr-4", "urlop", "closed.aborted", "sr_dzial", "HR", "sr_kwota", "8");
        process("sr-5", "urlop", "open.running", "sr_dzial", "HR", "sr_kwota", "40");
        process("sr-6", "zakup", "open.running", "sr_dzial", "IT", "sr_kwota", "9");
        // "view.url" is not an ancestor of view.urlop, because rights match whole dot-separated
        // parts, so sr-zakup sees only zakup processes; "System.Workflow" covers every view right.
        sql("INSERT INTO user_rights VALUES ('sr-zakup', 'System.Workflow.Processes.view.zakup'),"
                + " ('sr-zakup', 'System.Workflow.Processes.view.url'), ('sr-wf', 'System.Workflow')");
        // Only the first variable filters (sr_dzial = IT): the second is active but has no name,
        // and the third has a value but is not active.
        DynaActionForm it = form("sr_dzial:on:IT::", ":on:HR::", "sr_kwota::999::");
        assertEquals("[sr-1, sr-2, sr-6] 3", search("admin", it));
        // Range 5..10 drops sr-5 (40) but keeps the aborted sr-4, so state does not filter;
        // sr_dzial ASC at position 1 sorts first even though inactive, then sr_kwota DESC compares
        // numbers: HR gives sr-4 (8), sr-3 (6), IT gives sr-2 (10), sr-6 (9), sr-1 (7).
        assertEquals("[sr-4, sr-3, sr-2, sr-6, sr-1] 5", search("admin", form("sr_kwota:on:5:10:DESC:2", "sr_dzial::::ASC:1")));
        assertEquals("[sr-6] 1", search("sr-zakup", it));
        assertEquals("[sr-1, sr-2, sr-6] 3", search("sr-wf", it));
        assertEquals("[] 0", search("sr-none", it));
    }

    /**
     * The action runs as AuditFilter's chain so its audit is recorded; the forward is caught in an
     * array because a lambda cannot assign a local, and each abort, failed or not, must forward to
     * "success".
     */
    private static MockHttpServletRequest abort(String user, String processId) throws Exception {
        MockHttpServletRequest request = request(user);
        request.setParameter("ProcessId", processId);
        ActionForward[] forward = new ActionForward[1];
        new AuditFilter().doFilter(request, new MockHttpServletResponse(),
                (q, s) -> forward[0] = new AbortProcessAction().execute(MAPPING, null, request, null));
        assertEquals("success", forward[0].getName());
        return request;
    }

    private static Object message(MockHttpServletRequest request) {
        return request.getSession().getAttribute("message");
    }

    @Test
    public void abortOneWithTheDeleteRight() throws Exception {
        process("ab-1", "urlop", "open.running");
        process("ab-2", "urlop", "closed.completed");
        process("ab-3", "zakup", "open.running");
        sql("INSERT INTO user_rights VALUES ('ab-user', 'System.Workflow.Processes.delete.urlop')");
        // The delete right on urlop lets ab-user abort ab-1; its state turns closed.aborted and
        // one successful audit names it.
        assertEquals("Proces Wniosek o urlop został anulowany", message(abort("ab-user", "ab-1")));
        assertEquals("closed.aborted", state("ab-1"));
        assertEquals(1L, audits(true, "\"processId\":\"ab-1\""));

        // A completed process keeps its state and the attempt is audited as failed.
        abort("ab-user", "ab-2");
        assertEquals("closed.completed", state("ab-2"));
        assertEquals(1L, audits(false, "\"processId\":\"ab-2\""));

        // A right on urlop does not cover zakup, so ab-3 stays running.
        assertEquals("Brak uprawnień, aby anulować proces", message(abort("ab-user", "ab-3")));
        assertEquals("open.running", state("ab-3"));
        assertEquals(1L, audits(false, "\"processId\":\"ab-3\""));

        // An unknown id yields the engine's reason in the message and is still audited as failed.
        assertEquals("Błąd anulowania procesu . Przyczyna:Proces ab-x nie istnieje", message(abort("ab-user", "ab-x")));
        assertEquals(1L, audits(false, "\"processId\":\"ab-x\""));

        assertEquals("welcome", new AbortProcessAction().execute(MAPPING, null, new MockHttpServletRequest(), null).getName());
    }

    /**
     * The form is stored in the session as the search bean, and amount tells how many processes
     * the user saw in the list.
     */
    private static Object abortAll(DynaActionForm form, String amount, String viewId) {
        MockHttpServletRequest request = request("admin");
        request.getSession().setAttribute("advanceSearchBean", form);
        request.setParameter("amount", amount);
        request.setParameter("viewId", viewId);
        assertEquals("success", new AbortAdvanceSearchedProcessesAction().execute(MAPPING, form, request, null).getName());
        return message(request);
    }

    @Test
    public void abortAllSearchedOpenProcesses() throws Exception {
        process("aa-1", "urlop", "open.running", "aa_g", "1");
        process("aa-2", "zakup", "open.not_running.suspended", "aa_g", "1");
        process("aa-3", "urlop", "closed.completed", "aa_g", "1");
        sql("INSERT INTO user_search_views (view_name, view_descr, user_name) VALUES ('Widok AA', '', 'admin')");
        String viewId = sql("SELECT id FROM user_search_views WHERE view_name = 'Widok AA'").toString();
        DynaActionForm form = form("aa_g:on:1::");

        // All three aa processes match aa_g = 1, so amount 2 disagrees with the search and nothing
        // is aborted.
        assertEquals("Wykryto pracę w wielu oknach. Żaden proces nie został usunięty", abortAll(form, "2", viewId));
        assertEquals("open.running", state("aa-1"));

        // With amount 3 the open aa-1 and the suspended aa-2 are aborted while the completed aa-3
        // is skipped, giving 2.
        assertEquals("Liczba anulowanych procesów: 2", abortAll(form, "3", viewId));
        assertEquals("closed.aborted closed.aborted closed.completed", state("aa-1") + " " + state("aa-2") + " " + state("aa-3"));
        // Group aborts are audited with the view's name as operation source and the group flag
        // "Tak".
        assertEquals(2L, audits(true, "\"operation_source\":\"Widok AA\"", "\"is_group_operation\":\"Tak\""));
        assertEquals(1L, audits(true, "\"ProcessId\":\"aa-2\""));

        // No process has aa_g = none, amount 0 agrees, and no view is given, so nothing is
        // aborted.
        assertEquals("Żaden proces nie został usunięty", abortAll(form("aa_g:on:none::"), "0", null));
        assertEquals("welcome", new AbortAdvanceSearchedProcessesAction().execute(MAPPING, null, new MockHttpServletRequest(), null).getName());
    }
}
