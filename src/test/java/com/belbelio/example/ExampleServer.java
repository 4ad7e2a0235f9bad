package com.belbelio.example;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The example web application (example/src/main/webapp) in an embedded Jetty on a free port,
 * with JSP, for the servlet tests.
 */
public class ExampleServer {

    /**
     * Port 0: Jetty binds a free port on start, and url() reads the port actually bound.
     */
    private final Server _server = new Server(0);
    private final WebAppContext _webapp = new WebAppContext("example/src/main/webapp", "/example");

    public ExampleServer() throws Exception {
        // Annotation scanning runs before the jetty-web.xml step; the JSP support in Jetty starts
        // through a container initializer that only this scanning finds.
        Configuration.ClassList.setServerDefault(_server).addBefore(
                "org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
                "org.eclipse.jetty.annotations.AnnotationConfiguration");
        // Of the container's jars, only those named apache-jsp-*.jar are scanned.
        _webapp.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern",
                ".*/apache-jsp-[^/]*\\.jar$");
        _server.setHandler(_webapp);
        _server.start();
    }

    /** The URL of a path in the web application, e.g. "/ticket". */
    public String url(String path) {
        // The local port of the first connector is known only after start, which the constructor
        // has already done.
        return "http://localhost:" + ((ServerConnector) _server.getConnectors()[0]).getLocalPort()
                + "/example" + path;
    }

    public WebAppContext getWebApp() {
        return _webapp;
    }

    public void stop() throws Exception {
        _server.stop();
    }
}
