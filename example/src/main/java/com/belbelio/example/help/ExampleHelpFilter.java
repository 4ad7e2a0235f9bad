package com.belbelio.example.help;

import com.belbelio.libs.http.HelpFilter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The example's online help at <tt>/doc?context=...</tt>: the help contexts and their documents
 * are read from the properties file named by the init parameter <tt>propertiesPath</tt> (a path in
 * the web application), again whenever the file has changed.
 */
public class ExampleHelpFilter extends HelpFilter {

    /**
     * Synchronized so that two requests don't load the file at the same time.
     */
    protected synchronized void adjustProperties(String propertiesPath) throws IOException {
        File file = new File(getServletContext().getRealPath(propertiesPath));
        // A missing file gives lastModified 0, and the FileInputStream below throws a
        // FileNotFoundException.
        if (_properties == null || file.lastModified() != _lastModified) {
            Properties properties = new Properties();
            InputStream in = new FileInputStream(file);
            try {
                properties.load(in);
            } finally {
                in.close();
            }
            // Swapped in only after a complete load, so a failed load leaves the old properties in
            // use.
            _properties = properties;
            _lastModified = file.lastModified();
        }
    }

}
