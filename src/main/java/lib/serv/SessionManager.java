package lib.serv;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;

import lib.util.DataSet;

/**
  * Keeps HTTP sessions in memory. A request checks its session in,
  * which makes other requests of that session wait, and checks it out
  * when done.
  */
public class SessionManager {

  private static final SecureRandom RANDOM = new SecureRandom();

  private Map<String, DataSet> sessions = new HashMap<>();
  private Set<String> held = new HashSet<>();

  /**
   * Holds the session, waiting up to the timeout while another request holds it.
   *
   * @param sessionId session id
   * @param timeout   seconds to wait at most
   */
  public synchronized void checkinSession(String sessionId, int timeout) {
    if (sessionId == null || sessionId.length() == 0) {
      return;
    }
    long end = System.currentTimeMillis() + timeout * 1000L;
    long wait;
    while (this.held.contains(sessionId) && (wait = end - System.currentTimeMillis()) > 0) {
      try {
        wait(wait);
      } catch (InterruptedException e) {
        break;
      }
    }
    this.held.add(sessionId);
  }

  /**
   * Stores the parameters into the session, which is created when the id is not valid, and
   * hands the values the session kept back to the parameters.
   *
   * @param sessionId session id
   * @param params    request parameters
   * @param timeout   seconds the session lives after its last access (0: no limit)
   * @return the id of the session used
   */
  public synchronized String updateSession(String sessionId, DataSet params, long timeout) {
    if (!isValid(sessionId)) {
      if (sessionId != null && this.held.remove(sessionId)) {
        notifyAll();
      }
      byte[] b = new byte[16];
      RANDOM.nextBytes(b);
      sessionId = HexFormat.of().formatHex(b);
      DataSet session = new DataSet();
      session.setProperty("TIMEOUT", timeout * 1000L);
      this.sessions.put(sessionId, session);
      this.held.add(sessionId);
    }
    DataSet session = this.sessions.get(sessionId);
    for (int i = 0; params != null && i < params.getSize(); i++) {
      session.setObject(params.getKey(i), params.getObject(i));
    }
    // The stored values reach the request, whose own parameters were stored over them above.
    for (int i = 0; params != null && i < session.getSize(); i++) {
      params.setObject(session.getKey(i), session.getObject(i));
    }
    session.setProperty("PARAMS", params);
    session.setProperty("ACCESS", System.currentTimeMillis());
    return sessionId;
  }

  /** Stores a value into the session and into the parameters of the request that updated it last. */
  public synchronized void setUpdatedParameter(String name, String value, String sessionId) {
    DataSet session = (sessionId != null) ? this.sessions.get(sessionId) : null;
    if (session != null) {
      session.setString(name, value);
      if (session.getProperty("PARAMS") != null) {
        ((DataSet)session.getProperty("PARAMS")).setString(name, value);
      }
    }
  }

  /** Returns true when the session exists and has not expired. */
  public synchronized boolean isValid(String sessionId) {
    DataSet session = (sessionId != null) ? this.sessions.get(sessionId) : null;
    if (session == null) {
      return false;
    }
    long timeout = (Long)session.getProperty("TIMEOUT");
    if (timeout > 0 && System.currentTimeMillis() - (Long)session.getProperty("ACCESS") > timeout) {
      this.sessions.remove(sessionId);
      return false;
    }
    return true;
  }

  /** Records the last access of the session. */
  public synchronized void saveSession(String sessionId, String encoding) {
    DataSet session = (sessionId != null) ? this.sessions.get(sessionId) : null;
    if (session != null) {
      session.setProperty("ACCESS", System.currentTimeMillis());
    }
  }

  /** Releases the hold on the session. */
  public synchronized void checkoutSession(String sessionId) {
    if (sessionId != null && this.held.remove(sessionId)) {
      notifyAll();
    }
  }
}
