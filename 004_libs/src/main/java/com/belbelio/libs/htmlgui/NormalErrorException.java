package com.belbelio.libs.htmlgui;

import com.belbelio.libs.util.InternalImplementationError;
import com.belbelio.libs.xmlapi.XMLAPIAuthenticationException;
import com.belbelio.libs.xmlapi.XMLAPIServerAnswerException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * A normal error exception usually results from
 * entering invalid data in a particular form field.
 * It collects error messages and their references
 * to the affected form fields.
 *
 * @see com.belbelio.libs.htmlgui.ViewException
 */
public class NormalErrorException extends ViewException {

    /**
     * Reference between field and error messages.
     */
    private HashMap errorReferences;

    /**
     * List of error messages.
     */
    private Vector errorMessages;
    
    /**
     * Create new normal error with empty data.
     */
    private NormalErrorException() {
    	// Every public constructor calls this first, so both collections exist before any
    	// registerError call.
    	errorReferences = new HashMap();
    	errorMessages = new Vector();
    }

    /**
     * NormalErrorException constructor.
     */
    public NormalErrorException(String simpleErrorMessage,
    		List affectedFields) {
        this();
    	registerError(simpleErrorMessage, affectedFields);
    }

    /**
     * NormalErrorException constructor.
     */
    public NormalErrorException(String simpleErrorMessage) {
    	this();
    	registerError(simpleErrorMessage);
    }

    /**
     * NormalErrorException constructor.
     */
    public NormalErrorException(String simpleErrorMessage,
    		String affectedFields) {
        this();
    	registerError(simpleErrorMessage, affectedFields);
    }

    /**
     * NormalErrorException constructor.
     */
    public NormalErrorException(XMLAPIServerAnswerException exception,
    		List affectedFields) {
        this();
    	registerError(exception, affectedFields);
    }

    /**
     * NormalErrorException constructor.
     */
    public NormalErrorException(XMLAPIServerAnswerException exception) {
    	this();
    	registerError(exception);
    }

    /**
     * NormalErrorException constructor.
     */
    public NormalErrorException(XMLAPIServerAnswerException exception,
    		String affectedField) {
        this();
    	registerError(exception, affectedField);
    }

    /**
     * NormalErrorException constructor.
     */
    public NormalErrorException(XMLAPIAuthenticationException exception) {
        this();
    	registerError(exception);
    }

	/**
	 * Register an error from an authentication exception.
	 */
	private void registerError(XMLAPIAuthenticationException exception) {
		// The authentication exception's localized message is used as the error text, with no
		// field reference.
		registerError(exception.getLocalizedMessage());
	}

    /**
     * Register an error from a XMLAPI exception,
     * its error message, and the names of the affected
     * form fields.
     */
    public void registerError(XMLAPIServerAnswerException exception,
    		List affectedFields) {
		// The message comes from the server answer's error code, not from the exception's own
		// text.
		registerError(exception.getCode().getErrorMessage(), affectedFields);
    }

    /**
     * Register an error from a XMLAPI exception.
     * The error message is taken directly from the exception's code.
     */
    public void registerError(XMLAPIServerAnswerException exception) {
    	registerError(exception.getCode().getErrorMessage());
    }

    /**
     * Register an error from a XMLAPI exception,
     * its error message, and the name of an affected
     * form field.
     */
    public void registerError(XMLAPIServerAnswerException exception,
    		String affectedField) {
		registerError(exception.getCode().getErrorMessage(), affectedField);
    }

    /**
     * Register an error message and associate it with
     * form fields.
     */
    public void registerError(String simpleErrorMessage,
    		List affectedFields) {
        // The message is appended before the references are set, so size() is its 1-based
        // position. For example, the third message is stored as Integer 3. A field that already
        // has a reference is overwritten with the newer message. A null list adds the message with
        // no field.
        errorMessages.add(simpleErrorMessage);
        if (affectedFields != null) {
	    	Iterator it = affectedFields.iterator();
	    	while (it.hasNext()) {
	    		String field = (String)it.next();
				errorReferences.put(field,
					new Integer(errorMessages.size()));
	    	}
        }
    }

    /**
     * Register an error message without anything else.
     * The message won't be linked to any form field.
     */
    public void registerError(String simpleErrorMessage) {
    	registerError(simpleErrorMessage, (List)null);
    }

    /**
     * Register an error message and associate it with a
     * form field.
     */
    public void registerError(String simpleErrorMessage,
    		String affectedField) {
    	// The single field is wrapped in a one-element list, so a null field becomes a null key.
    	registerError(
    		simpleErrorMessage, Arrays.asList(new String[] {affectedField}));
    }

	/**
	 * Register errors from another normal error exception
	 * into this one.
	 */
	public void registerErrorsFromException(NormalErrorException exception) {
		// The count is taken before addAll and used as an offset. If this exception holds 2
		// messages and the other references message 1, the merged reference becomes 3. Messages
		// are appended before the keys are checked, so a duplicate key throws after the messages
		// and the keys merged before it have been added.
		int numberOfMessages = getErrorMessages().size();
		Set keys = exception.getErrorReferences().keySet();
		Iterator it = keys.iterator();
		errorMessages.addAll(exception.getErrorMessages());
		while (it.hasNext()) {
			String key = (String)it.next();
			if (getErrorReferences().get(key) != null) {
				throw new InternalImplementationError(
					"There is an error message already registered for key '"
					+ key +"'.");
			}
			Integer oldNumber = (Integer)exception.getErrorReferences().get(key);
			getErrorReferences().put(key,
				new Integer(numberOfMessages+oldNumber.intValue()));
		}
	}

    /**
     * Return the list of error messages
     */
    public List getErrorMessages() {
        // This returns the live list rather than a copy. Callers that change it change this
        // exception.
        return errorMessages;
    }

    /**
     * Return the references between error messages
     * and the corresponding fields.
     *
     * The returned map <code>t</code> has the following properties:
     *
     * Given a fieldId <code>a</code> - e.g. <code>a = "login"</code> then
     * <code>b = t.get(a)</code> will return an <code>Integer</code>
     * object <code>b</code>, the 1-based position of the associated
     * message in the list returned by <code>getErrorMessages()</code>.
     */
    public Map getErrorReferences() {
        // This returns the live map rather than a copy. MicrotranPage stores it as is.
        return errorReferences;
    }
}
