package com.belbelio.libs.htmlgui.views;

import com.belbelio.libs.htmlgui.HtmlDisplayValue;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

import org.apache.ecs.html.TextArea;

/**
 * A edit field view that shows a text area to change a text value.
 */
public class TextAreaEditFieldView extends EditFieldView {

    /**
     * Default number of rows used for the text area.
     */
    public static final int DEFAULT_ROWS = 20;

    /**
     * Default number of columns used for the text area.
     */
    public static final int DEFAULT_COLUMNS = 50;

    /**
     * Zero means "use the default"; the getters substitute it, so unset sizes render as 20 by 50.
     */
    private int _rows;
    private int _columns;

    /**
     * Constructs a TextAreaEditFieldView with the key name.
     *
     * @param key  Name of the parameter that can be edited.
     */
    public TextAreaEditFieldView(String key) {
        this(key, 0, 0);
    }

    /**
     * Constructs a TextAreaEditFieldView with the key name and number of rows.
     *
     * @param key   Name of the parameter that can be edited.
     * @param rows  number of rows.
     */
    public TextAreaEditFieldView(String key, int rows) {
        this(key, rows, 0);
    }

    /**
     * Constructs a TextAreaEditFieldView with the key name and specified number of rows and columns.
     *
     * @param key      Name of the parameter that can be edited.
     * @param rows     number of rows.
     * @param columns  number of columns
     */
    public TextAreaEditFieldView(String key, int rows, int columns) {
        super(key);
        setRows(rows);
        setColumns(columns);
    }

    /**
     * Returns the number of rows to be displayed for editing the value of the parameter.
     *
     * @return number of rows to be displayed for editing
     */
    public int getRows() {
        int result = _rows;
        // A negative row count is passed through unchanged.
        if (result == 0)
            result = DEFAULT_ROWS;
        return result;
    }

    /**
     * Sets the number of rows to be displayed for editing the value of the parameter.
     * Default is {@link #DEFAULT_ROWS}.
     *
     * @param n   number of rows to be displayed for editing
     */
    public void setRows(int n) {
        _rows = n;
    }

    /**
     * Returns the number of columns to be displayed for editing the value of the parameter.
     *
     * @return number of columns to be displayed for editing
     */
    public int getColumns() {
        int result = _columns;
        if (result == 0)
            result = DEFAULT_COLUMNS;
        return result;
    }

    /**
     * Sets the number of columns to be displayed for editing the value of the parameter.
     * Default is {@link #DEFAULT_COLUMNS}.
     *
     * @param n   number of columns to be displayed for editing
     */
    public void setColumns(int n) {
        _columns = n;
    }

    /**
     * Returns the HTML representation of the value suitable for editing the value of the parameter.
     *
     * @return HTML to edit the value
     */
    public String editableValueAsHTML() {
        TextArea text = new TextArea(getRequestParameterName(), getRows(), getColumns());
        // VIRTUAL wrapping wraps lines only on screen; no line breaks are added to the submitted
        // text.
        text.setWrap("VIRTUAL");
        // The value is turned into edit text by HtmlDisplayValue before it is placed inside the
        // text area.
        text.addElement(HtmlDisplayValue.htmlEditValue(getValue()));
        return text.toString();
    }

    /**
     * Prints HTML representation of the value.
     * @see #printHTML(JspWriter, HttpServletRequest, HttpServletResponse).
     *
     * @param out       JspWriter to write the html code to
     * @param request   the current servlet request
     * @param response  the current servlet response
     * @param rows      the number of rows, the text area view will use
     * @param columns   the number of columns, the text area view will use
     */
    public void printHTML(JspWriter out, HttpServletRequest request, HttpServletResponse response, int rows, int columns) throws IOException, ServletException {
        // Both settings stay on the view, so later renders keep them; passing 0 restores the
        // defaults.
        setRows(rows);
        setColumns(columns);
        printHTML(out, request, response);
    }
}
