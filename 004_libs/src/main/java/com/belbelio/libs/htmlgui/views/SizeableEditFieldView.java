/*
 * An edit field view that remembers the display width of its HTML input element. The width starts
 * at DEFAULT_SIZE or at a value given to the constructor. inputField applies it to an input built
 * from the request parameter name and the current value.
 */
package com.belbelio.libs.htmlgui.views;

import com.belbelio.libs.htmlgui.HtmlDisplayValue;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

import org.apache.ecs.html.Input;

/**
 * Speichert die aktuelle Breite des entsprechenden Eingabefeldes im
 * HTML-Template.
 * 
 */
public class SizeableEditFieldView extends EditFieldView {

	public static final int DEFAULT_SIZE = 35;

	/**
	 * Die Breite der Eingabefeldes im Template.
	 */
	protected int size;

	protected int maxLength;

	public SizeableEditFieldView(String requestParameterName) {
		this(requestParameterName, DEFAULT_SIZE);
	}

	public SizeableEditFieldView(String requestParameterName, int size) {
		super(requestParameterName);
		setSize(size);
	}

	public int getSize() {
		return size;
	}

	/**
	 * Setzt die Breite
	 */
	public void setSize(int size) {
		this.size = size;
	}

	public Input inputField(String type) {
		// The value goes through HtmlDisplayValue.htmlEditValue before it becomes the input's
		// value attribute.
		Input input = new Input(type, getRequestParameterName(), HtmlDisplayValue.htmlEditValue(getValue()));
		input.setSize(size);
		return input;		
	}

	/***************************************************************************
	 * JSP-Interface
	 **************************************************************************/

	/**
	 * JSP-Funktion: Ausgabe des View als HTML. 
	 */
	public void printHTML(JspWriter out, HttpServletRequest request, HttpServletResponse response, int size) throws IOException,
			ServletException {
		// The width is stored on the view, not only used for this call, so later renders without a
		// size keep it.
		setSize(size);
		printHTML(out, request, response);
	}

}
