/*
 * Marks an internal editor spec whose type identifier is the literal "tinymce", the same value as
 * TYPE_IDENTIFIER.
 */
package com.belbelio.libs.oif.cm;

public class CMTinymceEditorSpec extends CMInternalEditorSpec {
    public static final String TYPE_IDENTIFIER = "tinymce";

    @Override
    public String getTypeIdentifier() {
        return "tinymce";
    }
}
