/*
 * A multi-select box whose own option list is the field's value: values are added or removed, and
 * the whole list is returned no matter what the request selected. Display titles can come from a
 * map held in the top-level view under titlePoolKey.
 */
package com.belbelio.libs.htmlgui.views;

import com.belbelio.libs.htmlgui.RequestParameters;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BeamMultiSelectEditFieldView
    extends MultiSelectEditFieldView
    implements BeamSupportView {

    private static Log _log =
        LogFactory.getLog(BeamMultiSelectEditFieldView.class);

    private String titlePoolKey = null;

    public BeamMultiSelectEditFieldView(String key) {
        super(key);
    }

    public BeamMultiSelectEditFieldView(String key, List availableValues) {
        super(key, availableValues, availableValues);
    }

    /**
     * The request holds the options the user highlighted, and each one is removed from the list
     * that getValues returns. Returns those removed entries, or null when nothing was highlighted.
     */
    public List removeSelectedValues(RequestParameters requestParameters) {
        Object[] removeValues =
            requestParameters.getAsArray(getRequestParameterName());
        _log.debug(requestParameters.toString());
        if (removeValues != null) {
            List removeThese = Arrays.asList(removeValues);
            _log.debug(removeThese.toString());
            List currentValues = getValues();
            _log.debug(currentValues.toString());
            Iterator it = removeThese.iterator();
            while(it.hasNext()) {
                String toRemove = (String)it.next();
                _log.debug(toRemove);
                currentValues.remove(toRemove);
                _log.debug(getValues().toString());
            }
            return removeThese;
        } else {
            return null;
        }
    }

    /**
     * Adds only items not already present. For example, current [a, b] plus new [b, c] adds only
     * c.
     */
    public void addValues(List newItems) {
        Iterator it = newItems.iterator();
        List currentValues = getValues();
        while(it.hasNext()) {
            String newValue = (String) it.next();
            _log.debug(newValue);
            if(currentValues==null) {
                _log.debug("");
                addValue(newValue);
                _log.debug(getValues().toString());
            } else if (!currentValues.contains(newValue)) {
                _log.debug("");
                addValue(newValue);
                _log.debug(getValues().toString());
            }
        }
    }

    /**
     * No option is reported as pre-selected, whatever the current values are.
     */
    protected boolean getIsValueSelected(String value) {
        return false;
    }

    /**
     * The request is ignored: the field's value is the full current list.
     */
    public Object getRequestValue(RequestParameters requestParameters) {
        return getValues();
    }

    public Object getValue() {
        return getValues();
    }

    /**
     * Falls back to the value itself. With the pool {"x1" -> "First"}, "x1" shows "First", while
     * "x2" stays "x2".
     */
    protected String getTitleForValue(String value) {
        String titleForValue = null;
        if (titlePoolKey != null) {
            Map pool = (Map) getFromTopLevelView(titlePoolKey);
            _log.debug(value);
            _log.debug(pool.toString());
            titleForValue = (String) pool.get(value);
        }
        return titleForValue == null
            ? value
            : titleForValue;
    }

    public void setTitlePoolKey(String key) {
        titlePoolKey = key;
    }

}
