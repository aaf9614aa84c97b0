<%@ page contentType="text/html; charset=UTF-8" import="java.net.URLEncoder,java.util.List,org.apache.commons.lang.StringEscapeUtils,org.apache.struts.action.DynaActionForm,com.talrarex.struts.form.AdvanceVariableForm,com.talrarex.util.AdvanceSearchResult" %>
<%! String e(Object o) { return o == null ? "" : StringEscapeUtils.escapeHtml(o.toString()); } %>
<html><head><title>Wyszukiwanie zaawansowane</title></head><body>
<% Object message = session.getAttribute("message"); if (message != null) { session.removeAttribute("message"); %>
<p class="<%= e(session.getAttribute("processaction")) %>"><%= e(message) %></p>
<% } %>
<form method="post" action="AdvanceProcessSearch.do"><table>
<tr><th>Zmienna</th><th>Aktywna</th><th>Wartość</th><th>Do wartości</th><th>Sortowanie</th><th>Kolejność</th></tr>
<% Object form = session.getAttribute("advanceSearchBean");
   AdvanceVariableForm[] vars = form instanceof DynaActionForm ? (AdvanceVariableForm[]) ((DynaActionForm) form).get("variable") : new AdvanceVariableForm[5];
   for (int i = 0; i < vars.length; i++) {
       AdvanceVariableForm v = vars[i] != null ? vars[i] : new AdvanceVariableForm();
       String p = "variable[" + i + "]."; %>
<tr><td><input name="<%= p %>name" value="<%= e(v.getName()) %>"></td>
<td><input type="checkbox" name="<%= p %>active" value="on" <%= "on".equals(v.getActive()) ? "checked" : "" %>><input type="hidden" name="<%= p %>active" value=""></td>
<td><input name="<%= p %>value" value="<%= e(v.getValue()) %>"></td>
<td><input name="<%= p %>value2" value="<%= e(v.getValue2()) %>"></td>
<td><select name="<%= p %>sortType"><option value=""></option>
<option <%= "ASC".equals(v.getSortType()) ? "selected" : "" %>>ASC</option>
<option <%= "DESC".equals(v.getSortType()) ? "selected" : "" %>>DESC</option></select></td>
<td><input name="<%= p %>position" size="2" value="<%= v.getPosition() %>"></td></tr>
<% } %>
</table><input type="submit" value="Szukaj"></form>
<% @SuppressWarnings("unchecked") List<AdvanceSearchResult> results = (List<AdvanceSearchResult>) request.getAttribute("results");
   if (results != null) { %>
<table><tr><th>Id</th><th>Nazwa</th><th>Stan</th><th></th></tr>
<% for (AdvanceSearchResult r : results) { %>
<tr><td><%= e(r.getProcessId()) %></td><td><%= e(r.getProcessName()) %></td><td><%= e(r.getState()) %></td>
<td><a href="AbortProcess.do?ProcessId=<%= URLEncoder.encode(r.getProcessId(), "UTF-8") %>">Anuluj</a></td></tr>
<% } %>
</table>
<form method="post" action="AbortAdvanceSearchedProcesses.do"><input type="hidden" name="amount" value="<%= results.size() %>">
<input type="submit" value="Anuluj wszystkie (<%= results.size() %>)"></form>
<% } %>
</body></html>
