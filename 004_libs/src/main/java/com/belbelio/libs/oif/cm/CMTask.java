/*
 * Holds an immutable record of one task on a CM object: its id, object handle, timestamp, user and
 * group handles, a flag for an edit task (shown as "sign" otherwise), a localized title and a
 * comment. Getters check validity first. getIdentifier and getLabel map the DisplayableNpsObject
 * view onto the id and the title. getHandle gives a CMTaskHandle that fetches the task again from
 * the manager.
 */
package com.belbelio.libs.oif.cm;

import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.AbstractNPSObject;
import com.belbelio.libs.oif.DisplayableNpsObject;

import java.util.Date;

public class CMTask extends AbstractNPSObject implements DisplayableNpsObject {

    private final String _id;

    private final CMObjectManager _manager;

    private final CMObjectHandle _object;

    /**
     * The Date is stored as passed and returned as is by getTimestamp, so changes made through
     * either reference are visible to both.
     */
    private final Date _timestamp;

    private final CMUserHandle _user;

    private final CMGroupHandle _group;

    private final boolean _isEditTask;

    private final LocalizedString _title;

    private final String _comment;

    CMTask(CMObjectManager manager, String id, CMObjectHandle object,
            Date timestamp, CMUserHandle user, CMGroupHandle group,
            boolean isEditTask, LocalizedString title, String comment) {
        _manager = manager;
        _id = id;
        _object = object;
        _timestamp = timestamp;
        _user = user;
        _group = group;
        _isEditTask = isEditTask;
        _title = title;
        _comment = comment;
    }

    /**
     * Builds an equal record that shares every referenced object with source, including the
     * mutable Date.
     */
    CMTask(CMTask source) {
        this(source._manager, source._id, source._object, source._timestamp,
                source._user, source._group, source._isEditTask, source._title,
                source._comment);
    }

    public String getId() {
        ensureValidity();
        return _id;
    }

    public String getIdentifier() {
        return getId();
    }

    public CMTaskHandle getHandle() {
        // Builds a new handle on every call, without the validity check the data getters make.
        return new CMTaskHandle(_manager, _id);
    }

    public CMObjectHandle getObjectHandle() {
        ensureValidity();
        return _object;
    }

    public Date getTimestamp() {
        ensureValidity();
        return _timestamp;
    }

    public CMUserHandle getUserHandle() {
        ensureValidity();
        return _user;
    }

    public CMGroupHandle getGroupHandle() {
        ensureValidity();
        return _group;
    }

    public boolean isEditTask() {
        ensureValidity();
        return _isEditTask;
    }

    public LocalizedString getTitle() {
        ensureValidity();
        return _title;
    }

    public LocalizedString getLabel() {
        return getTitle();
    }

    public String getComment() {
        ensureValidity();
        return _comment;
    }

    public String toString() {
        // For id "7" with the edit flag set, this appends " 7 edit > " followed by the object, the
        // title in brackets and "user/group".
        return super.toString() + " " + _id + (_isEditTask ? " edit" : " sign")
                + " > " + _object + " (" + _title + ") " + _user + "/"
                + _group;
    }
}
