<%@ page extends="com.belbelio.example.htmlgui.DeleteUserPage" contentType="text/html; charset=UTF-8"
%><%! protected Object get(String key) { return "headerTitle".equals(key) ? "Delete user" : super.get(key); }
%><%@ include file="/WEB-INF/jspf/header.jspf" %>
<div class="error"><%= errorMessagesAsHTML() %></div>
<form method="post" action="<%= getUrlForSubmitAction() %>"><%= getFormFieldForSubmitAction() %>
<p><%= getLocalizedQuestion() %></p>
<table class="record">
<tr><th>Login</th><td class="login"><%= getDisplayValue("login") %></td></tr>
<tr><th>Name</th><td class="realName"><%= getDisplayValue("realName") %></td></tr>
</table>
<p><%= getSubmitButtons() %></p>
</form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
