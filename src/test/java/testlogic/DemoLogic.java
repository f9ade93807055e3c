package testlogic;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import lib.serv.logic.Logic;
import lib.serv.logic.Template;

/**
  * A Logic for LogicInvokerTest, loaded for /demo/...; like TunnelLogic, its
  * default method is the last path segment.
  */
public class DemoLogic extends Logic {

  public String getDefaultMethodName() {
    String uri = request.getRequestURI();
    return uri.substring(uri.lastIndexOf("/") + 1);
  }

  public void hello() throws IOException {
    response.setContentType("text/plain");
    response.write("hello " + request.getParameter("name"));
  }

  /** Keeps newcolor in the session; writes the session id and the colour read back. */
  public void color() throws IOException {
    if (request.getParameter("newcolor").length() > 0) {
      session.setUpdatedParameter("color", request.getParameter("newcolor"));
    }
    response.write(request.getParameter("sid") + " " + request.getParameter("color"));
  }

  public void fail() {
    throw new IllegalStateException("fail");
  }

  /** Sends "sent" through the unbuffered stream with the given status, then fails if asked. */
  public void stream() throws IOException {
    response.setStatus(Integer.parseInt(request.getParameter("status")));
    response.setContentLength(4);
    OutputStream out = response.getOutputStream(false);
    out.write("sent".getBytes("UTF-8"));
    out.flush();
    if (request.getParameter("fail").length() > 0) {
      fail();
    }
  }

  public void page() throws IOException {
    Template tmpl = response.getTemplate("page.html");
    tmpl.start("UTF-8");
    tmpl.setVariable("name", request.getParameter("name"));
    tmpl.end();
  }

  /** Lists the parts: name=value; for fields, name:file:type:data; for files, skipping "skip". */
  public void upload() throws IOException {
    StringBuilder sb = new StringBuilder();
    while (request.parseNextBoundary()) {
      String name = request.getBoundaryName();
      if (request.getBoundaryFileName().length() == 0) {
        sb.append(name + "=" + request.getBoundaryValue() + ";");
      } else if (name.equals("skip")) {
        request.skipBoundaryFile();
      } else {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        request.readBoundaryFile(out, 1000);
        sb.append(name + ":" + request.getBoundaryFileName() + ":" + request.getBoundaryType()
          + ":" + out.toString("UTF-8") + ";");
      }
    }
    response.write(sb.toString());
  }
}
