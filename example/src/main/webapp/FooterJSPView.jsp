<%@ page extends="com.belbelio.libs.htmlgui.JSPView" import="com.belbelio.libs.htmlgui.FooterView"
%><hr><p class="footer"><%= ((FooterView) getView()).getCopyrightMessage() %></p>
</body></html>
