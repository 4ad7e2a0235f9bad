<%@ page contentType="text/plain; charset=UTF-8" %>remote user: <%= request.getRemoteUser() %>
