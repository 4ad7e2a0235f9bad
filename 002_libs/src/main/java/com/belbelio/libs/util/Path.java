/*
 * Represents a path as an immutable list of string elements plus an absolute flag; PathUtils
 * splits the text in the string constructor and joins it back in asString. Each derived path
 * (parent, child, renamed, trimmed) comes from the private constructor, so instances never change
 * after creation and ROOT and EMPTY can be shared. Equality and hashing use both the elements and
 * the flag.
 */
package com.belbelio.libs.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class Path  implements Serializable {

	private static final long serialVersionUID = 603L;

	public static final Path ROOT = new Path("/");

	public static final Path EMPTY = new Path("");

	private final List _elements;
	private final boolean _isAbsolute;

	/**
	 * Copying is needed because removeFirstElement and removeLastElements pass subList views of
	 * another path's list; the copy detaches the new path from them.
	 */
	private Path(Collection elements, boolean isAbsolute) {
		_elements = Collections.unmodifiableList(new ArrayList(elements));
		_isAbsolute = isAbsolute;
	}

	public Path(String path) {
		this(PathUtils.getElementList(path), PathUtils.isAbsolute(path));
	}

	public Path(Path other) {
		this(other._elements, other._isAbsolute);
	}

	public boolean isAbsolute() {
		return _isAbsolute;
	}

	public boolean isRelative() {
		return !_isAbsolute;
	}

	public int getLength() {
		return _elements.size();
	}

	/**
	 * An empty path has no parent and throws; otherwise the result is one element shorter and
	 * keeps the absolute flag.
	 */
	public Path getParent() {
		if (_elements.isEmpty()) {
			throw new IllegalStateException("path has no parent: " + asString());
		}
		return removeLastElements(1);
	}

	public Path getChild(String name) {
		if (name == null) {
			throw new IllegalArgumentException("child name must not be null");
		}
		List elements = new ArrayList(_elements);
		elements.add(name);
		return new Path(elements, _isAbsolute);
	}

	public String getName() {
		return _elements.isEmpty() ? null : getElement(-1);
	}

	public Path replaceName(String name) {
		if (_elements.isEmpty()) {
			throw new IllegalStateException("cannot replace filename: " + asString());
		}
		List elements = new ArrayList(_elements);
		elements.set(elements.size() - 1, name);
		return new Path(elements, _isAbsolute);
	}

	/**
	 * Cuts at the first dot, so "a.tar.gz" gives "a"; ".." is returned whole.
	 */
	public String getBasename() {
		String filename = getName();
		if ((filename == null) || filename.equals("..")) {
			return filename;
		} else {
			int end = filename.indexOf('.');
			return end == -1? filename: filename.substring(0, end);
		}
	}

	public String getExtension() {
		String filename = getName();
		if ((filename == null) || filename.equals("..")) {
			return null;
		} else {
			// The first dot is also used here, so "a.tar.gz" gives "tar.gz", while "readme" and
			// ".." give null.
			int end = filename.indexOf('.');
			return end == -1? null: filename.substring(end + 1);
		}
	}

	public String getElement(int index) {
		// A negative index counts from the end: on three elements, -1 becomes 2.
		int i = (index < 0 ? _elements.size() + index : index);
		return (String)_elements.get(i);
	}

	public Path removeFirstElement() {
		if (_elements.isEmpty()) {
			throw new IllegalStateException("path is empty");
		}
		return new Path(_elements.subList(1, _elements.size()), _isAbsolute);
	}

	public Path removeLastElements(int number) {
		if (number < 0) {
			throw new IllegalArgumentException("number must not be negative");
		}
		if (number > _elements.size()) {
			throw new IllegalStateException("not enough elements: " + asString());
		}
		// Removing as many elements as the path holds gives an empty path that keeps the absolute
		// flag.
		return new Path(_elements.subList(0, _elements.size() - number), _isAbsolute);
	}

	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Path)) {
			return false;
		}
		Path other = (Path)o;
		if (_isAbsolute != other._isAbsolute) {
			return false;
		}
		if (!_elements.equals(other._elements)) {
			return false;
		}
		return true;
	}

	public int hashCode() {
		int result = _elements.hashCode();
		// For equal elements, an absolute and a relative path hash exactly 1 apart.
		result = 29 * result + (_isAbsolute ? 1 : 0);
		return result;
	}

	public String asString() {
		return PathUtils.getPath(_elements, _isAbsolute);
	}

	public String toString() {
		return asString();
	}

}
