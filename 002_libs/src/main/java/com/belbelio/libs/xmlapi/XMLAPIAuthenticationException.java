package com.belbelio.libs.xmlapi;

public class XMLAPIAuthenticationException extends XMLAPIException {
	
	private static final long serialVersionUID = 6054001033271672236L;
	
	private static final String LCL_AUTHENTICATION_FAILED = "authentication_failed";
	
	private final String _login;

	public XMLAPIAuthenticationException(String login) {
		this(LCL_AUTHENTICATION_FAILED, login);
	}

	public XMLAPIAuthenticationException(String message, String login) {
		// The login is handed to the superclass as its only message argument and is also kept for
		// getLogin.
		super(message, new Object[] { login });
		_login = login;
	}

	/**
	 * Returns the User login that caused this Exception.
	 * 
	 * @return String The User login String.
	 */
	public String getLogin() {
		return _login;
	}
}
