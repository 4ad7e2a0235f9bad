package com.belbelio.libs.htmlgui.views;

import com.belbelio.libs.htmlgui.HtmlDisplayValue;
import com.belbelio.libs.htmlgui.NormalErrorException;
import com.belbelio.libs.htmlgui.RequestParameters;
import com.belbelio.libs.htmlgui.View;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

import org.apache.ecs.html.A;

/**
   A view for editing information. Most concrete editing view will
   subclass EditFieldView.
   A subclass can be in editing mode or in a special read-only mode.
   EditFieldViews will propagate their {@link #getIsReadOnly getIsReadOnly}
   and {@link #setIsReadOnly setIsReadOnly} state to their subviews.
   Objects of this class cannot be created directly.
*/
public abstract class EditFieldView extends View
{
    /**
     * Calls setIsReadOnly(false) so a new field, and any subviews that exist at this point, start
     * in editing mode.
     */
    public EditFieldView(String aKey) {
        setKey(aKey);
        setIsReadOnly(false);
    }

    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String aKey) {
        key = aKey;
    }

    private boolean isReadOnly;

    public boolean getIsReadOnly() {
        return isReadOnly;
    }

    /**
     * Sets this view's state and pushes it down recursively to every EditFieldView subview;
     * subviews that are plain Views are skipped and their descendants are not visited.
     */
    private void setIsReadOnly(boolean aState) {
        isReadOnly = aState;
        // An empty subview map means there is nothing to propagate, so only this view's flag
        // changes.
        if (subViews.size() > 0) {
            for (Iterator iter = subViews.values().iterator(); iter.hasNext();) {
                View each = (View) iter.next();
                if (each instanceof EditFieldView) {
                    ((EditFieldView) each).setIsReadOnly(aState);
                }
            }
        }
    }

    public void setIsReadOnly() {
        setIsReadOnly(true);
    }

    public void setIsReadWrite() {
        setIsReadOnly(false);
    }

    public boolean hasJSPView() {
        return false;
    }

    /**
     * The value is not held by this view; it is looked up in the top-level view under this field's
     * key, so two fields sharing a key share one value.
     */
    public Object getValue() {
        return getFromTopLevelView(key);
    }

    public void setValue(Object aValue) {
        setToTopLevelView(key, aValue);
    }

    /**
       Returns if a value should be treatet as emtpty ("nil"). If an
       edit field stores field values using a certain object type, it
       should override this method to perform a type-specific emptyness
       check (e.g. translate to an empty string).
       This method is used when a field value is translated
       for the storage.
    */
    public boolean isValueConsideredNull(Object value) {
        // Both null and any value whose string form is empty count as empty, so a blank request
        // parameter is stored as getNullStoreValue().
        return (value == null || value.toString().equals(""));
    }

    /**
       Returns the storage value for an empty field.
       Subclasses might supply their value if they store non-String values
       in the GUI's {@link com.belbelio.libs.htmlgui.DataSourceHandler DataSource}. In this case, this method should be overridden.
       @returns <code>null</code> by default.
    */
    public Object getNullStoreValue() {
        return null;
    }


    /**
       Returns the value to be stored given the current view value.
       The default implementation returns the value provided by
       {@link #getNullStoreValue getNullStoreValue}
       when the value is considered empty as per
       {@link #isValueConsideredNull isValueConsideredNull}, or
       the value otherwise.
    */
    public Object getStoreValueForValue(Object value) {
        // Example: "" becomes getNullStoreValue() (null by default), while " " or "0" is stored
        // unchanged because it is not empty.
        if (isValueConsideredNull(value)) {
            return getNullStoreValue();
        } else {
            return value;
        }
    }

    /**
     * Writes nothing while read-only, so a read-only field never overwrites the stored value. A
     * null key also skips the write, which lets keyless fields render without storing anything.
     */
    public void updateFromRequest(RequestParameters requestValues, Map dataSource)
	throws NormalErrorException
    {
        Object value;

        if (!getIsReadOnly()) {
            if (key != null) {
                value = getRequestValue(requestValues);
                dataSource.put(key, getStoreValueForValue(value));
            }
        }
    }

    /**
     * The request parameter name is derived from the key, so this name must match the one the
     * rendered input uses.
     */
    public String getRequestParameterName() {
        return getFullQualifiedFieldName(key);
    }

    /**
       Should return value found in request;
       this value will be converted to {@link #getNullStoreValue} if
       {@link #isValueConsideredNull} says so, before
       it is stored. Values for non_empty fields must always not be considered
       null.
    */
    protected Object getRequestValue(RequestParameters aValues)
	throws NormalErrorException
    {
        return aValues.get(getRequestParameterName());
    }

    protected String readOnlyValueAsHTML() {
        return HtmlDisplayValue.htmlDisplayValue(getValue());
    }

    /**
     * By default the editable form renders the same as the read-only form; subclasses override
     * this to produce input controls.
     */
    protected String editableValueAsHTML() {
        return readOnlyValueAsHTML();
    }

    public String asHTML() {
        if (getIsReadOnly()) {
            return readOnlyValueAsHTML();
        } else {
            return editableValueAsHTML();
        }
    }


    /**
     * A read-only field always renders as plain HTML, even where a JSP view would otherwise be
     * used.
     */
    public void printJSPView(JspWriter anOut,
                             HttpServletRequest aRequest,
                             HttpServletResponse aResponse)
        throws IOException, ServletException
    {
        if (getIsReadOnly()) {
            printAsHTML(anOut, aRequest, aResponse);
        } else {
            super.printJSPView(anOut, aRequest, aResponse);
        }
    }

    /**
     * Builds an HTML anchor named after the view, so a page can link straight to this field.
     */
    public String getAnchorString() {
        String anchorName = getName();
        return (new A()).setName(anchorName).toString();
    }


}
