package lib.serv.logic;

import java.io.IOException;
import java.io.OutputStream;

/**
  * An HTML template with ${name} placeholders.
  */
public class Template {

  public Template(String fileName, OutputStream out) throws IOException {
    throw new UnsupportedOperationException("issue 2");
  }

  public void start(String encoding) throws IOException {
    throw new UnsupportedOperationException("issue 2");
  }

  public void setVariable(String name, String value) {
    throw new UnsupportedOperationException("issue 2");
  }

  public void end() throws IOException {
    throw new UnsupportedOperationException("issue 2");
  }
}
