<%@ page extends="com.belbelio.libs.htmlgui.JSPView" import="com.belbelio.libs.htmlgui.HeaderView"
%><% HeaderView view = (HeaderView) getView(); %><!DOCTYPE html>
<html<%= view.getAdditionalHTMLElementAttributes() %>><head><title><%= view.getDisplayValueForObject(view.getTitle()) %></title>
<link rel="stylesheet" href="<%= request.getContextPath() %>/example.css"><%= view.getAdditionalHEADElementContent() %></head>
<body<%= view.getAdditionalBODYElementAttributes() %>>
<h1><%= view.getDisplayValueForObject(view.getTitle()) %></h1>
