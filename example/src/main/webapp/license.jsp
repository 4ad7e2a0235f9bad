<%@ page contentType="text/plain; charset=UTF-8" import="com.belbelio.libs.licensekey.*" %><%
try {
    LicenseListener.assertValidLicense(application);
    out.println("licence valid");
} catch (InvalidLicenseException e) {
    response.setStatus(HttpServletResponse.SC_FORBIDDEN);
    out.println("licence refused: " + e.getMessage());
}
%>
