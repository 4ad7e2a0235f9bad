/*
 * A named channel with a localized title, exposed both directly and through the identifier and
 * label accessors.
 */
package com.belbelio.libs.oif.cm;

import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.AbstractNPSObject;

public class CMChannel extends AbstractNPSObject {

    private String name;
    private LocalizedString title;

    /**
     * Package-private, so only code in this package creates channels.
     */
    CMChannel(String name, LocalizedString title) {
        this.name = name;
        this.title = title;
    }

    public String getName() {
        return name;
    }

    public LocalizedString getTitle() {
        return title;
    }

    public String getIdentifier() {
        return getName();
    }

    public LocalizedString getLabel() {
        return getTitle();
    }

}
