/*
 * Handles the advanced search request. Users without a session holding "username" go to "welcome".
 * Otherwise the search runs with the form's variables and the session user, and its list is stored
 * under "results" before forwarding to "success".
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.struts.form.AdvanceVariableForm;

import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

/**
 * Zaawansowane wyszukiwanie procesów według zmiennych formularza; wyniki w atrybucie "results"
 */
public class AdvanceProcessSearchAction extends Action {

    public static Logger log = Logger.getLogger(AdvanceProcessSearchAction.class);

    public ActionForward execute(ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response) {

        // getSession(false) creates no session for an anonymous request.
        HttpSession session = request.getSession(false);
        if (session == null || session.getAttribute("username") == null)
            return mapping.findForward("welcome");

        // Without a form the search runs with no variables, so only the view-right condition
        // applies.
        AdvanceVariableForm[] variables = form == null
                ? new AdvanceVariableForm[0]
                : (AdvanceVariableForm[]) ((DynaActionForm) form).get("variable");
        // The paging values and the count vector are ignored by the search; results is null after
        // a database error.
        request.setAttribute("results", new DBManagement(request).AdavanceProcessSearch(variables,
                (String) session.getAttribute("username"), 0, 0, 0, "", new Vector<>(), true, request, null));
        return mapping.findForward("success");
    }
}
