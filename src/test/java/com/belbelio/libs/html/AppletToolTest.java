package com.belbelio.libs.html;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import junit.framework.TestCase;

public class AppletToolTest extends TestCase {

    public void testObjectQuotesValuesAndDropsNullParams() {
        Map attributes = new LinkedHashMap();
        attributes.put("width", "10\"x");
        Map params = new LinkedHashMap();
        params.put("a", "1");
        params.put("unset", null);
        String html = new ObjectTool(true).getObject(null, "t/x", attributes, params, "alt");
        assertEquals("<object type=\"t/x\" width=\"10&quot;x\"><param name=\"a\" value=\"1\"/>alt</object>", html);
        assertEquals("<param name=\"a\" value=\"1\">", new ObjectTool(false).renderParam("a", "1"));
    }

    public void testAppletNestsPluginObjectAroundJavaObject() {
        String html = new AppletTool(false, "CAFE", "http://localhost/jre.cab")
            .getApplet("app.Main", "/cb", "app.jar", Collections.singletonMap("p", "v"), "100", "50", "no java");
        assertEquals("<object classid=\"clsid:CAFE\" codebase=\"http://localhost/jre.cab\" width=\"100\" height=\"50\">"
            + "<param name=\"codebase\" value=\"/cb\"><param name=\"archive\" value=\"app.jar\">"
            + "<param name=\"code\" value=\"app.Main\"><param name=\"p\" value=\"v\">"
            + "<!--[if gte IE 7]> <!--><object type=\"application/x-java-applet;jpi-version=1.4\""
            + " classid=\"java:app.Main.class\" codebase=\"/cb\" archive=\"app.jar\" width=\"100\" height=\"50\">"
            + "<param name=\"JAVA_CODEBASE\" value=\"/cb\"><param name=\"p\" value=\"v\">no java</object><!--<![endif]-->"
            + "<!--[if lt IE 7]>no java<![endif]--></object>", html);
    }
}
