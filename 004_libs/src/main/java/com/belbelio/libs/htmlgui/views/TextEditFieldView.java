package com.belbelio.libs.htmlgui.views;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

import org.apache.ecs.html.Input;

/**
 * A edit field view that shows a text field, i.e. a field suitable for editing of String values. 
 */
public class TextEditFieldView extends SizeableEditFieldView {

    /**
     * Default maximum length of the edited value.
     */
    public static final int DEFAULT_MAX_LENGTH = 250;

    protected int size;
    protected int maxLength;

    /**
     * Constructs a TextEditFieldView with the key name.
     *
     * @param key  Name of the parameter.
     */
    public TextEditFieldView(String key) {
        // A display size of 35 characters is used when none is given.
        this(key, DEFAULT_SIZE, DEFAULT_MAX_LENGTH);
    }

    /**
     * Constructs a TextEditFieldView with the key name and size.
     *
     * @param key  Name of the parameter.
     * @param size display size of the field
     */
    public TextEditFieldView(String key, int size) {
        this(key, size, DEFAULT_MAX_LENGTH);
    }

    /**
     * Constructs a TextEditFieldView with the key name, size and maximum length.
     *
     * @param key       Name of the parameter.
     * @param size      display size of the field
     * @param maxlength maximum length of the edited value
     */
    public TextEditFieldView(String key, int size, int maxlength) {
        super(key, size);
        setMaxLength(maxlength);
    }

    // -- max length ----------------------------------------------------------

    /**
     * Returns the maximum length of the edited value
     *
     * @return maximum length of the edited value
     */
    public int getMaxLength() {
        return maxLength;
    }

    /**
     * Sets the maximum length of the edited value. Default is {@link #DEFAULT_MAX_LENGTH}.
     *
     * @param maxLength maximum length of the edited value
     */
    public void setMaxLength(int maxLength) {
        // Zero means the default of 250; negative values are stored as given.
        if (maxLength == 0)
            maxLength = DEFAULT_MAX_LENGTH;
        this.maxLength = maxLength;
    }

    // -- public interface ----------------------------------------------------

    public String editableValueAsHTML() {
        Input text = inputField("TEXT");
        // maxLength limits how many characters the browser lets the user enter; it does not check
        // submitted values.
        text.setMaxlength(maxLength);
        return text.toString();
    }

    /**
     * Prints HTML representation of the value.
     * @see #printHTML(JspWriter, HttpServletRequest, HttpServletResponse).
     *
     * @param out       JspWriter to write the html code to
     * @param request   the current servlet request
     * @param response  the current servlet response
     * @param size      display size of the field
     * @param maxlength maximum length of the edited value
     */
    public void printHTML(JspWriter out, HttpServletRequest request, HttpServletResponse response, int size, int maxlength) throws IOException, ServletException {
        // Only the maximum length is stored here; the size goes to the inherited printHTML
        // overload.
        setMaxLength(maxlength);
        printHTML(out, request, response, size);
    }
}
