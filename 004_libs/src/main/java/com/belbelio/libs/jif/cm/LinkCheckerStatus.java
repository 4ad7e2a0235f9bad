/*
 * Holds a status snapshot passed to the constructor: whether it is running, its start time, and
 * how many external URLs are checked out of how many; the fields are set only in the constructor
 * and read through the getters.
 */
package com.belbelio.libs.jif.cm;

/**
 * This is a wrapper class for returning the current linkcheckerstatus
 */
public class LinkCheckerStatus {
    
    private int _countOfExternalUrls;
    private int _countOfCheckedExternalUrls;
    /**
     * Stored exactly as given, with no parsing or format check, so callers get back the same
     * string, or null if null was passed.
     */
    private String _startedAt;
    private boolean _isRunning;

    public LinkCheckerStatus(boolean isRunning, String startedAt, int countOfCheckedExternalUrls, int countOfExternalUrls) {
        _isRunning = isRunning;
        _startedAt = startedAt;
        _countOfCheckedExternalUrls = countOfCheckedExternalUrls;
        _countOfExternalUrls = countOfExternalUrls;
    }
    
    public boolean isRunning() {
        return _isRunning;
    }

    public String getStartedAt() {
        return _startedAt;
    }

    public int getCountOfCheckedExternalUrls() {
        return _countOfCheckedExternalUrls;
    }

    public int getCountOfExternalUrls() {
        return _countOfExternalUrls;
    }

}
