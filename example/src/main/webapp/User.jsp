<%@ page extends="com.belbelio.example.htmlgui.UserPage" contentType="text/html; charset=UTF-8"
%><%! protected Object get(String key) { return "headerTitle".equals(key) ? "User" : super.get(key); }
%><%@ include file="/WEB-INF/jspf/header.jspf" %>
<table class="record">
<tr><th>Login</th><td class="login"><%= getDisplayValue("login") %></td></tr>
<tr><th>Name</th><td class="realName"><%= getDisplayValue("realName") %></td></tr>
<tr><th>E-mail</th><td class="email"><%= getDisplayValue("email") %></td></tr>
<tr><th>Note</th><td class="userText"><%= getDisplayValue("userText") %></td></tr>
</table>
<%= getActionForm() %>
<p><a href="<%= urlAsString(getListPageURL("navigateAction")) %>">All users</a></p>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
