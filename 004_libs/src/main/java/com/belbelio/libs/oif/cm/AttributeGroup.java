/*
 * Describes a named, titled, indexed group of attribute handles, which may be empty or the default
 * group.
 */
package com.belbelio.libs.oif.cm;

import com.belbelio.libs.i18n.LocalizedString;

import java.util.List;

public interface AttributeGroup {

    String getName();

    LocalizedString getTitle();

    List getAttributeHandles();

    boolean isEmpty();

    boolean isDefaultGroup();

    int getIndex();
}
