package lib.serv;

/**
  * A unit of work run by a TaskServer.
  */
public abstract class Task {

  public abstract void execute();
}
