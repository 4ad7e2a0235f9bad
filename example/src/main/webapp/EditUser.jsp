<%@ page extends="com.belbelio.example.htmlgui.EditUserPage" contentType="text/html; charset=UTF-8"
    import="java.util.Iterator"
%><%! protected Object get(String key) {
        return "headerTitle".equals(key) ? (getIsCreatePage() ? "New user" : "Edit user") : super.get(key); }
%><%@ include file="/WEB-INF/jspf/header.jspf" %>
<div class="error"><%= errorMessagesAsHTML() %></div>
<form method="post" action="<%= getUrlForSubmitAction() %>"><%= getFormFieldForSubmitAction() %>
<table class="record">
<% for (Iterator i = getEditFieldKeys().iterator(); i.hasNext();) { String key = (String) i.next(); %>
<tr><th><%= key %></th><td><% getSubView(key).printHTML(out, request, response); %></td></tr>
<% } %>
</table>
<p><%= getSubmitButtonAsHTML(KEY_BUTTON_NOTE, "Note ...") %> <%= getSubmitButtons() %></p>
</form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
