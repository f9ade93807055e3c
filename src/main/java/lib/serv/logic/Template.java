package lib.serv.logic;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
  * An HTML template with ${name} placeholders.
  */
public class Template {

  private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]*)\\}");

  private String fileName;
  private OutputStream out;
  private String encoding;
  private String text;
  private Map<String, String> variables = new HashMap<>();

  /**
   * Initializes the Template.
   *
   * @param fileName  template file name
   * @param out       stream the filled text is written to
   */
  public Template(String fileName, OutputStream out) throws IOException {
    this.fileName = fileName;
    this.out = out;
  }

  /**
   * Reads the template file.
   *
   * @param encoding  encoding of the file and of the output
   * @exception IOException if IO error occured
   */
  public void start(String encoding) throws IOException {
    this.encoding = (encoding == null || encoding.length() == 0) ? "UTF-8" : encoding;
    this.text = new String(Files.readAllBytes(Paths.get(this.fileName)), this.encoding);
  }

  /**
   * Sets the HTML-escaped value for ${name}.
   *
   * @param name  variable name
   * @param value variable value
   */
  public void setVariable(String name, String value) {
    this.variables.put(name, escape(value));
  }

  /**
   * Writes the filled text; unset placeholders are removed.
   *
   * @exception IOException if IO error occured
   */
  public void end() throws IOException {
    Matcher m = VARIABLE.matcher(this.text);
    StringBuffer sb = new StringBuffer();
    while (m.find()) {
      String value = this.variables.get(m.group(1));
      m.appendReplacement(sb, Matcher.quoteReplacement((value != null) ? value : ""));
    }
    m.appendTail(sb);
    this.out.write(sb.toString().getBytes(this.encoding));
    this.out.flush();
  }

  private static String escape(String value) {
    if (value == null) {
      return "";
    }
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
      .replace("\"", "&quot;").replace("'", "&#39;");
  }
}
