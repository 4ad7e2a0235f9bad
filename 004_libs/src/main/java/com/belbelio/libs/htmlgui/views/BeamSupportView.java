/*
 * Operations the beam editor calls on its select sub-view: removing and adding values, rendering,
 * setting the title source and reading values.
 */
package com.belbelio.libs.htmlgui.views;

import com.belbelio.libs.htmlgui.RequestParameters;

import java.util.List;

public interface BeamSupportView {
    public List removeSelectedValues(RequestParameters requestParameters);
    public void addValues(List newItems);
    String asHTML();
    public void setTitlePoolKey(String key);
    public Object getValue();
}
