<%@ page extends="com.belbelio.libs.htmlgui.views.FatalErrorPageServlet" contentType="text/html; charset=UTF-8"
%><%@ include file="/WEB-INF/jspf/header.jspf" %>
<p><%= getLocalizedString(LCL_FATAL_ERROR_PAGE_INTRO) %></p>
<p class="error"><%= getDisplayValueForObject(getParameter("fatalErrorMessage")) %></p>
<p><a href="<%= getParameter("continuationURL") %>"><%= getLocalizedString(LCL_FATAL_ERROR_PAGE_CONTINUATION) %></a></p>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
