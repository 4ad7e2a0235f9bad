package com.belbelio.libs.page;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
* A session manager.
* It tracks all active sessions together with
* the corresponding logins.
*/
public class SessionManager {

  /**
   * This class represents a session
   */
  public class Session implements HttpSessionBindingListener {
    
    private final String _login;
    private final HttpSession _session;
    private final String _sessionId;
    
    /**
     * @param login the login of the user. Never <code>null</code>.
     * @param session the underlying HttpSession
     */
    protected Session(String login, HttpSession session) {
      _login = login;
      _session = session;
      _sessionId = session.getId();
      // Binding this object as a session attribute makes the container call valueUnbound when the
      // session ends or the attribute is replaced. That call drops the entry from the manager.
      _session.setAttribute(SessionManager.class.getName(), this);
    }

    public String getLogin() {
      assert _login != null;
      return _login;
    }

    public HttpSession getHttpSession() {
      assert _session != null;
      return _session;
    }
    
    public void valueUnbound(HttpSessionBindingEvent bindingEvent) {
      // The id kept from construction is used here, since methods of an invalidated HttpSession
      // may throw.
      remove(_sessionId);
    }

    public void valueBound(HttpSessionBindingEvent bindingEvent) {
    }
    
  }

  // maps from session ids to Session objects
  private final Map _sessions = new HashMap();
  
  private static SessionManager _instance;
  /**
   * This is a lazy singleton. The method is synchronized so that concurrent first calls create
   * only one instance.
   */
  public synchronized static SessionManager getInstance() {
    if (_instance == null) {
      _instance = new SessionManager();
    }
    return _instance;
  }
  
  private SessionManager() {
    // nothing
  }
  
  /**
   * Adds a session to the map of valid sessions.
   * @param login the login of the current user. Must not be <code>null</code>.
   * @param session the HttpSession to track.
   */
  public synchronized void add(String login, HttpSession session) {
    // The Session constructor runs before put. If the id was already tracked, rebinding the
    // attribute unbinds the old Session, whose remove runs first; the new entry then takes its
    // place.
    _sessions.put(session.getId(), new Session(login, session));
  }

  /**
   * Returns a session
   * @param sessionId SessionId
   * @return Session
   */
  public synchronized Session get(String sessionId) {
    return (Session)_sessions.get(sessionId);
  }

  /**
   * @return access to user and session info
   */
  public synchronized Collection getSessions() {
    // The values are copied into a snapshot, so callers can iterate without holding the lock.
    return Collections.unmodifiableCollection(new ArrayList(_sessions.values()));
  }
  
  protected synchronized void remove(String sessionId) {
    _sessions.remove(sessionId);
  }
}
