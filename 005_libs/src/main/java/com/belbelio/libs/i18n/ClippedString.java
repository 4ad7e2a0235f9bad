/*
 * Renders a fixed string as an HTML span whose title holds the full HTML-encoded text and whose
 * body holds the text clipped to _maxLength, also encoded.
 */
package com.belbelio.libs.i18n;

import com.belbelio.libs.util.StringUtils;

public class ClippedString extends FixedLocalizedString {
    
    private final int _maxLength;
    
    public ClippedString(String value, int maxLength) {
        super(value);
        _maxLength = maxLength;
    }

    /**
     * True because the result is already HTML, so renderers must not escape it again.
     */
    public boolean containsMarkup() {
        return true;
    }

    protected String getLocalizedString() {
        String value = super.getLocalizedString();
        StringBuffer result = new StringBuffer();
        result.append("<span title=\"");
        result.append(StringUtils.encodeAsHtml(value));
        result.append("\">");
        result.append(StringUtils.encodeAsHtml(StringUtils.getClippedString(value, _maxLength)));
        result.append("</span>");
        return result.toString();
    }
}
