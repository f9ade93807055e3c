package lib.serv.logic;

import lib.serv.Logger;
import lib.util.DataSet;

/**
  * Base of every Logic that LogicInvoker loads. Public no-argument methods
  * are called by name.
  *
  * @see LogicInvoker
  */
public abstract class Logic {

  protected DataSet conf;
  protected Logger logger;
  protected Request request;
  protected Response response;
  protected Session session;

  /**
   * Sets the configuration, logger, request, response and session.
   */
  public void setInformation(DataSet conf, Logger logger,
    Request request, Response response, Session session) {
    this.conf = conf;
    this.logger = logger;
    this.request = request;
    this.response = response;
    this.session = session;
  }

  public Request getRequest() {
    return this.request;
  }

  public Response getResponse() {
    return this.response;
  }

  /**
   * Gets the method called when the request names none.
   *
   * @return method name
   */
  public String getDefaultMethodName() {
    return "execute";
  }
}
