<%@ page extends="com.belbelio.example.htmlgui.EditNotePage" contentType="text/html; charset=UTF-8"
%><%! protected Object get(String key) { return "headerTitle".equals(key) ? "Note" : super.get(key); }
%><%@ include file="/WEB-INF/jspf/header.jspf" %>
<form method="post" action="<%= getUrlForSubmitAction() %>"><%= getFormFieldForSubmitAction() %>
<p><% getSubView("userText").printHTML(out, request, response); %></p>
<p><%= getSubmitButtons() %></p>
</form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
