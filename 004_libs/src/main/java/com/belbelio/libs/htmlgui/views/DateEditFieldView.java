package com.belbelio.libs.htmlgui.views;

import com.belbelio.libs.htmlgui.HtmlDisplayValue;
import com.belbelio.libs.htmlgui.RequestParameters;
import com.belbelio.libs.jif.ConfigAccessor;
import com.belbelio.libs.jif.UserConfigAccessor;
import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.util.Localizer;
import com.belbelio.libs.xmlapi.XMLAPICalendar;
import com.belbelio.libs.xmlapi.XMLAPIServerAnswerException;

import org.apache.ecs.html.Input;

/**
 * Edit <code>XMLAPICalendars</code>.
 * */
public class DateEditFieldView extends EditFieldView {

    /**
     * Used as both display size and maximum input length, so longer date texts cannot be typed.
     */
    private static final int FIELD_LENGTH = 30;
    private static final String KEY_DATE_TIME = "dateTime";

    private ConfigAccessor accessor;

    /**
     * Standard Constructor
     *
     * @param key key of the DateEditFieldView (String)
     */
    public DateEditFieldView(String key, UserConfigAccessor accessor, Localizer loc) {
        super(key);
        this.accessor = accessor;
    }

    /**
     * Blank input yields null; parse failures are registered as field errors and also give null,
     * so callers cannot tell the two apart by the return value alone.
     */
    public Object getRequestValue(RequestParameters requestParams) {
        String dateTime =
            (String) requestParams.get(getFullQualifiedFieldName(KEY_DATE_TIME));

        try {
            if (isValueConsideredNull(dateTime)) {
                return null;
            } else  {
                // The localizer passed to the constructor is never stored; parsing relies only on
                // the accessor.
                return accessor.parseDate(dateTime);
            }
        } catch (XMLAPIServerAnswerException e) {
            // Server errors are tied to the date-time sub-field; other localizable errors are
            // registered without a field key.
            registerError(null, e, KEY_DATE_TIME);
            return null;
        } catch (LocalizableException e) {
            registerError(null, e.getMessage());
            return null;
        }
    }

    /**
     * creates a <code>InputElement</code> from the given parameters
     * in the form  &lt;INPUT TYPE="TEXT" NAME="fieldname.fieldkey"
     * VALUE="fieldvalue"> with a length of <code>size</code>.
     * @param fieldKey the key of the input element.
     * @param value the initial value.
     * @param size the length of the input element.
     * @return a new <code>InputElement</code>.
     */
    private Input getInputElementForKey(String fieldKey, String value, int size) {
        Input inputElem =
            new Input("TEXT", getFullQualifiedFieldName(fieldKey), value);
        inputElem.setSize(size);
        inputElem.setMaxlength(size);
        return inputElem;
    }
    /**
     * Returns an input field containing the date/time of this date-field.
     */
    public String editableValueAsHTML() {
        Object objValue = getValue();
        String value = "";
        if (objValue != null) {
            // Non-calendar values are assumed to be strings, for example the raw text kept after a
            // failed parse.
            if (objValue instanceof XMLAPICalendar) {
                value = HtmlDisplayValue.htmlDisplayValue((XMLAPICalendar)objValue);
            } else {
                value = (String)objValue;
            }
        }
        return getInputElementForKey(KEY_DATE_TIME, value, FIELD_LENGTH).toString();
    }

    protected String readOnlyValueAsHTML() {
        Object objValue = getValue();
        if (objValue != null) {
            if (objValue instanceof XMLAPICalendar) {
               return HtmlDisplayValue.htmlDisplayValue((XMLAPICalendar)objValue);
            } else {
                return (String)objValue;
            }
        }
        return super.readOnlyValueAsHTML();
    }
}
