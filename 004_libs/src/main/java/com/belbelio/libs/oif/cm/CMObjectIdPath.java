package com.belbelio.libs.oif.cm;

import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Represents the path from a source object to the target object.
 * The source object can be the site root object or a child object.
 *
 */
public class CMObjectIdPath {

    private final List _idPath;
    private final String _absolutePath;

    /**
     * Only the manager will create instances of this class.
     * This class protectes the instance's integrity.
     * The given <code>idPath</code> must be nonempty.
     * The given <code>absolutePath</code> will not be checked
     * for integrity with <code>idPath</code>.
     */
    CMObjectIdPath(List idPath, String absolutePath) {
        // Every accessor reads the first or last id without checking, so an empty id list would
        // make them throw.
        assert idPath != null && ! idPath.isEmpty();
        assert absolutePath != null;
        // The wrapper is a view, so later changes to the passed list still show through; subList
        // views returned by getShiftedPath share the same backing list.
        _idPath = Collections.unmodifiableList(idPath);
        _absolutePath = absolutePath;
    }

    public int size() {
        return _idPath.size();
    }

    public boolean isEmpty() {
        return _idPath.isEmpty();
    }

    public String getTargetId() {
        return (String) _idPath.get(_idPath.size() - 1);
    }

    public String getParentId() {
        // A one-element path has no parent, so null is returned instead of indexing at -1.
        if (_idPath.size() == 1) {
            return null;
        } else {
            return (String) _idPath.get(_idPath.size() - 2);
        }
    }

    public String getStartId() {
        return (String) _idPath.get(0);
    }

    public List getIdPath() {
        return _idPath;
    }

    /**
     * Returns a shifted path that starts with the given start id.
     * E.g, using <code>startId</code> == <code>TargetId</code> yields a path only
     * consisting of the target object, using <code>startId</code> == <code>StartId</code>
     * yields a copy of this path.
     *
     * @return shifted path starting with <code>startId</code> or <code>null</code>
     *          if <code>startId</code> is not in path
     */
    public CMObjectIdPath getShiftedPath(String startId) {
        // indexOf finds the first occurrence, so a repeated id shifts to its earliest position.
        int startIndex = _idPath.indexOf(startId);
        return startIndex < 0 ? null
            : new CMObjectIdPath(_idPath.subList(startIndex, _idPath.size()), _absolutePath);
    }

    /**
     * Returns a copy of this path without its <b>root</b> (topmost/first)
     * id. This root id represents the object to start from. This is more
     * easily spotted with example paths:<br/>
     * When applied to the given path '9.5.2.1', the Id with the value '9'
     * will be removed. When applied 2 times to '9.5.2.1' the result will be '2.1'.
     *
     * @return shifted path without the first id or <code>null</code>
     *          if only one id is in the path
     */
    public CMObjectIdPath getShiftedPath() {
        if (_idPath.size() > 1) {
            return new CMObjectIdPath(_idPath.subList(1, _idPath.size()), _absolutePath);
        } else {
            return null;
        }
    }

    public String toString() {
        return "Path" + _idPath;
    }

    public String getAbsolutePath() {
        return _absolutePath;
    }

    /**
     * Returns the absolute path of the start id.
     */
    public String getAbsolutePathOfStartId() {
        // determine starting path within target path
        StringTokenizer st = new StringTokenizer(_absolutePath, "/");
        // The absolute path omits the root object, so "/a/b" gives 2 tokens but 3 objects on the
        // path.
        int objectsInTargetPath = st.countTokens() + 1;        // path is relative to root object
        // Example: absolute path "/a/b/c" (4 objects) with a 2-id path gives 2 shifts and returns
        // "/a/b"; with a 4-id path it returns "/".
        int numberOfShifts = objectsInTargetPath - _idPath.size();
        assert numberOfShifts >= 0;
        if (numberOfShifts == 0) {
            return "/";
        }
        StringBuffer stringPathBuffer = new StringBuffer();
        for (int i=0; i<numberOfShifts; i++) {
            stringPathBuffer.append('/');
            stringPathBuffer.append(st.nextToken());
        }
        return stringPathBuffer.toString();
    }

}
