package lib.serv;

import java.util.concurrent.LinkedBlockingQueue;

/**
  * A daemon thread that runs added Tasks in order.
  */
public class TaskServer extends Thread {

  private LinkedBlockingQueue<Task> tasks = new LinkedBlockingQueue<>();

  public TaskServer() {
    super("TaskServer");
    setDaemon(true);
  }

  /**
   * Adds a Task to run after the ones already added.
   *
   * @param task task
   */
  public void add(Task task) {
    this.tasks.add(task);
  }

  public void run() {
    while (true) {
      try {
        this.tasks.take().execute();
      } catch (InterruptedException e) {
        return;
      } catch (Exception e) {
        System.err.println("TaskServer.run: " + e);
      }
    }
  }
}
