/*
 * Holds one reminder tied to a CM object: its handle, type, path, time, comment, mirror and active
 * flags, and recipients. All fields are final and set only in the constructor; the getters return
 * them unchanged.
 */
package com.belbelio.libs.oif.cm;

import java.util.Date;
import java.util.Set;

/**
 * This class is a class for a reminder. It holds the time and note of a reminder. Furthermore it
 * holds the recipients of such a reminder.
 */
public class CMReminder {
    final private CMObjectHandle _objectHandle;
    final private CMObjectType _objectType;
    final private boolean _isMirror;
    final private Date _from;
    final private String _comment;
    /**
     * Raw Set, so the element type is unchecked; getRecipients hands out this same reference.
     */
    final private Set _recipients;
    final private String _path;
    final private boolean _isActive;

    /**
     * Stores each argument as given, with no null checks or copies; objectType comes fourth and
     * path fifth in the parameter order.
     */
    public CMReminder(final CMObjectHandle objectHandle, final Date from, final String comment, final CMObjectType objectType,
            final String path, final boolean isMirror, final boolean isActive, final Set recipients) {
        _objectHandle = objectHandle;
        _objectType = objectType;
        _isMirror = isMirror;
        _from = from;
        _comment = comment;
        _path = path;
        _recipients = recipients;
        _isActive = isActive;
    }

    public CMObjectHandle getObjectHandle() {
        return _objectHandle;
    }

    public CMObjectType getObjectType() {
        return _objectType;
    }

    public boolean isMirror() {
        return _isMirror;
    }

    public Date getFrom() {
        return _from;
    }

    public String getComment() {
        return _comment;
    }

    public Set getRecipients() {
        return _recipients;
    }

    public String toString() {
        // Only the handle is dereferenced, so a null handle throws NullPointerException here,
        // while a null date, comment or set prints as "null".
        return _objectHandle.toString() + " " + _from + " '" + _comment + "' " + _recipients;
    }

    public String getPath() {
        return _path;
    }

    public boolean isActive() {
        return _isActive;
    }

}
