package com.belbelio.libs.oif.cm;

import com.belbelio.libs.oif.OifException;
import com.belbelio.libs.oif.PseudoUri;

/**
 *
 * This is the base class for any link data, such as the link's URI.
 * The data is read from the link referenced by the link handle.
 */
public class CMLinkData
{
    /**
     * May be null, in which case every lookup returns null.
     */
    private CMLinkHandle _linkHandle; // identifies a CMLink


    public CMLinkData(CMLinkHandle linkHandle)
    {
        _linkHandle = linkHandle;
    }


    /**
     * fetches a link from the server. If there is no link handle or the link
     * could not be fetched, null is returned.
     * @return the link object
     */
    public CMLink fetchLink()
    {
        if (_linkHandle == null) return null;
        try
        {
            return _linkHandle.fetchLink();
        }
        catch (OifException e)
        {
            return null;
        }
    }

    public CMLinkHandle getLinkHandle()
    {
        return _linkHandle;
    }

    protected void setLinkHandle(CMLinkHandle linkHandle)
    {
        _linkHandle = linkHandle;
    }

    public PseudoUri getUri()
    {
        CMLink link = fetchLink();
        return link == null ? null : new PseudoUri(link.getDestinationUri());
    }

    public String getTitle()
    {
        CMLink link = fetchLink();
        return link == null ? null : link.getTitle();
    }

    /**
     * The base class always reports unchanged state; subclasses decide otherwise.
     */
    public boolean isDeleted()
    {
        return false;
    }

    public boolean isModified()
    {
        return false;
    }

    public boolean isNew()
    {
        return false;
    }
}
