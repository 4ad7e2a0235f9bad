package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.DoesNotExistException;

/**
 * <p>This exception is thrown by fetchGroup(), if the group to load does not
 * exist.</p>
 */
public class GroupDoesNotExistException extends DoesNotExistException
{
    private String _groupName;

    public GroupDoesNotExistException(String message, String groupName) {
        super(message);
        // The group name must not be null; this is checked only when assertions are enabled.
        assert groupName != null;
        _groupName = groupName;
    }

    /**
     * <p>Returns the group name that cannot be found.</p>
     */
    public String getGroupName() {
        return _groupName;
    }
}
