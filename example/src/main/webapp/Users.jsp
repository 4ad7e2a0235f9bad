<%@ page extends="com.belbelio.example.htmlgui.UsersPage" contentType="text/html; charset=UTF-8"
%><%! protected Object get(String key) { return "headerTitle".equals(key) ? "Users" : super.get(key); }
%><%@ include file="/WEB-INF/jspf/header.jspf" %>
<% getSubView(VIEW_SEARCH_FORM).printHTML(out, request, response); %>
<p><a href="<%= getURLStringForNewAction() %>">New user</a></p>
<% getSubView(VIEW_LIST).printHTML(out, request, response); %>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
