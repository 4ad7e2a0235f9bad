package com.belbelio.libs.htmlgui.views;

import com.belbelio.libs.htmlgui.HtmlDisplayValue;

import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.ecs.html.TextArea;

/**
 * An edit field that allows to edit a <code>List</code> property value. List elements are listed each on
 * one line and are separated by newline characters.
 *
 * @see TextAreaEditFieldView
 */
public class ListEditFieldView extends TextAreaEditFieldView {

	/**
	 * Constructor.
	 *
	 * @param requestParameterName    the request parameter name to use for this edit field
	 *
	 * @see TextAreaEditFieldView
	 */
	public ListEditFieldView(String requestParameterName) {
		// Zero rows and zero columns are passed through unchanged to the text area constructor.
		this(requestParameterName, 0, 0);
	}


	/**
	 * Constructor.
	 *
	 * @param requestParameterName    the request parameter name to use for this edit field
	 * @param rows    number of rows visible at a time
	 *
	 * @see TextAreaEditFieldView
	 */
	public ListEditFieldView(String requestParameterName, int rows) {
	    this(requestParameterName, rows, 0);
	}



	/**
	 * Constructor.
	 *
	 * @param requestParameterName    the request parameter name to use for this edit field
	 * @param rows    number of rows visible at a time
	 * @param columns    number of columns
	 *
	 * @see TextAreaEditFieldView
	 */
	public ListEditFieldView(String requestParameterName, int rows, int columns) {
	    super(requestParameterName, rows, columns);
	}

	/**
	 * Converts the entered value to a value that can be stored in the data source.
	 * Each line of the value becomes one trimmed element of the returned <code>Vector</code>.
	 *
	 * @param value the entered value to convert
	 * @return an empty <code>Vector</code> if <code>value</code> is considered null, otherwise
	 *    a <code>Vector</code> with one element per line
	 */
	public Object getStoreValueForValue(Object value)	{
		// A value considered null is stored as an empty Vector, never as null.
		if (isValueConsideredNull(value)) {
			return new Vector();
		} else {
            // The superclass conversion is expected to yield a String; any other type fails this
            // cast.
            String storeValue = (String)super.getStoreValueForValue(value);
            // Empty lines disappear because consecutive newlines produce no token; lines made only
            // of spaces become empty elements after trimming. A "\r" before each newline is
            // removed by trim.
            StringTokenizer tokenizer = new StringTokenizer(storeValue, "\n");
            Vector storeList = new Vector();

            while (tokenizer.hasMoreTokens()) {
                storeList.addElement(tokenizer.nextToken().trim());
            }

            return storeList;
		}
	}

	/**
	 * Inverse of getStoreValueForValue: elements are joined with "\n", so a list of "a" and "b"
	 * becomes "a\nb". A null value throws, and a null element throws.
	 */
	private String formatListAsString(Object value) {
		if (value instanceof List) {
			StringBuffer buffer = new StringBuffer();
			int size = ((List)value).size();

			for (int i = 0; i < size; i++) {
				if (i > 0) {
					buffer.append("\n");
				}

				buffer.append(((List)value).get(i).toString());
			}

			return buffer.toString();
		} else {
			return value.toString();
		}
	}

	/**
	 * Returns the editable value of this edit field as an HTML text area with one list element per line.
	 * If the value is not of type <code>List</code>, its <code>String</code> representation will be used.
	 *
	 * @return the text area as HTML
	 */
	public String editableValueAsHTML() {
        TextArea textArea =
            new TextArea(getRequestParameterName(), getRows(), getColumns());
        String value = formatListAsString(getValue());
		// Virtual wrapping breaks long lines only on screen, so a wrapped element is not split
		// into two list elements on submit.
		textArea.setWrap("VIRTUAL");
		// The value is escaped for HTML before being placed inside the text area.
		textArea.addElement(HtmlDisplayValue.htmlEditValue(value));
        return textArea.toString();
	}

}
