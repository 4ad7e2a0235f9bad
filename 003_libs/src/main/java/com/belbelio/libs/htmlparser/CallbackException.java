package com.belbelio.libs.htmlparser;

/**
 * Thrown when a callback has any problems processing a parse event.
 *
 */
public class CallbackException extends Exception {

    private String _documentPath;
    private int _lineNumber;

    public CallbackException (String message, String documentPath, int lineNumber) {
        // The location prefix is added only when a path is given, so the message-only constructor
        // yields the bare text.
        super(getMessage(message, documentPath, lineNumber));
        _documentPath = documentPath;
        _lineNumber = lineNumber;
    }

    public CallbackException(String message) {
        // -1 stands for an unknown line number, and null stands for an unknown document path.
        this(message, null, -1);
    }

    /**
     * @return the path of the document that was being parsed
     * or <code>null</code> if the CallbackException was thrown during a parse
     * run with only an InputStream.
     */
    public String getDocumentPath() {
        return _documentPath;
    }

    /**
     * @return line number (> 0) within the source document that was being parsed
     * or -1 if the CallbackException was thrown during a parse
     * run with only an InputStream.
     */
    public int getLineNumber() {
        return _lineNumber;
    }

    private static String getMessage(String text, String path, int line) {
        StringBuffer errorText = new StringBuffer();
        // The line number is printed as given, even when it is -1 alongside a non-null path.
        if (path != null) {
            errorText.append("[While parsing line ");
            errorText.append(line);
            errorText.append(" of '");
            errorText.append(path);
            errorText.append("'] ");
        }
        errorText.append(text);
        return errorText.toString();
    }
    
}
