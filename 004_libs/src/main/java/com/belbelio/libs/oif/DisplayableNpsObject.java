package com.belbelio.libs.oif;

import com.belbelio.libs.i18n.LocalizedString;

/**
 * This is the base interface for all OIF objects that are used in the
 * selector tree and need some kind of Label and Value for
 * displaying them to the user.
 * The Label should be a really short, 10-20 chars, brief info
 * that can help a user to distinguish one From another
 * The Value is more like a kind of description/explanation
 * of the object. So a user can get some more info about this
 * object. It can be few words, or even a few sentences long.
 *<p/>
 * Note: the displayed title/name of this object should not be
 * a part of this description. It will be automatically added
 * to the value while displaying it to the user.
 * So, just provide the extra info like: "this folder contains
 * all documents of the type XY". All values should be in
 * appropriated locale language. The locale(s) in which this
 * values are provided can be checked in the implementation.
 */
public interface DisplayableNpsObject {

    /**
     * Returns the string used to serialize and deserialize this object.
     * @return The identifier as string.
     */
    public String getIdentifier();

    /**
     * Short text of about 10 to 20 characters that lets a user tell one object from another; it
     * should not repeat the title, which is added on display.
     */
    LocalizedString getLabel();
}
