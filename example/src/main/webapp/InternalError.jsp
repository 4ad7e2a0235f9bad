<%@ page extends="com.belbelio.libs.htmlgui.views.InternalErrorPageServlet" contentType="text/html; charset=UTF-8"
%><%@ include file="/WEB-INF/jspf/header.jspf" %><% write(out); %>
<%@ include file="/WEB-INF/jspf/footer.jspf" %><% finishRendering(); %>
