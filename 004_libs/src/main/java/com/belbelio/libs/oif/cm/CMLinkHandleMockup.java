/*
 * Link handle with no manager that builds one fixed CMLink from its constructor arguments;
 * fetchLink returns that link without a server call, and the title fills both title fields.
 */
package com.belbelio.libs.oif.cm;

class CMLinkHandleMockup extends CMLinkHandle {
    private CMLink _link;

    CMLinkHandleMockup(String linkId, String destinationUri, String title, String targetFrame) {
        super(null, linkId);
        _link = new CMLink(null, linkId, null, null, null, destinationUri, null, title, title, true, true, false, false,
                false, false, false, false, targetFrame, null, null);
    }

    public void refresh() {
        // do nothing
    }

    public CMLink fetchLink() {
        return _link;
    }
}
