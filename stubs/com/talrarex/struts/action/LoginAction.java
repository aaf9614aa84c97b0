// Stand-in for the sign-in: checks the pair against the table users.
package com.talrarex.struts.action;

import com.talrarex.database.DBConnection;
import com.talrarex.i18n.I18N;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class LoginAction extends Action {

    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws SQLException {
        String username = request.getParameter("username");
        try (Connection con = DBConnection.getConnection();
             PreparedStatement ps = con.prepareStatement("SELECT 1 FROM users WHERE username = ? AND password = ?")) {
            ps.setString(1, username);
            ps.setString(2, request.getParameter("password"));
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    request.getSession().setAttribute("message", new I18N(request).getString("Niepoprawny_login_lub_haslo"));
                    return mapping.findForward("welcome");
                }
            }
        }
        request.getSession().setAttribute("username", username);
        return new AdvanceProcessSearchAction().execute(mapping, null, request, response);
    }
}
