/*
 * Resolves and relativizes slash-separated paths as plain strings, without touching any file
 * system, and splits paths into names, extensions and parents. getAbsolutePath tokenizes a joined
 * path, folds ".." steps with a stack and rebuilds the result with getPath. getRelativePath splits
 * both paths with getElementList, counts their shared leading names, and emits ".." steps followed
 * by the remaining names. The file-name helpers only look at the text after the last "/", and
 * isAbsolute and isRelative both answer false for null.
 */
package com.belbelio.libs.util;

import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.StringTokenizer;

/**
 * This class can create relative and absolute paths. <br>
 * Example: <code>
 * >getAbsolutePath("/galerie/", "../bin/ff");
 * /bin/ff
 * > getRelativePath("/galerie/bin/ff", "/games");
 * ../../games
 * </code>
 */
public class PathUtils {
    public static final String SEPARATOR = "/";
    public static final String ROOT_DIR = "/";
    public static final String CURRENT_DIR = ".";
    public static final String PARENT_DIR = "..";

    public static final String[] STRING_ARRAY = new String[0];

    // paths
    public static String getAbsolutePath(String baseDir, String path) {
        // The base has to start with "/" because the result is rebuilt as an absolute path; an
        // absolute or null path is returned unchanged by the next check.
        if (!isAbsolute(baseDir)) {
            throw new IllegalArgumentException("baseDir must be absolute");
        }
        if (!isRelative(path)) {
            return path;
        }
        // The extra "/" is harmless because the tokenizer never returns empty pieces; e.g.
        // "/galerie/" and "../bin/ff" give "/galerie//../bin/ff", tokens galerie, .., bin, ff,
        // stack [bin, ff], result "/bin/ff".
        String fullPath = baseDir + SEPARATOR + path;

        Stack elements = new Stack();
        StringTokenizer tokenizer = new StringTokenizer(fullPath, SEPARATOR);
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            if ("".equals(token) || CURRENT_DIR.equals(token)) {
                // skip empty and current directory elements
            } else if (PARENT_DIR.equals(token)) {
                try {
                    // A ".." with nothing left to remove would climb above the root, so "/a" with
                    // "../../x" fails here instead of returning a path.
                    elements.pop();
                } catch (EmptyStackException e) {
                    throw new IllegalArgumentException("unbalanced path");
                }
            } else {
                elements.push(token);
            }
        }
        return getPath(elements, true);
    }

    public static String getRelativePath(String basePath, String path) {
        if (!isAbsolute(basePath)) {
            throw new IllegalArgumentException("basePath must be absolute");
        }
        if (!isAbsolute(path)) {
            throw new IllegalArgumentException("path must be absolute");
        }

        // strip the last element (the file name) from the base path
        if (!basePath.endsWith(SEPARATOR)) {
            // Everything after the last "/" is dropped, so "/galerie/bin/ff" is treated as the
            // folder "/galerie/bin"; a base ending in "/" is already a folder.
            basePath = basePath.substring(0, basePath.lastIndexOf(SEPARATOR));
        }

        ArrayList baseElements = getElementList(basePath);
        ArrayList pathElements = getElementList(path);

        int minLength = Math.min(baseElements.size(), pathElements.size());

        // now compare positions, we are searching for the nearest
        // common ancestor
        int common = 0;
        // common ends as the number of leading names both paths share; e.g. [galerie, bin] against
        // [games] gives 0.
        for (; common < minLength; common++) {
            if (!baseElements.get(common).equals(pathElements.get(common))) {
                break;
            }
        }

        // build new path
        StringBuffer sb = new StringBuffer();

        // first add '../' for each remaining element of the baseElements
        for (int j = common; j < baseElements.size(); j++) {
            if (j > common) {
                sb.append(SEPARATOR);
            }
            // One ".." for each base name past the common part; the example yields "../..", and
            // adding "games" afterwards gives "../../games".
            sb.append(PARENT_DIR);
        }

        // separate the parent steps from the remaining elements
        if (sb.length() > 0 && common < pathElements.size()) {
            sb.append(SEPARATOR);
        }

        // and now, we just take every remaining element of pathElements
        for (int j = common; j < pathElements.size(); j++) {
            if (j > common) {
                sb.append(SEPARATOR);
            }
            sb.append(pathElements.get(j));
        }

        // an empty result means the same directory and the root folder
        // gets no trailing separator; otherwise a trailing / marks a folder
        if (sb.length() <= 0) {
        } else if (path.length() <= 1) {
        } else if (!path.endsWith(SEPARATOR)) {
        } else {
            // Reached only for a non-empty result whose target ends in "/" and is not the root,
            // e.g. base "/a/b" and path "/a/c/" give "c/".
            sb.append(SEPARATOR);
        }

        return sb.toString();
    }

    public static String removeExtension(String path) {
        if (path == null) {
            return null;
        }
        // Only a dot after the last "/" counts, so "/a.b/c" is returned as is; with no "/"
        // slashPos is -1 and ".bashrc" becomes "".
        int dotPos = path.lastIndexOf('.');
        int slashPos = path.lastIndexOf(SEPARATOR);
        if (dotPos > slashPos) {
            return path.substring(0, dotPos);
        }
        return path;
    }

    public static String getExtension(String path) {
        if (path == null) {
            return null;
        }
        int dotPos = path.lastIndexOf('.');
        int slashPos = path.lastIndexOf(SEPARATOR);
        // dotPos is always below the length here, so a trailing dot as in "a." yields "" while a
        // name without a dot yields null.
        if (dotPos > slashPos && dotPos < path.length()) {
            return path.substring(dotPos + 1);
        }
        return null;
    }

    public static String getFilename(String path) {
        if (path == null) {
            return null;
        }
        int slashPos = path.lastIndexOf(SEPARATOR);
        if (slashPos < 0) {
            return path;
        }
        // A path ending in "/" names a folder, so asking for its file name fails rather than
        // returning "".
        if (slashPos == path.length() - 1) {
            throw new IllegalArgumentException(
                    new StringBuffer().append("No filename in path '").append(
                            path).append("'.").toString());
        }
        return path.substring(slashPos + 1);
    }

    public static String getParentPath(String path) {
        if (path == null || ROOT_DIR.equals(path)) {
            return null;
        }
        int slashPos = path.lastIndexOf(SEPARATOR);
        // By example: "a" gives null, "/a" gives "/", "/a/b" gives "/a", and "/a/b/" only loses
        // its trailing slash, giving "/a/b".
        if (slashPos == -1) {
            return null;
        } else if (slashPos == 0) {
            return ROOT_DIR;
        }
        return path.substring(0, slashPos);
    }

    public static ArrayList getElementList(String path) {
        ArrayList result = new ArrayList();
        if (path != null) {
            StringTokenizer tokenizer = new StringTokenizer(path, SEPARATOR);
            while (tokenizer.hasMoreTokens()) {
                String name = tokenizer.nextToken();
                // Only "." is dropped; ".." stays as a name, so getRelativePath compares it
                // literally.
                if (!name.equals(CURRENT_DIR)) {
                    result.add(name);
                }
            }
        }
        return result;
    }

    public static String getPath(List elements, boolean isAbsolute) {
        StringBuffer buffer = new StringBuffer();
        if (isAbsolute) {
            // With isAbsolute an empty list still yields "/", while a relative empty list yields
            // "".
            buffer.append(SEPARATOR);
        }
        for (Iterator i = elements.iterator(); i.hasNext();) {
            buffer.append((String) i.next());
            // if the next token is not the last -> add a delimiter
            if (i.hasNext()) {
                buffer.append(SEPARATOR);
            }
        }
        return buffer.toString();
    }

    public static boolean isAbsolute(String path) {
        if (path == null) {
            return false;
        }
        return path.startsWith(SEPARATOR);
    }

    public static boolean isRelative(String path) {
        if (path == null) {
            return false;
        }
        return !isAbsolute(path);
    }

    public static String normalizePath(String path, String indexFilename) {
        Path p = new Path(path);
        String basename = p.getBasename();
        if (basename != null) {
            if (basename.equals(indexFilename)) {
                p = p.getParent();
            } else {
                p = p.replaceName(basename);
            }
        }
        return p.asString();
    }

}
