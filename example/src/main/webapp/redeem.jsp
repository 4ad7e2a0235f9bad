<%@ page contentType="text/plain; charset=UTF-8" import="com.belbelio.libs.ticket.*" %><%
Credential credential = TicketMachine.getInstance(application).getCredential(request.getParameter("ticket"));
if (credential == null) {
    response.setStatus(HttpServletResponse.SC_FORBIDDEN);
    out.println("no credential for this ticket");
} else {
    out.println("login: " + credential.getLogin() + ", path: " + credential.getPath());
}
%>
