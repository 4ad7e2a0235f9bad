package com.belbelio.libs.htmlgui;

import java.util.EventListener;

/**
 * Listener that is notified when session data is unbound.
 */
public interface SessionBindingListener
	extends EventListener {

	/**
	 * This is called with an event whose session data is being unbound.
	 */
	public void valueUnbound(SessionBindingEvent event);
}
