<%@ page extends="com.belbelio.libs.htmlgui.JSPView" import="com.belbelio.libs.htmlgui.views.SearchFormView"
%><% SearchFormView view = (SearchFormView) getView(); %>
<form method="post" action="<%= view.getUrlForSubmitAction() %>"><%= view.getFormFieldForSubmitAction() %>
<% view.getSubView(SearchFormView.KEY_SEARCH_TEXT).printHTML(out, request, response); %>
<%= view.getSubmitButtons() %>
</form>
