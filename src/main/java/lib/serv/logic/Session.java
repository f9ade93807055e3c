package lib.serv.logic;

import lib.serv.SessionManager;

/**
  * The HTTP session of a request.
  */
public class Session {

  private SessionManager manager;
  private String sessionId;

  /**
   * Initializes the Session.
   *
   * @param manager   session manager, or null without sessions
   * @param sessionId session id
   * @param encoding  character encoding
   * @param toLower   parameter names are lower-cased
   */
  public Session(SessionManager manager, String sessionId, String encoding, boolean toLower) {
    this.manager = manager;
    this.sessionId = sessionId;
  }

  /**
   * Stores a value into the session.
   *
   * @param name  parameter name
   * @param value parameter value
   */
  public void setUpdatedParameter(String name, String value) {
    if (this.manager != null) {
      this.manager.setUpdatedParameter(name, value, this.sessionId);
    }
  }
}
