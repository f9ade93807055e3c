package lib.serv.logic;

import lib.serv.SessionManager;

/**
  * The HTTP session of a request.
  */
public class Session {

  public Session(SessionManager manager, String sessionId, String encoding, boolean toLower) {
    throw new UnsupportedOperationException("issue 2");
  }

  public void setUpdatedParameter(String name, String value) {
    throw new UnsupportedOperationException("issue 2");
  }
}
