/*
 * Represents one page in a paged result; only the current page carries its hits, while other pages
 * hold null and just report their number.
 */
package com.belbelio.libs.search;

import java.util.Collections;
import java.util.List;

public class Page {

    private int _pageIndex;
    private List _hits;

    public Page(int pageIndex, List hits) {
        _pageIndex = pageIndex;
        _hits = hits;
    }

    /**
     * Turns the zero-based index into a one-based number, so index 0 is page 1.
     */
    public int getNumber() {
        return _pageIndex + 1;
    }

    public boolean isCurrent() {
        return _hits != null;
    }
    
    public List getHits() {
        if (_hits == null) {
            throw new UnsupportedOperationException("can only be called on current page");
        }
        
        // A read-only view, so callers cannot change the stored list.
        return Collections.unmodifiableList(_hits);
    }

}
