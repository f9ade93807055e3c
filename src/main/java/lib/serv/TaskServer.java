package lib.serv;

/**
  * A thread that runs added Tasks in order.
  */
public class TaskServer extends Thread {

  public void add(Task task) {
    throw new UnsupportedOperationException("issue 2");
  }
}
