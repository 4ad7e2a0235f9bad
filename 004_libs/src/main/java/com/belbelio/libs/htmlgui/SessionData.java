package com.belbelio.libs.htmlgui;

import com.belbelio.libs.fileutil.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionActivationListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The SessionData class provides an interface for storing data that belongs to a session.
 */
public class SessionData implements HttpSessionBindingListener,
		HttpSessionActivationListener {

	/**
	 * Logger shared by all instances; the bind, unbind and activation callbacks write their
	 * lifecycle events here at info level.
	 */
	private static Log _log = LogFactory.getLog(SessionData.class);

	/**
	 * Kept in insertion order, so valueUnbound notifies listeners in the order they were added;
	 * one listener added twice is notified twice.
	 */
	private LinkedList _sessionBindingListener;

	private Map _map = new HashMap();

	/**
	 * A set, so a file requested more than once is deleted only once on unbind.
	 */
	private Set _toBeDeleted = new HashSet();

	/**
	 * The key for the session data in the HttpSession.
	 */
	private static final String KEY_SESSION_DATA = "StatelessPage.sessionData";

	/**
	 * Creates an instance of the SessionData class.
	 *  
	 */
	public SessionData() {
		_sessionBindingListener = new LinkedList();
	}

	/**
	 * Returns the session data that is associated with the session.
	 * 
	 * @param session
	 *            the session for which the data is requested
	 * @return the session data
	 */
	public static final SessionData getInstance(HttpSession session) {
		// Returns null when no SessionData has been stored in this session; a value stored under
		// this key that is not a SessionData fails with ClassCastException.
		return(SessionData)session.getAttribute(KEY_SESSION_DATA);
	}

	/**
	 * Adds a listener for SessionBindingEvents. If a new SessionBindingEvent
	 * occurs, the listeners valueUnbound method will be called.
	 * 
	 * @param listener
	 *            The new SessionBindingListener.
	 * 
	 * @see SessionBindingListener#valueUnbound
	 */
	public synchronized void addSessionBindingListener(
			SessionBindingListener listener) {

		_sessionBindingListener.add(listener);
	}

	/**
	 * Removes a listener from the list of SessionBindingListener.
	 * 
	 * @param listener
	 *            The Listener to be removed from the list.
	 * @see #addSessionBindingListener
	 * @see SessionBindingListener
	 */
	public synchronized void removeSessionBindingListener(
			SessionBindingListener listener) {

		_sessionBindingListener.remove(listener);
	}

	/**
	 * @see javax.servlet.http.HttpSessionBindingListener#valueBound
	 */
	public void valueBound(HttpSessionBindingEvent bindingEvent) {
		// The identity hash in hex tells SessionData instances apart in the log, because this
		// class does not override toString.
		String message = new StringBuffer("Session data 0x").append(
			Integer.toHexString(System.identityHashCode(this))).append(
			" bound to session ").append(bindingEvent.getSession().getId())
			.append(".").toString();
		_log.info(message);
	}

	/**
	 * @see javax.servlet.http.HttpSessionBindingListener#valueUnbound
	 */
	public synchronized void valueUnbound(HttpSessionBindingEvent bindingEvent) {
		String message = new StringBuffer("Session data 0x").append(
			Integer.toHexString(System.identityHashCode(this))).append(
			" unbound from session.").toString();
		_log.info(message);

		// One event is shared by all listeners, and this object is passed in both constructor
		// arguments.
		SessionBindingEvent removeEvent = new SessionBindingEvent(this, this);

		// Callers synchronize on this object, so listeners cannot be added or removed while this
		// loop runs; a listener that changes the list from its own callback fails the iterator.
		Iterator iter = _sessionBindingListener.iterator();

		while(iter.hasNext()) {
			SessionBindingListener listener = (SessionBindingListener)iter
					.next();

			// An exception thrown here stops the loop, and the remaining listeners and the file
			// deletion are skipped.
			listener.valueUnbound(removeEvent);
		}
		// Files are deleted only after every listener has been notified, so a listener can still
		// read them while it handles the event.
		deleteFiles();
	}

	/**
	 * Requests a deletion of the file or directory when the session data
	 * objects valueUnbound method is called.
	 * 
	 * @param f
	 *            the file to be deleted
	 */
	public synchronized void deleteOnUnbind(File f) {
		// Nothing is touched now; the file or directory is removed only when this object is
		// unbound from its session.
		_toBeDeleted.add(f);
	}

	/**
	 * Returns - if existent - the value that is associated with the given key.
	 * 
	 * @param key
	 *            the key of the value that is to be found
	 * @return the value that is associated with the given key if a value
	 *         exists, otherwise null
	 */
	public synchronized Object get(Object key) {
		return _map.get(key);
	}

	/**
	 * Stores the given key with the given value in this SessionData object.
	 * 
	 * @param key
	 *            the key that stands for the associated value
	 * @param value
	 *            the value that is associated with given key
	 * @return the former value that is associated with given key or null if
	 *         there is no such value, yet
	 */
	public synchronized Object put(Object key, Object value) {
		return _map.put(key, value);
	}

	/**
	 * Removes - if existent - the value that is associated with the given key.
	 * 
	 * @param key
	 *            the key of the value that has to be removed
	 * @return the value that is associated with the given key if a value
	 *         exists, otherwise null
	 */
	public synchronized Object remove(Object key) {
		return _map.remove(key);
	}

	/**
	 * @see javax.servlet.http.HttpSessionActivationListener#sessionWillPassivate
	 */
	public void sessionWillPassivate(HttpSessionEvent se) {
		// Passivation and activation are only logged here; the map, listeners and pending files
		// are not written out or rebuilt.
		String message = new StringBuffer("Session data 0x").append(
			Integer.toHexString(System.identityHashCode(this))).append(
			" notified that session ").append(se.getSession().getId())
			.append(" will passivate.").toString();
		_log.info(message);
	}

	/**
	 * @see javax.servlet.http.HttpSessionActivationListener#sessionDidActivate
	 */
	public void sessionDidActivate(HttpSessionEvent se) {
		String message = new StringBuffer("Session data 0x").append(
			Integer.toHexString(System.identityHashCode(this))).append(
			" notified that session ").append(se.getSession().getId())
			.append(" did activate.").toString();
		_log.info(message);
	}

	/**
	 * Deletes all files that have previously been requested to be deleted.
	 * 
	 * @see #deleteOnUnbind
	 */
	private synchronized void deleteFiles() {
		Iterator i = _toBeDeleted.iterator();
		while(i.hasNext()) {
			File f = (File)i.next();
			_log.debug(new StringBuffer("Deleting file ").append(f).append(".")
					.toString());
			// Each entry is deleted as a whole tree, so a directory goes with all of its contents.
			// The set is not emptied afterwards, so a second unbind tries the same paths again.
			FileUtils.deleteTree(f);
		}
	}

	/**
	 * Stores this SessionData object in the session of its user.
	 * 
	 * @param session
	 *            the users session
	 */
	public void storeInSession(HttpSession session) {
		// Binding this object under the key makes the container call valueBound, and later
		// valueUnbound when it is removed or the session ends.
		session.setAttribute(SessionData.KEY_SESSION_DATA, this);
	}
}
