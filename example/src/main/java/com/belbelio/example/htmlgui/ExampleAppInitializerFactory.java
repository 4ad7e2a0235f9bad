/*
 * Supplies the initializer that builds the Application singleton from
 * WEB-INF/application.properties and then installs ExampleDeployer. Settings are read from the web
 * application's resource, overlaid with system properties, written back to an in-memory properties
 * stream and passed to Application.createInstance. The deployer is set only after that succeeds,
 * since an IOException ends the method with a ServletException. The per-request and post-login
 * hooks do nothing.
 */
package com.belbelio.example.htmlgui;

import com.belbelio.libs.htmlgui.AppInitializer;
import com.belbelio.libs.htmlgui.AppInitializerFactory;
import com.belbelio.libs.htmlgui.Application;
import com.belbelio.libs.htmlgui.HtmlGUIInitializer;
import com.belbelio.libs.htmlgui.StatelessPage;
import com.belbelio.libs.htmlgui.SystemInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * Named by the context parameter <code>com.belbelio.libs.htmlgui.appInitializerFactory</code>:
 * at start the application reads <code>WEB-INF/application.properties</code> (the CMS host and
 * port, the instance secret; a system property <code>example.KEY</code> overrides KEY) and
 * registers the {@link ExampleDeployer}.
 */
public class ExampleAppInitializerFactory implements AppInitializerFactory {

    public AppInitializer getAppInitializer() {
        return new AppInitializer() {
            public void initializeApplication(ServletContext context) throws ServletException {
                try {
                    Properties properties = new Properties();
                    InputStream in = context.getResourceAsStream("/WEB-INF/application.properties");
                    try {
                        properties.load(in);
                    } finally {
                        in.close();
                    }
                    // a system property example.KEY overrides KEY, e.g. -Dexample.cmHttpPort=3002
                    for (Iterator i = new ArrayList(properties.keySet()).iterator(); i.hasNext();) {
                        // Only keys present in the file can be overridden; a key missing from the
                        // file is never looked up. Example: cmHttpPort=3001 in the file and
                        // -Dexample.cmHttpPort=3002 give 3002, and without the system property the
                        // file's value is kept. The loop runs over a copy of the keys, so the
                        // table is written only while iterating over that copy.
                        String key = (String) i.next();
                        properties.setProperty(key, System.getProperty("example." + key,
                            properties.getProperty(key)));
                    }
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // Stored again so Application.createInstance gets a stream in properties
                    // format that holds the merged values.
                    properties.store(out, null);
                    Application.createInstance(new ByteArrayInputStream(out.toByteArray()));
                } catch (IOException e) {
                    throw new ServletException(e);
                }
                HtmlGUIInitializer.setDeployer(new ExampleDeployer());
            }

            public void requestReceived(StatelessPage page, HttpServletRequest req,
                    ServletConfig config) {
            }

            public void userAuthenticated(StatelessPage page, HttpServletRequest request,
                    SystemInfo systemInfo) {
            }
        };
    }
}
