<%@ page extends="com.belbelio.example.htmlgui.LoginPage" contentType="text/html; charset=UTF-8"
%><%! protected Object get(String key) { return "headerTitle".equals(key) ? "Login" : super.get(key); }
%><%@ include file="/WEB-INF/jspf/header.jspf" %>
<div class="error"><%= errorMessagesAsHTML() %></div>
<form method="post" action="<%= getUrlForSubmitAction() %>"><%= getFormFieldForSubmitAction() %>
<p><label>Login <input name="login" autofocus></label>
<label>Password <input type="password" name="password"></label>
<input type="submit" value="Log in"></p>
</form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
