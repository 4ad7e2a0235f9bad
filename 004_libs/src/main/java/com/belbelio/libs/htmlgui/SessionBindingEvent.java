/*
 * Carries session data to SessionBindingListener.valueUnbound, while EventObject keeps the event
 * source.
 */
package com.belbelio.libs.htmlgui;

import java.util.EventObject;

public class SessionBindingEvent extends EventObject {

	private SessionData sessionData;
	
	public SessionBindingEvent(Object source, SessionData data) {
		super(source);
		sessionData = data;
	}
	
	public SessionData getSessionData() {	
		return sessionData;
	}
}
