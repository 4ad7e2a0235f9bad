/*
 * Displayable object that also offers a short and a long localized title.
 */
package com.belbelio.libs.oif.cm;

import com.belbelio.libs.i18n.LocalizedString;
import com.belbelio.libs.oif.DisplayableNpsObject;

public interface CMPeople
extends DisplayableNpsObject {

    LocalizedString getShortTitle();
    LocalizedString getLongTitle();

}
