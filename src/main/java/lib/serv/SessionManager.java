package lib.serv;

import lib.util.DataSet;

/**
  * Keeps HTTP sessions in memory.
  */
public class SessionManager {

  public void checkinSession(String sessionId, int timeout) {
    throw new UnsupportedOperationException("issue 2");
  }

  public String updateSession(String sessionId, DataSet params, long timeout) {
    throw new UnsupportedOperationException("issue 2");
  }

  public void setUpdatedParameter(String name, String value, String sessionId) {
    throw new UnsupportedOperationException("issue 2");
  }

  public boolean isValid(String sessionId) {
    throw new UnsupportedOperationException("issue 2");
  }

  public void saveSession(String sessionId, String encoding) {
    throw new UnsupportedOperationException("issue 2");
  }

  public void checkoutSession(String sessionId) {
    throw new UnsupportedOperationException("issue 2");
  }
}
