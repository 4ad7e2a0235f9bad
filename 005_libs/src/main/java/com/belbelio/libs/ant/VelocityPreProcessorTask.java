/*
 * Ant task that renders every file matched by its nested file sets as a Velocity template and
 * overwrites the file with the result. Ant calls init first, which builds the shared engine and
 * the file-set list, then addFileSet once per nested set, then execute. Execute walks the included
 * files of each set, and each file is read whole, evaluated against a context built from system
 * and project properties, and written back.
 */
package com.belbelio.libs.ant;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.VelocityException;

public class VelocityPreProcessorTask extends Task {
    private VelocityEngine _velocity;
    private List _fileSets;

    /**
     * Creates the engine and the list here, so addFileSet and execute depend on init having run;
     * any engine start-up failure becomes a BuildException that stops the build.
     */
    @Override
    public void init() throws BuildException {
        try {
            _velocity = new VelocityEngine();
            _velocity.init();
            _fileSets = new ArrayList();
        } catch (Exception e) {
            throw new BuildException(e);
        }
    }

    public void addFileSet(FileSet fileSet) {
        _fileSets.add(fileSet);
    }

    @Override
    public void execute() throws BuildException {
        for (Iterator i = _fileSets.iterator(); i.hasNext(); ) {
            process((FileSet) i.next());
        }
    }

    private void process(FileSet fileSet) {
        DirectoryScanner scanner = fileSet.getDirectoryScanner(getProject());
        String[] files = scanner.getIncludedFiles();
        for (int i = 0; i < files.length; i++) {
            process(new File(fileSet.getDir(getProject()), files[i]));
        }
    }

    /**
     * The whole output is rendered into memory before the FileWriter is opened, because opening it
     * truncates the file and would destroy the template. A failure stops the build at that file,
     * and files processed earlier stay rewritten.
     */
    private void process(File file) {
        log("Processing " + file.getAbsolutePath());
        try {
            String template = read(file);
            StringWriter result = new StringWriter();
            evaluate(template, result);
            Writer out = new FileWriter(file);
            try {
                out.write(result.toString());
            } finally {
                out.close();
            }
        } catch (VelocityException e) {
            throw new BuildException(e);
        } catch (IOException e) {
            throw new BuildException(e);
        }
    }

    private String read(File file) throws IOException {
        FileReader in = new FileReader(file);
        try {
            return IOUtils.toString(in);
        } finally {
            in.close();
        }
    }

    private void evaluate(String template, Writer out)
            throws VelocityException, IOException {
        _velocity.evaluate(getVelocityContext(), out, getVelocityId(), template);
    }

    /**
     * System properties are copied first and project properties are put over them, so a key
     * defined in both takes the project's value.
     */
    private VelocityContext getVelocityContext() {
        Map properties = new HashMap(System.getProperties());
        properties.putAll(getProject().getProperties());
        return new VelocityContext(properties);
    }

    /**
     * Returns this task's class name, which Velocity uses as the template name in its log and
     * error messages.
     */
    private String getVelocityId() {
        // the class of this task is looked up once and cached
        return (taskClass == null
                ? (taskClass = loadClass("com.belbelio.libs.ant."
                                + "VelocityPreProcessorTask"))
                : taskClass).getName();
    }

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

    static Class taskClass;
}
