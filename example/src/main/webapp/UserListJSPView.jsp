<%@ page extends="com.belbelio.libs.htmlgui.JSPView"
    import="java.util.Iterator, com.belbelio.libs.htmlgui.views.ListView, com.belbelio.libs.htmlgui.views.ListRowView,
    com.belbelio.libs.htmlgui.views.ListViewSupportPage"
%><% ListView view = (ListView) getView();
if (view.hasList()) { %>
<%= view.getList().isEmpty() ? view.getLocalizedString(ListView.LCL_NO_RESULTS_FOUND) : view.getViewHeader() %>
<table class="list"><tr><th>Login</th><th>Name</th><th>E-mail</th><th></th></tr>
<% for (Iterator i = view.getSubViews().iterator(); i.hasNext();) {
     ListRowView row = (ListRowView) i.next(); %>
<tr><td><%= row.getViewPageTextLink() %></td>
<td><%= row.getDisplayValueForObject(row.getObjectProperty("realName")) %></td>
<td><%= row.getDisplayValueForObject(row.getObjectProperty("email")) %></td>
<td><a href="<%= ((ListViewSupportPage) row.getTopLevelView()).getURLStringForDeleteAction(row.getObjectId()) %>">Delete</a></td></tr>
<% } %>
</table>
<% } %>
