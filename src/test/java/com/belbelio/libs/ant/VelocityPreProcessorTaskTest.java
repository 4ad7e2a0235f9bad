/*
 * Runs the preprocess target of example/ant/build.xml on a fresh temporary tree, with dir and name
 * passed in as user properties. setUp creates the directory and its sub directory, each test
 * writes its files and calls runAnt, and tearDown deletes the whole tree.
 */
package com.belbelio.libs.ant;

import java.io.File;

import junit.framework.TestCase;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

/**
 * The example Ant build file preprocesses a file tree in place.
 */
public class VelocityPreProcessorTaskTest extends TestCase {

    private File _dir;

    protected void setUp() throws Exception {
        // createTempFile reserves a unique name; the file is deleted so that mkdirs can create a
        // directory of that name.
        _dir = File.createTempFile("velocity", "");
        _dir.delete();
        new File(_dir, "sub").mkdirs();
    }

    protected void tearDown() throws Exception {
        FileUtils.deleteDirectory(_dir);
    }

    private void runAnt() {
        Project project = new Project();
        project.init();
        // User properties take precedence over any property defined in the build file, so these
        // values reach the templates.
        project.setUserProperty("dir", _dir.getPath());
        project.setUserProperty("name", "World");
        ProjectHelper.configureProject(project, new File("example/ant/build.xml"));
        project.executeTarget("preprocess");
    }

    public void testReplacesVariablesInPlace() throws Exception {
        File top = new File(_dir, "a.txt");
        File nested = new File(_dir, "sub/b.txt");
        File other = new File(_dir, "c.html");
        FileUtils.writeStringToFile(top, "Hello $name!", "UTF-8");
        // The #if directive is evaluated, while the undefined reference $unknown is expected to
        // stay as written.
        FileUtils.writeStringToFile(nested, "#if($name == \"World\")yes#end $unknown", "UTF-8");
        // The .html file is expected to stay untouched, while both .txt files, top-level and
        // nested, are rewritten.
        FileUtils.writeStringToFile(other, "$name", "UTF-8");
        runAnt();
        assertEquals("Hello World!", FileUtils.readFileToString(top, "UTF-8"));
        assertEquals("yes $unknown", FileUtils.readFileToString(nested, "UTF-8"));
        assertEquals("$name", FileUtils.readFileToString(other, "UTF-8"));
    }

    public void testBadTemplateFailsTheBuild() throws Exception {
        File bad = new File(_dir, "bad.txt");
        FileUtils.writeStringToFile(bad, "#if($name", "UTF-8");
        try {
            runAnt();
            fail("a template that doesn't parse fails the build");
        } catch (BuildException expected) {
        }
        // A template that fails to parse must be left as it was, not emptied or half written.
        assertEquals("#if($name", FileUtils.readFileToString(bad, "UTF-8"));
    }
}
