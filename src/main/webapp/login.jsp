<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %>
<html><head><title>Logowanie</title></head><body>
<% Object message = session.getAttribute("message"); if (message != null) { session.removeAttribute("message"); %>
<p><%= StringEscapeUtils.escapeHtml(message.toString()) %></p>
<% } %>
<form method="post" action="Login.do">
Użytkownik: <input name="username"> Hasło: <input type="password" name="password">
<input type="submit" value="Zaloguj">
</form>
</body></html>
