/*
 * Handles one PROPFIND. It checks the user against the login and password init parameters, maps
 * the resource path onto a file under the directory init parameter, and builds a multistatus
 * answer. The answer holds one entry for the resource and, unless Depth is "0", one for each
 * direct child. addResponse writes each entry's display name, last-modified date and resource type
 * under a single OK status, plus a content length for plain files. equal does the credential
 * comparison.
 */
package com.belbelio.example.webdav;

import com.belbelio.libs.webdav.server.AuthenticationRequiredException;
import com.belbelio.libs.webdav.server.MultistatusResponse;
import com.belbelio.libs.webdav.server.WebDavConstants;
import com.belbelio.libs.webdav.server.WebDavException;
import com.belbelio.libs.webdav.server.WebDavMethodEvent;
import com.belbelio.libs.webdav.server.WebDavMethodListener;
import com.belbelio.libs.webdav.server.WebDavServletConfig;
import com.belbelio.libs.webdav.server.WebDavUser;
import com.belbelio.libs.webdav.server.WebDavUtils;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

/**
 * Answers PROPFIND with the properties of the files below the servlet's init parameter
 * <tt>directory</tt> (a path in the web application). The user must log in with the servlet's
 * init parameters <tt>login</tt> and <tt>password</tt>.
 */
public class PropfindListener implements WebDavMethodListener, WebDavConstants {

    public void requestReceived(WebDavMethodEvent event)
            throws WebDavException, AuthenticationRequiredException {
        WebDavServletConfig config = event.getConfig();
        WebDavUser user = event.getUser();
        // equal is false when the init parameter is missing, so with no login or password
        // configured every request is refused.
        if (!equal(config.getInitParameter("login"), user.getLogin())
                || !equal(config.getInitParameter("password"), user.getPassword())) {
            throw new AuthenticationRequiredException("login failed: " + user);
        }

        String directory = config.getServletConfig().getServletContext()
                .getRealPath(config.getInitParameter("directory"));
        // The resource path is resolved against the real directory; a missing file answers 404.
        File file = new File(directory, event.getResourcePath());
        if (!file.exists()) {
            throw new WebDavException(HttpServletResponse.SC_NOT_FOUND,
                    "no such resource: " + event.getResourcePath());
        }

        HttpServletRequest request = event.getRequest();
        // Example: context "/ex", servlet path "/dav" and resource "/docs" give the href
        // "/ex/dav/docs".
        String href = request.getContextPath() + request.getServletPath() + event.getResourcePath();
        MultistatusResponse multistatus = new MultistatusResponse();
        addResponse(multistatus, href, file);
        // listFiles returns null for a plain file, so a file gets only its own entry.
        File[] children = file.listFiles();
        // Any Depth other than "0", including a missing header or "infinity", lists exactly one
        // level of children.
        if (children != null && !"0".equals(request.getHeader(HEADER_DEPTH))) {
            // Ensures "/ex/dav/docs" plus the child "a.txt" becomes "/ex/dav/docs/a.txt" and not
            // "/ex/dav/docsa.txt".
            String parent = href.endsWith("/") ? href : href + "/";
            for (int i = 0; i < children.length; i++) {
                addResponse(multistatus, parent + children[i].getName(), children[i]);
            }
        }
        try {
            multistatus.write(event.getResponse());
        } catch (IOException e) {
            throw new WebDavException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "cannot write the answer", e);
        }
    }

    private static void addResponse(MultistatusResponse multistatus, String href, File file) {
        Element response = multistatus.createDavElement(XML_RESPONSE);
        multistatus.appendChild(response);
        MultistatusResponse.addDavElement(response, XML_HREF, href);
        Element propstat = MultistatusResponse.addDavElement(response, XML_PROPSTAT);
        Element prop = MultistatusResponse.addDavElement(propstat, XML_PROP);
        MultistatusResponse.addDavElement(prop, XML_DISPLAY_NAME, file.getName());
        MultistatusResponse.addDavElement(prop, XML_LAST_MODIFIED,
                WebDavUtils.rfc1123Format(new Date(file.lastModified())));
        // For a directory the resourcetype element holds a collection child and no content length
        // is given. For a file the resourcetype stays empty and the length in bytes is added.
        Element type = MultistatusResponse.addDavElement(prop, XML_RESOURCE_TYPE);
        if (file.isDirectory()) {
            MultistatusResponse.addDavElement(type, XML_COLLECTION);
        } else {
            MultistatusResponse.addDavElement(prop, XML_CONTENT_LENGTH, String.valueOf(file.length()));
        }
        MultistatusResponse.addDavElement(propstat, XML_STATUS, STATUS_OK_TEXT);
    }

    /**
     * Returns false when expected is null, and also when given is null, since equals(null) is
     * false.
     */
    private static boolean equal(String expected, String given) {
        return expected != null && expected.equals(given);
    }

}
