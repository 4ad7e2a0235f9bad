/*
 * Rewrites each file matched by the nested filesets in place, replacing its text with the result
 * of rendering that text as a Velocity template. Ant project properties serve as the template
 * variables. init creates the engine and the fileset list. addFileSet collects filesets, and
 * execute then walks them in order. For each included file, the whole content is read into memory,
 * rendered into a buffer, and only then written back. Any Velocity or I/O failure is wrapped in a
 * BuildException, which stops the build.
 */
package com.belbelio.libs.ant;

import com.belbelio.libs.fileutil.CopyShop;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.VelocityException;

/**
 * Applies velocity interpolation to all files in a fileset setting the
 * interpolated content to the original file.
 */
public class VelocityPreProcessorTask extends Task {

	private VelocityEngine _velocity;
	private List _fileSets;

	/**
	 * addFileSet depends on the list created here, so this must run before any fileset is added.
	 */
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

	public void execute() throws BuildException {
		for (Iterator i = _fileSets.iterator(); i.hasNext();) {
			process((FileSet) i.next());
		}
	}

	private void process(FileSet fileSet) {
		DirectoryScanner scanner = fileSet.getDirectoryScanner(getProject());
		String[] files = scanner.getIncludedFiles();
		for (int i = 0; i < files.length; i++) {
			// The scanner returns paths relative to the fileset base directory, so each path is
			// resolved against that directory.
			process(new File(fileSet.getDir(getProject()), files[i]));
		}
	}

	private void process(File file) {
		System.out.println("processing " + file.getAbsolutePath());
		try {
			String template = read(file);
			StringWriter result = new StringWriter();
			// Rendering into a buffer before the FileWriter is opened matters because opening it
			// truncates the file, so a template error leaves the original intact.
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
			StringWriter out = new StringWriter();
			CopyShop.copy(in, out);
			return out.toString();
		} finally {
			in.close();
		}
	}

	private void evaluate(String template, Writer out) throws VelocityException, IOException {
		_velocity.evaluate(getVelocityContext(), out, getVelocityId(), template);
	}

	private VelocityContext getVelocityContext() {
		// Each project property becomes a template variable, so a property named version is
		// available as $version.
		return new VelocityContext(getProject().getProperties());
	}

	private String getVelocityId() {
		// Velocity uses this name to identify the template in its error messages.
		return VelocityPreProcessorTask.class.getName();
	}

}
