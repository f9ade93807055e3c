package lib.serv.logic;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import lib.io.IOHandler;
import lib.net.HTTPHandler;
import lib.net.SocketHandler;
import lib.serv.Logger;
import lib.serv.SessionManager;
import lib.util.DataSet;
import lib.util.Util;

/**
  * The LogicInvoker invokes an appropriate Logic
  * according to the HTTP Request.
  *
  * @see Logic
  */
public class LogicInvoker {

  private static final String LOGIC_SUFFIX    = "Logic";
  private static final String EXECUTE         = "execute";
  private static final String EXECUTE_PREFIX  = EXECUTE + ".";

  private static final String INDEX_FILE_NAME = "index.html";

  private static final String HTTP_CONF       = "HTTP_CONF";
  private static final String MAX_POST_LENGTH = "MAX_POST_LENGTH";
  private static final String DOCS_DIRECTORY  = "DOCS_DIRECTORY";
  
  /** Line end string (\r\n) */
  private static final String LINE_END = "\r\n";
  private static final String EMPTY_STRING = "";

  /** Map used to store modified time of resource */
  private static Map<String, Long> timestampMap = new HashMap<>();
  /** Timestamp for resource map */
  private static long timestampMapTargetTime = 1262304000000L; //01/01/2010

  private Logger logger;
  private SessionManager sessionManager;
  private DataSet conf;
  private Socket socket;
  private InputStream ins;
  private OutputStream outs;
  private String encoding;
  private String sessionIdName;
  private long   sessionTimeout;
  private int    checkinTimeout = 180;
  private String logicBasePath;
  private String templateDirPath;
  private String docsDirPath;
  private HTTPHandler httpRequest;
  private String sessionId;
  private Logic  logic;
  private String methodName;
  private String httpVersion = "1.1";
  private boolean toLower;
  private boolean keepAlive;
  private boolean printUserAgent;
  private boolean printCookie;
  private boolean minimumHeader;
  private DataSet headersAdd;

  /**
   * Initializes the LogicInvoker.
   *
   * @param conf    configuration data
   * @param logger  common logger
   * @param manager session manager
   * @param socket  socket for connection
   * @param toLower all of Request parameter name will transform
   *                to lower case letters
   * @exception IOException if IO error occured
   */
  public LogicInvoker(DataSet conf, Logger logger, 
    SessionManager manager, Socket socket, boolean toLower) throws IOException {
    // Output is buffered, so every reply path has to flush outs.
    this(conf, logger, manager, socket, 
      new BufferedInputStream(socket.getInputStream()),
      new BufferedOutputStream(socket.getOutputStream()), toLower);
  }

  /**
   * Initializes the LogicInvoker.
   *
   * @param conf    configuration data
   * @param logger  common logger
   * @param mgr     session manager
   * @param socket  socket for connection
   * @param ins     input stream
   * @param outs    output stream
   * @param toLower all of Request parameter name will transform
   *                to lower case letters
   * @exception IOException if IO error occured
   */
  public LogicInvoker(DataSet conf, Logger logger, SessionManager mgr,
    Socket socket, InputStream ins, OutputStream outs, boolean toLower) 
    throws IOException {
    this.logger  = logger;
    // HTTPHandler.debug is static, so a log level of 0 or lower turns debug output on for every
    // connection in the process. This class never turns it off again.
    if (logger != null && logger.getLogLevel() <= 0) {
      HTTPHandler.debug = true;
      String ds  = Util.formatDate2(System.currentTimeMillis());
      String tn = Thread.currentThread().getName();
      System.out.println(ds+": ["+tn+"] LogicInvoker.invoke: "
        + SocketHandler.toString(socket) + " accept..");
    }
    this.sessionManager = mgr;
    this.conf = conf;
    this.socket = socket;
    this.ins = ins;
    this.outs = outs;
    this.encoding = this.conf.getString(HTTP_CONF, "HTTP_ENCODE");
    this.sessionIdName = this.conf.getString(HTTP_CONF, "PARAM_NAME_SESSION_ID");
    this.sessionTimeout = this.conf.getLong(HTTP_CONF, "HTTP_SESSION_TIMEOUT");
    int chk = this.conf.getInteger(HTTP_CONF, "HTTP_SESSION_CHECKIN_TIMEOUT");
    // A value of 0 or less keeps the default of 180.
    if (chk > 0) {
      this.checkinTimeout = chk;
    }
    this.logicBasePath = this.conf.getString(HTTP_CONF, "LOGIC_BASE_PATH");
    this.templateDirPath = this.conf.getString(HTTP_CONF, "TEMPLATE_DIRECTORY");
    this.docsDirPath = this.conf.getString(HTTP_CONF, DOCS_DIRECTORY);
    int max = this.conf.getInteger(HTTP_CONF, MAX_POST_LENGTH);
    this.httpRequest = new HTTPHandler();
    // The request line, headers and parameters are parsed here, before invoke, with
    // MAX_POST_LENGTH passed to the parser.
    this.httpRequest.parseRequest(ins, max, this.encoding);
    this.toLower = toLower;
    this.keepAlive = false;
    // Anything but the exact string "false" turns these on.
    this.printUserAgent = !this.conf.getString(HTTP_CONF, "PRINT_USER_AGENT").equals("false");
    this.printCookie = !this.conf.getString(HTTP_CONF, "PRINT_COOKIE").equals("false");
    String value;
    value = this.conf.getString(HTTP_CONF, "COOKIE_SECURE_DEFAULT");
    // These cookie defaults are static on Response. An empty value leaves them as they are; any
    // other value changes them for all later responses.
    if (value.length() > 0) {
      Response.setSecureDefault (!value.equals("false"));
    }
    value = this.conf.getString(HTTP_CONF, "COOKIE_HTTP_ONLY_DEFAULT");
    if (value.length() > 0) {
      Response.setHttpOnlyDefault (!value.equals("false"));
    }
  }

  /**
   * Prints the message with common logger,
   * or to the standard output when logger is null.
   *
   * @param msg     message
   */
  public void printNotice(String msg) {
    try {
      if (this.logger != null) {
        this.logger.printNotice(msg);
      } else {
        System.out.println(msg);
      }
    } catch (Exception e) {
      System.err.println(msg);
    }
  }

  /**
   * Prints the message with common logger,
   * or to the standard error when logger is null.
   *
   * @param msg     message
   */
  public void printError(String msg) {
    try {
      if (this.logger != null) {
        this.logger.printWarn(msg);
      } else {
        System.err.println(msg);
      }
    } catch (Exception e) {
      System.err.println(msg);
    }
  }

  /**
   * Gets HTTP Session Id.
   *
   * @param httpRequest   HTTPHandler object
   * @return session Id
   * @exception IOException if IO error occured
   */
  private String getSessionId(HTTPHandler httpRequest)
    throws IOException {
    // Without a session manager the session id is empty and no checkin, checkout or save happens.
    if (this.sessionManager == null) {
      return "";
    }
    String sid = httpRequest.getParameter(this.sessionIdName);
    // The session is checked in before it is updated; invoke's finally block checks it out again.
    this.sessionManager.checkinSession(sid, checkinTimeout);
    DataSet params = httpRequest.getParameters();
    // updateSession may return an id other than the one sent, and the returned id is the one used
    // from here on.
    sid = this.sessionManager.updateSession(sid, params, this.sessionTimeout);
    this.sessionManager.setUpdatedParameter(
      this.sessionIdName, sid, sid);
    return sid;
  }

  /**
   * Gets a class instance according to the requestURI.
   *
   * @param requestURI   request URI
   * @return Logic object
   * @exception Exception if error occured
   */
  private Logic newLogic(String requestURI) throws Exception {
    // Maps a path to a class name under logicBasePath, which is prepended as is. Directories
    // become package names, and the last segment is capitalised with the rest lower-cased before
    // "Logic" is appended. Example: "/shop/cart/VIEW" loads logicBasePath + "shop.cart.ViewLogic",
    // and if that fails "shop.cart._ViewLogic". A segment such as "userList" becomes
    // "UserlistLogic". An empty last segment throws from substring.
    String pkg = null;
    try {
      String className;
      if (requestURI.startsWith("/")) {
        requestURI = requestURI.substring(1, requestURI.length());
      }
      pkg = "";
      String requestDir;
      String request;
      int pos = requestURI.lastIndexOf("/");
      if (pos != -1) {
        requestDir = requestURI.substring(0, pos);
        pkg = Util.replace("/", ".", requestDir);
        if (pkg.length() > 0) {
          pkg = pkg + ".";
        }
        request = requestURI.substring(pos+1, requestURI.length());
      } else {
        request = requestURI;
      }
      try {
        className = this.logicBasePath  + pkg
                  + request.substring(0, 1).toUpperCase()
                  + request.substring(1, request.length()).toLowerCase()
                  + LOGIC_SUFFIX;
        // Any failure here, including a class that is not a Logic, falls through to the
        // underscore-prefixed name. A second failure is thrown to the caller.
        return (Logic) Class.forName(className).newInstance();
      } catch (Exception e) {
        className = this.logicBasePath  + pkg + "_"
                  + request.substring(0, 1).toUpperCase()
                  + request.substring(1, request.length()).toLowerCase()
                  + LOGIC_SUFFIX;
        return (Logic) Class.forName(className).newInstance();
      }
    } catch (Exception e) {
      throw e;
    }
  }

  /**
   * Get Java method name from parameter name.
   *
   * @param httpRequest   HTTPHandler object
   * @return method name
   */
  private String getMethodName(HTTPHandler httpRequest) {
    try {
      if (httpRequest == null) {
        return null;
      }
      // An explicit "execute" parameter wins. Otherwise the first parameter named "execute.<name>"
      // selects the method. A trailing ".x" or ".y" is removed because an image submit button
      // sends its name with those suffixes. Example: "execute.save.x" selects "save".
      String methodName = httpRequest.getParameter(EXECUTE);
      if (methodName != null && methodName.length() > 0) {
        return methodName;
      }
      DataSet params = httpRequest.getParameters();
      String key;
      for (int i = 0; i < params.getSize(); i++) {
        key = params.getKey(i);
        if (key != null && key.length() != 0 && key.startsWith(EXECUTE_PREFIX)) {
          methodName = key.substring(EXECUTE_PREFIX.length(), key.length());
          if (methodName.endsWith(".x") || methodName.endsWith(".y")) {
            methodName = methodName.substring(0, methodName.length()-2);
          }
          break;
        }
      }
      // With no method named, the Logic's default is used. A null result, including the one
      // returned after an exception, makes the later method lookup fail with 404.
      if (methodName == null || methodName.length() == 0) {
        if (this.logic != null) {
          return this.logic.getDefaultMethodName();
        }
      }
      return methodName;
    } catch (Exception e) {
      printError("LogicInvoker.getMethodName: " + e);
      return null;
    }
  }

  /**
   * Sets Request, Response, Session information to the Logic class.
   *
   * @exception Exception if Exception occured
   */
  private void setInformation() throws Exception {
    Session session = new Session(this.sessionManager, this.sessionId, this.encoding, this.toLower);
    Request request = new Request(this.httpRequest, this.encoding, session);
    Response response = new Response(this.outs, this.encoding, this.templateDirPath);
    // setInformation is found by exact parameter types. These are the runtime classes of conf and
    // logger, the library base classes of Request and Response, and Session. A Logic declaring
    // other types, or a null logger, fails here, and the request ends with 500.
    Class[] cs = {
      Class.forName(this.conf.getClass().getName()),
      Class.forName(this.logger.getClass().getName()),
      Class.forName(request.getClass().getSuperclass().getName()),
      Class.forName(response.getClass().getSuperclass().getName()),
      Class.forName(session.getClass().getName())
    };
    Method method = this.logic.getClass().getMethod("setInformation", cs);
    Object[] os = {this.conf, this.logger, request, response, session};
    method.invoke(this.logic, os);
  }

  /**
   * Executes a LogicInvoker.
   *
   * @param debug   if true, the connection is not kept alive
   * @return true if keep alive
   */
  public boolean invoke(boolean debug) {
    String filePath = null;
    String finalError = null;
    Request request = null;
    Response response = null;
    int errorCode = -1;
    try {
      // Keep-alive is used only when the client asks for it and debug is off. Later errors,
      // non-200 statuses and "Connection: close" can still turn it off.
      this.keepAlive = httpRequest.getHeader("Connection").toLowerCase().equals("keep-alive") && !debug;
      try {
        // No Response exists yet, so the 500 reply comes from responseError alone.
        this.sessionId = getSessionId(this.httpRequest);
      } catch (Exception e) {
        errorCode = 500;
        this.keepAlive = false;
        return this.keepAlive;
      }
      
      try {
        String requestURI = httpRequest.getRequestURI();
        // The root path is mapped to IndexLogic. If that class is missing, the exception skips
        // every other lookup and goes straight to the outer catch.
        if (requestURI.equals("/")) {
          this.logic = newLogic("/index");
        }
        
        // When nothing has matched yet, each trailing run of directories is tried as a class name,
        // longest first, and the first that loads wins. For "/a/b/c" the tries are "a/b"
        // (a.BLogic, then a._BLogic) and then "b" (BLogic, then _BLogic), all under logicBasePath.
        // So a directory-level Logic takes precedence over the page name.
        if (this.logic == null) {
          int pos = requestURI.lastIndexOf("/");
          if (pos != -1) {
            String requestDir = requestURI.substring(0, pos);
            pos = -1;
            while ((pos = requestDir.indexOf("/")) != -1) {
              requestDir = requestDir.substring(pos+1, requestDir.length());
              try {
                this.logic = newLogic(requestDir);
                break;
              } catch (Exception _e) {}
            } 
          }
        }
        
        // Next the last segment alone is tried ("c" gives CLogic), and only if that fails the full
        // path ("a.b.CLogic"). A URI ending in "/" leaves an empty segment, which makes both
        // attempts throw and reaches the outer catch.
        try { 
          if (this.logic == null) {
            int pos = requestURI.lastIndexOf("/");
            String requestStr = requestURI;
            if (pos != -1) {
              requestStr = requestStr.substring(pos+1, requestStr.length());
            }
 
            this.logic = newLogic(requestStr);
          }
        } catch (Exception e) {
          if (this.logic == null) {
            this.logic = newLogic(requestURI);
          }
        }
      } catch (Exception e) {
        // Without a docs directory an unresolved URI ends the request here: 500 and close, except
        // "/", which gets an empty 200. With a docs directory, logic stays null and the request is
        // served as a static file below.
        if (this.docsDirPath == null || this.docsDirPath.length() == 0) {
          if (this.httpRequest.getRequestURI().equals("/")) {
            errorCode = 200;
          } else {
            errorCode = 500;
            this.keepAlive = false;
            printError("LogicInvoker.invoke(newLogic): " + e);
          }
          return this.keepAlive;
        }
      }

      if (this.logic == null && this.docsDirPath != null && this.docsDirPath.length() > 0) {
        String requestURI = httpRequest.getRequestURI();
        filePath = this.docsDirPath + requestURI;
        File docsFile = new File(this.docsDirPath);
        File file = new File(filePath);
        // index file
        if (file.isDirectory()) {
          String tmpPath = filePath;
          if (!tmpPath.endsWith("/")) {
            tmpPath = tmpPath + "/";
          }
          tmpPath += INDEX_FILE_NAME;
          File tmpFile = new File(tmpPath);
          if (tmpFile.exists()) {
            filePath = tmpPath;
            file = tmpFile;
          }
        }
        // Both paths are canonicalised before the check, so ".." segments and links are resolved
        // first. The target must lie strictly below the docs directory. Anything outside it gets
        // 403, and so does the docs directory itself, for example "/" with no index.html.
        String base = docsFile.getCanonicalPath();
        String target = file.getCanonicalPath();
        if (HTTPHandler.debug) {
          System.out.println("file path: " + target);
          printNotice("file path: " + target);
        }
        if (!target.startsWith(base+File.separator)) {
          errorCode = 403;
          this.keepAlive = false;
          printError("LogicInvoker.invoke: forbidden file. " + target);
          return this.keepAlive;
        }
        // A missing file is retried with "_" inserted after the leading slash, so "/css/a.css"
        // looks for docsDir + "/_css/a.css". Only the first segment gets the prefix. The 404 log
        // line names the original target.
        if (!file.exists()) {
          String tmpPath = this.docsDirPath + "/_"
                         + requestURI.substring(1, requestURI.length());
          file = new File(tmpPath);
          if (!file.exists()) {
            errorCode = 404;
            this.keepAlive = false;
            printError("LogicInvoker.invoke: file not found. " + target);
            return this.keepAlive;
          } else {
            filePath = tmpPath;
          }
        }
        // Reached by a directory without index.html, or by an underscore fallback that is a
        // directory. Directories are never listed.
        if (file.isDirectory()) {
          errorCode = 404;
          this.keepAlive = false;
          printError("LogicInvoker.invoke: forbidden directory. " + target);
          return this.keepAlive;
        }
        try {
          // skip the request body
          int length = Util.toInteger(httpRequest.getHeader("Content-Length"));
          // Consumes body bytes that are already waiting, so a kept-alive connection does not read
          // them as the next request. Read errors are ignored.
          int b;
          int avail = this.ins.available();
          if (avail > 0) {
            if (length == 0) {
              length = avail;
            }
            int i = 0;
            while ((b=this.ins.read()) != -1 && (++i != length)) {
              // skip
            }
          }
        } catch(Exception _e) {
        }
        InputStream in = null;
        try {
          response = new Response(this.outs, this.encoding, this.templateDirPath);
          String fileName = file.getName();
          // timestamp
          long ts = file.lastModified();
          // A per-directory marker file can override the Last-Modified time. This applies only
          // when the file's own time is before timestampMapTargetTime, its name has an extension,
          // and it sits in a subdirectory. Example: "js/lib/a.js" takes the time of
          // "timestamp_js_lib.js" in the docs root.
          try {
            String tmp = target.substring(base.length()+1, target.length());
            if (timestampMapTargetTime > ts && fileName.indexOf(".") != -1 && tmp.contains(File.separator)) {
              String extension = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()).toLowerCase();
              String key = tmp.substring(0, tmp.lastIndexOf(File.separator));
              key = Util.replace(File.separator, "_", key);
              Long _ts = null;
              File _file = null;
              // Lookups are cached in the static map for the life of the process, misses included
              // (stored as 0). Later changes to marker files are therefore not seen. The key is
              // the directory alone, so the first extension looked up decides which marker is
              // cached for that directory. The map is shared by all threads, hence the lock.
              synchronized(timestampMap) {
                _ts = timestampMap.get(key);
                if (_ts == null) {
                  _file = new File(base+File.separator+"timestamp_"+key+"."+extension);
                  if (_file.exists()) {
                    _ts = _file.lastModified();
                    timestampMap.put(key, _ts);
                  } else {
                    timestampMap.put(key, new Long(0L));
                  }
                }
              }
              // A cached 0 means no marker, so the file's own time is kept.
              if (_ts != null && _ts > 0L) {
                ts = _ts;
              }
            }
          } catch(Exception _e) {
            printError("LogicInvoker.invoke(timestampMap): " + _e + " (" + filePath + ")");
          }
          // The dates are compared as formatted strings, not as numbers. Only an equal date at
          // that format's resolution yields 304; an older or newer date sends the file again. A
          // parse error is logged and the file is sent.
          try {
            // 304 response for If-Modified-Since:
            String last = httpRequest.getHeader("If-Modified-Since");
            long lastModified = HTTPHandler.parseHTTPDate(last);
            if (lastModified > 0 && Util.formatDate(lastModified).equals(Util.formatDate(ts))) {
              // The 304 goes through errorCode, so the finally block writes a header-only reply
              // with Content-Length 0.
              errorCode = 304;
              return this.keepAlive;
            }
          } catch(Exception _e) {
            printError("LogicInvoker.invoke(parseHTTPDate): " + _e + " (" + filePath + ")");
          }
          // Only an HTTP/1.0 request changes the status line version; everything else is answered
          // as 1.1.
          String reqver = httpRequest.getHTTPVersion();
          if (reqver.equals("HTTP/1.0")) {
            this.httpVersion = "1.0";
          }
          // sitemap.xml for sites; like the favicon and robots files below, the per-host file is
          // used only when it lies below the docs directory.
          if (fileName.equals("sitemap.xml")) {
            String hs = httpRequest.getHeader("Host");
            if (hs.contains(":")) {
              hs = hs.substring(0, hs.lastIndexOf(":"));
            }
            String searchName = Util.replace("sitemap.xml", "sitemap-"+hs.toLowerCase()+".xml", filePath);
            File searchFile = new File(searchName);
            if (searchFile.exists() && searchFile.getCanonicalPath().startsWith(base+File.separator)) {
              filePath = searchName;
              file = searchFile;
            }
          }
          // favicon.ico for sites
          if (fileName.equals("favicon.ico")) {
            String hs = httpRequest.getHeader("Host");
            if (hs.contains(":")) {
              hs = hs.substring(0, hs.lastIndexOf(":"));
            }
            String searchName = Util.replace("favicon.ico", "favicon-"+hs.toLowerCase()+".ico", filePath);
            File searchFile = new File(searchName);
            if (searchFile.exists() && searchFile.getCanonicalPath().startsWith(base+File.separator)) {
              filePath = searchName;
              file = searchFile;
            }
          }
          // robots.txt for sites
          if (fileName.equals("robots.txt")) {
            String hs = httpRequest.getHeader("Host");
            if (hs.contains(":")) {
              hs = hs.substring(0, hs.lastIndexOf(":"));
            }
            String searchName = Util.replace("robots.txt", "robots-"+hs.toLowerCase()+".txt", filePath);
            File searchFile = new File(searchName);
            if (searchFile.exists() && searchFile.getCanonicalPath().startsWith(base+File.separator)) {
              filePath = searchName;
              file = searchFile;
            }
          }
          in = new BufferedInputStream(new FileInputStream(filePath));
          OutputStream out = null;
          // Text MIME types get the default charset appended. A name with no dot is sent as HTML.
          if (fileName.indexOf(".") != -1) {
            String type = HTTPHandler.getMimeType(fileName);
            if (type != null && type.contains("text")) {
              type = type + "; charset="+Util.DEFAULT_ENCODING;
            }
            response.setContentType(type);
          } else {
            response.setContentType("text/html; charset="+Util.DEFAULT_ENCODING);
          }
          response.setContentLength((int)file.length());
          response.setLastModified(ts);
          // Unbuffered: the status line and all headers go out now, so every header must be set
          // before this call. The byte-by-byte copy below relies on outs being buffered.
          out = response.getOutputStream(false);
          int b;
          while ((b=in.read()) != -1) {
            out.write(b);
          }
          out.flush();
          return this.keepAlive;
        } catch (Exception e) {
          e.printStackTrace();
          printError("LogicInvoker.invoke: " + e + " (" + filePath + ")");
          // A file that can't be read is answered with 500, or with a closed connection once its
          // header has gone out.
          errorCode = 500;
          this.keepAlive = false;
        } finally {
          try {  
            if (in != null) in.close();
          } catch (Exception _e) {}
        }
        return this.keepAlive;
      }
      try {
        setInformation();
      } catch (Exception e) {
        errorCode = 500;
        this.keepAlive = false;
        printError("LogicInvoker.invoke(setInformation): " + e);
        return this.keepAlive;
      }
      this.methodName = getMethodName(httpRequest);

      // The casts require the Logic to hand back the inner Request and Response given in
      // setInformation.
      request = (Request) this.logic.getRequest();
      response = (Response) this.logic.getResponse();
      // Clears the constructor's default type. A null type is stored as an empty header, and empty
      // headers are never written. So no Content-Type goes out unless the Logic or getTemplate
      // sets one.
      response.setContentType(null);
      Class[] cs = null;
      Object[] os = null;
      Method method = null;

      try {
        // Only a public method with no parameters can be called. A missing method answers 404 and
        // an exception thrown inside it answers 500; both close the connection.
        method = this.logic.getClass().getMethod(this.methodName, cs);
        try {
          method.invoke(this.logic, os);
        } catch (Exception e) {
          errorCode = 500;
          this.keepAlive = false;
          printError("LogicInvoker.invoke("+this.logic.getClass().getName()+"."+this.methodName+"): " + e);
        }
      } catch (Exception e) {
        errorCode = 404;
        this.keepAlive = false;
        printError("LogicInvoker.invoke("+this.logic.getClass().getName()+"."+this.methodName+"): " + e);
      }
      // Any status other than 200 set by the Logic closes the connection after this reply.
      if (response.getStatus() != 200) {
        this.keepAlive = false;
      }
      return this.keepAlive;
    } catch (Exception e) {
      errorCode = 500;
      this.keepAlive = false;
      e.printStackTrace();
      printError("LogicInvoker.invoke: " + e);
      return this.keepAlive;
    } finally {
      // With an error code, the reply is a header-only status written straight to the socket, so
      // anything the Logic buffered is dropped; if getOutputStream(false) already sent a header,
      // nothing more is written. Otherwise the Response flushes its own headers and buffer. Each
      // later step has its own try, so a failure in logging or saving still reaches
      // checkoutSession.
      try {
        if (errorCode > -1 && (response == null || !response.outputHeader)) {
          if (response != null) {
            response.setStatus(errorCode);
          }
          try {
            responseError(errorCode);
          } catch (Exception _e) {
            finalError = ""+_e;
          }
        } else if (response != null) {
          try {
            response.flush();
          } catch (Exception _e) {
            finalError = ""+_e;
          }
        }

        String userId = "";
        String cookies = "";
        if (request != null) {
          userId = request.getBasicAuthUserId();
          cookies = request.getHeader("Cookie");
        }
        if (HTTPHandler.debug) {
          String ds  = Util.formatDate2(System.currentTimeMillis());
          String tn = Thread.currentThread().getName();
          System.out.println(ds + ": ["+tn+"] LogicInvoker.invoke: "
            + SocketHandler.toString(this.socket) + " " 
            + (response != null ? 
              response.getStatus()
              : (errorCode > -1 ?
                errorCode : "-"))
            + " " + httpRequest.getParsedFirstLine() + (response != null ? " " + response.getContentLength() : " -"));
        }
        String real_ip = httpRequest.getHeader("X_Real_IP");
        if (real_ip.length() > 0) {
          String host = httpRequest.getHeader("Host");
          if (host.length() > 0) {
            real_ip = host + ":" + real_ip ;
          }
        }
        String message = "LogicInvoker.invoke: "
          + SocketHandler.toString(this.socket, real_ip) + " " 
          + (response != null ? 
            response.getStatus()
            : (errorCode > -1 ?
              errorCode : "-"))
          + " " + httpRequest.getParsedFirstLine() + (response != null ? " " + response.getContentLength() : " -")
          + (printUserAgent ? " [" + httpRequest.getHeader("User-Agent") + "]" : "")
          + (userId != null && userId.length()>0 ? " [userId:"+ userId + "]" : "")
          + (printCookie && cookies != null && cookies.length()>0 ? " [cookie:"+ cookies + "]" : "")
          + (finalError != null ? " (final:" + finalError + ")": "");
        printNotice(message);
      } catch (Exception e) {
        e.printStackTrace();
        printError("LogicInvoker.invoke: " + e + " (" + filePath + ")");
      }
      try {
        // Only a session the manager still treats as valid is saved.
        if (this.sessionManager != null && this.sessionManager.isValid(sessionId)) {
          this.sessionManager.saveSession(sessionId, this.encoding);
        }
      } catch (Exception e) {
        printError("LogicInvoker.invoke(saveSession): " + e);
      }
      try {
        // Runs after every request whenever a manager exists, balancing the checkin made in
        // getSessionId.
        if (this.sessionManager != null) {
          this.sessionManager.checkoutSession(sessionId);
        }
      } catch (Exception e) {
        printError("LogicInvoker.invoke(checkoutSession): " + e);
      }
    }
  }

  /**
   * Sets a HTTP response header.
   * <ul>
   * <li>The HTTP response header will be sent for all pages.</li>
   * <li>The HTTP response header will be added before the HTTP header end. (\r\n\r\n)</li>
   * <li>The HTTP response header name is not case sensitive.</li>
   * <li>If the name is already set, its value will be replaced.</li>
   * <li>A name suffix starting with "###" is removed on output.</li>
   * </ul>
   *
   * @param name  HTTP header response name
   * @param value HTTP header response value
   */
  public void setHeader(String name, String value) {
    setHeader(name, value, null);
  }

  /**
   * Sets a HTTP response header for only matched page.
   * <ul>
   * <li>The HTTP response header will be added before the HTTP header end. (\r\n\r\n)</li>
   * <li>The HTTP response header name is not case sensitive.</li>
   * <li>If the name is already set, its value will be replaced.</li>
   * <li>A name suffix starting with "###" is removed on output.</li>
   * </ul>
   *
   * @param name    HTTP header response name
   * @param value   HTTP header response value
   * @param pattern URI pattern to match
   */
  public void setHeader(String name, String value, String pattern) {
    if (name == null || name.length() == 0) {
      return;
    }
    if (this.headersAdd == null) {
      this.headersAdd = new DataSet();
    }
    if (pattern != null && pattern.length() > 0) {
      // The URL pattern is stored as a property under the upper-cased name, including any "###"
      // suffix. It later limits the header to requests whose URI plus "?query" matches. Setting
      // the same name again without a pattern keeps the earlier pattern.
      this.headersAdd.setProperty(name.toUpperCase(), pattern);
    }
    String key;
    // Names are matched in full, so "Set-Cookie###1" and "Set-Cookie###2" stay two entries, and
    // both are written as "Set-Cookie".
    boolean added = true;
    for (int i = 0; i < this.headersAdd.getSize(); i++) {
      key = this.headersAdd.getKey(i);
      if (key == null) {
        return;
      }
      if (equalsString(key, name)) {
        this.headersAdd.setString(i, value);
        added = false;
        break;
      }
    }
    if (added) {
      this.headersAdd.setString(name, value);
    }
  }

  /** 
   * Gets the request URI.
   *
   * @return request URI
   */
  public String getRequestURI() {
    return this.httpRequest.getRequestURI();
  }

  /** 
   * Sets the request URI.
   *
   * @param requestURI request URI
   */
  public void setRequestURI(String requestURI) {
    this.httpRequest.setRequestURI(requestURI);
  }

  /** 
   * Gets the request header by PARAM name.
   *
   * @param name request header name
   * @return request header value (case ignore)
   */
  public String getRequestHeader(String name) {
    return this.httpRequest.getHeader(name);
  }

  /**
   * Gets the request parameter by PARAM name.
   *
   * @param name request parameter name
   * @return request parameter value
   */
  public String getRequestParameter(String name) {
    return this.httpRequest.getParameter(name);
  }

  /**
   * Returns the response of HTTP error.
   *
   * @param statusCode HTTP Status error code (400, 500, etc..)
   * @exception IOException if IO error occured
   */
  private void responseError(int statusCode) throws IOException {
    // A server error always closes the connection, so the Connection header below says close.
    if (statusCode >= 500) {
      this.keepAlive = false;
    }
    // The whole header is built in memory and written in one go, and no body ever follows. With
    // minimumHeader only an HTTP/1.0 status line and the blank line are sent. Otherwise Date,
    // Connection and a zero Content-Length are added.
    ByteArrayOutputStream bouts = new ByteArrayOutputStream();
    IOHandler.write(bouts, "HTTP/" + (this.minimumHeader ? "1.0" : this.httpVersion) + " "
      +  statusCode + " " + HTTPHandler.getResponseStatusMessage(statusCode)
      + LINE_END);
    if (!this.minimumHeader) {
      IOHandler.write(bouts, "Date: "
        + HTTPHandler.formatHTTPDate(System.currentTimeMillis(), "GMT")
        + LINE_END);
      IOHandler.write(bouts, "Connection: "
        + (this.keepAlive ? "keep-alive" : "close")
        + LINE_END);
      IOHandler.write(bouts, "Content-Length: 0" + LINE_END);
    }
    IOHandler.write(bouts, LINE_END);
    bouts.writeTo(this.outs);
    this.outs.flush();
    if (HTTPHandler.debug) {
      String encoding = this.encoding;
      if (encoding == null || encoding.length() == 0) {
        encoding = "ISO8859_1";
      }
      System.out.print(bouts.toString(encoding));
    }
  }

  /** compare the string (ignore case) */
  private boolean equalsString(String s1, String s2) {
    // Case is ignored for ASCII letters only; any other difference makes the strings unequal.
    // Example: "content-type" equals "Content-Type", but "Content_Type" does not.
    if (s1 == null || s2 == null) {
      return false;
    }
    if (s1.length() != s2.length()) {
      return false;
    }
    char c1;
    char c2;
    for (int i = 0; i < s1.length(); i++) {
      c1 = s1.charAt(i);
      c2 = s2.charAt(i);
      if (c1 != c2) {
        /* check the case difference */
        if (c2 >= 'A' && c2 <= 'Z') {
          c2 = (char)(c2 + ('a' - 'A'));
        } else if (c2 >= 'a' && c2 <= 'z') {
          c2 = (char)(c2 - ('a' - 'A'));
        } else {
          return false;
        }
        if (c1 != c2) {
          return false;
        }
      }
    }
    return true;
  }

  /** replace not ASCII letter to the character. */
  private String sanitizeText(String text, char c) {
    // Every character outside space and printable ASCII is replaced. CR and LF are among them, so
    // a header key or value always stays on one line: "a\r\nb" with ' ' becomes "a  b". On an
    // exception the partly replaced text is returned.
    try {
      if (text == null || text.length() == 0) {
        return text;
      }
      char ch;
      String from;
      String to;
      for (int i = 0; i < text.length(); i++) {
        ch = text.charAt(i);
        if (ch == ' ' || (ch >= '!' && ch <= '~')) {
          continue;
        } else {
          from = new String(new char[]{ch});
          to = new String(new char[]{c});
          text = Util.replace(from, to, text);
        }
      }
      return text;
    } catch (Exception e) {
      return text;
    }
  } 

  /**
   * The LogicInvoker$Request class inherits the Request class.
   */
  public class Request extends lib.serv.logic.Request {

    private HTTPHandler httpRequest;
    private String encoding;
    private Session session;
    private DataSet params;

    /**
     * Initializes the Request.
     *
     * @param httpRequest   HTTPHandler object
     * @param encoding      character encoding
     * @param session       session object
     */
    public Request(HTTPHandler httpRequest, String encoding, Session session) {
      this.httpRequest = httpRequest;
      this.encoding = encoding;
      this.session = session;
    }

    /** 
     * Gets the request URI.
     *
     * @return request URI
     */
    public String getRequestURI() {
      return this.httpRequest.getRequestURI();
    }

    /** 
     * Sets the request URI to this request object. (This is not HTTP Redirect)
     *
     * @param requestURI request URI
     */
    public void setRequestURI(String requestURI) {
      this.httpRequest.setRequestURI(requestURI);
    }

    /** 
     * Gets the remote IP address.
     *
     * @return remote IP address
     */
    public String getRemoteAddr() {
      if (socket == null) {
        return null;
      }
      return socket.getInetAddress().getHostAddress();
    }

    /** 
     * Gets the request header by PARAM name.
     *
     * @param name request header name (case ignore)
     * @return request header value
     */
    public String getHeader(String name) {
      // Names are lower-cased when toLower is set, and a missing header comes back as "" rather
      // than null.
      if (toLower) {
        name = name.toLowerCase();
      }
      String value = httpRequest.getHeader(name);
      if (value == null) {
        return EMPTY_STRING;
      }
      return value;
    }

    /** 
     * Gets the request method.
     *
     * @return request method (GET, POST)
     */
    public String getMethod() {
      return httpRequest.getRequestMethod();
    }

    /**
     * Gets the request parameter by PARAM name.
     * When a value doesn't exist, the result is "" string.
     *
     * @param name request parameter name
     * @return request parameter value
     */
    public String getParameter(String name) {
      // Values stored with setParameter shadow the request's own, but only when not empty, so
      // setting "" does not hide the original. A missing value is returned as "".
      if (toLower) {
        name = name.toLowerCase();
      }
      String value = EMPTY_STRING;
      if (this.params != null) {
        value = params.getString(name);
        if (value.length() > 0) {
          return value;
        }
      }
      value = httpRequest.getParameter(name);
      if (value != null && value.length() != 0) {
        return value;
      }
      return EMPTY_STRING;
    }

    /**
     * Sets the request parameter by PARAM name.
     *
     * @param name  parameter name
     * @param value parameter value
     */
    public void setParameter(String name, String value) {
      if (toLower) {
        name = name.toLowerCase();
      }
      if (this.params == null) {
        this.params = new DataSet();
      }
      // The value is also recorded as an updated session parameter.
      this.params.setString(name, value);
      this.session.setUpdatedParameter(name, value);
    }

    /**
     * Gets the INPUT stream.
     *
     * @return INPUT stream
     * @exception IOException if IO error occured
     */
    public InputStream getInputStream() throws IOException {
      return httpRequest.getInputStream();
    }

    /**
     * Gets the encoding character set for POST parameter, etc.
     * as a String. (e.g. "ISO8859_1", "EUC_JP", "SJIS", etc..)
     *
     * @return encoding charset of parameter
     */
    public String getEncoding() {
      return this.encoding;
    }

    /**
     * Initializes a reading multi-part request.
     * Does nothing here.
     *
     * @param ins   multi-part HTTP source input stream
     */
    public void startMultiPartRequest(InputStream ins) {
    }

    /** Gets the boundary name. */
    public String getBoundaryName() {
      String value = httpRequest.getBoundaryName();
      if (value == null || value.length() == 0) {
        return value;
      }
      return value;
    }

    /** Gets the boundary value. */
    public String getBoundaryValue() {
      return httpRequest.getBoundaryValue();
    }

    /** Gets the filename of a file-upload boundary. */
    public String getBoundaryFileName() {
      return httpRequest.getBoundaryFileName();
    }

    /** Gets the boundary content-type. */
    public String getBoundaryType() {
      return httpRequest.getBoundaryType();
    }

    /**
     * Parses the next boundary.
     * This method can only use getBoundaryName() and getBoundaryValue() as the result.
     * @return false if boundary is end
     */
    public boolean parseNextBoundary() throws IOException {
      if (httpRequest == null) {
        return false;
      }
      return httpRequest.parseNextBoundary();
    }

    /**
     * Reads a file to the OutputStream and analyze boundary.
     * This method must be used on-stream.
     * This method is called after 'parseNextBoundary()' method.
     *
     * @param outs    target stream
     * @param size    space length
     */
    public void readBoundaryFile(OutputStream outs, long size) throws IOException {
      httpRequest.readBoundaryFile(outs, size);
    }

    /**
     * Skips to read a file to the OutputStream and analyze boundary.
     * This method must be used on-stream.
     * This method is called after 'parseNextBoundary()' method.
     */
    public void skipBoundaryFile() throws IOException {
      httpRequest.skipBoundaryFile();
    }
  }

  /**
   * The LogicInvoker$Response class inherits the Response class.
   */
  public class Response extends lib.serv.logic.Response {

    private OutputStream outs;
    private ByteArrayOutputStream bouts;
    private DataSet headers;
    private String encoding;
    private String contentType;
    private long   length;
    private int code = 200;
    private long lastModified;
    private String templateDirPath;
    private boolean outputHeader = false;


    /**
     * Initializes the Response.
     *
     * @param outs            output stream
     * @param encoding        character encoding
     * @param templateDirPath template directory path
     */
    public Response(OutputStream outs, String encoding, 
      String templateDirPath) {
      // Starts with the MIME type HTTPHandler gives for no name; invoke clears it again for Logic
      // responses.
      this.outs = outs;
      this.encoding = encoding;
      this.templateDirPath = templateDirPath;
      this.headers = new DataSet();
      setContentType(HTTPHandler.getMimeType(null));
    }

    /**
     * Sets the HTTP response status code.
     *
     * @param code HTTP status code
     *             (e.g. 200, 400, 404, 500, etc.)
     */
    public void setStatus(int code) {
      this.code = code;
    }

    /** Gets the HTTP response status code. */
    public int getStatus() {
      return this.code;
    }

    /**
     * Sets a HTTP response header.
     * <ul>
     * <li>The HTTP response header will be added before 
     * the HTTP header end. (\r\n\r\n)</li>
     * <li>The HTTP response header name is not case sensitive.</li>
     * <li>If the name is already set, its value will be replaced.</li>
     * <li>A name suffix starting with "###" is removed on output.</li>
     * <li>Setting the Connection header to "close" disables keep-alive.</li>
     * </ul>
     *
     * @param name  HTTP header response name
     * @param value HTTP header response value
     */
    public void setHeader(String name, String value) {
      if (this.headers == null) {
        return;
      }
      if (name == null || name.length() == 0) {
        return;
      }
      if (value == null) {
        value = EMPTY_STRING;
      }
      // A Logic can force the connection closed this way. Setting keep-alive here never re-enables
      // it.
      if (name.toLowerCase().equals("connection") && value.toLowerCase().equals("close")) {
        keepAlive = false;
      }
      String key;
      boolean added = true;
      for (int i = 0; i < this.headers.getSize(); i++) {
        key = this.headers.getKey(i);
        if (key == null) {
          return;
        }
        if (LogicInvoker.this.equalsString(key, name)) {
          this.headers.setString(i, value);
          added = false;
          break;
        }
      }
      if (added) {
        this.headers.setString(name, value);
      }
    }

    /**
     * Gets a HTTP response header.
     * The HTTP response header name is not case sensitive.
     *
     * @param name  HTTP header response name
     * @return value HTTP header response value
     */
    public String getHeader(String name) {
      if (this.headers == null) {
        return EMPTY_STRING;
      }
      if (name == null || name.length() == 0) {
        return EMPTY_STRING;
      }
      String key;
      for (int i = 0; i < this.headers.getSize(); i++) {
        key = this.headers.getKey(i);
        if (key == null) {
          return EMPTY_STRING;
        }
        if (LogicInvoker.this.equalsString(key, name)) {
          return this.headers.getString(i);
        }
      }
      return EMPTY_STRING;
    }

    /**
     * Sets the HTTP response Content-Type manually.
     *
     * @param type  MIME type (e.g. "text/html", "image/gif",
     *              "application/zip", "application/octet-stream")
     */
    public void setContentType(String type) {
      setHeader("Content-Type", type);
      this.contentType = type;
    }

    /** Gets the HTTP response Content-Type. */
    public String getContentType() {
      return this.contentType;
    }

    /**
     * Sets the HTTP response Content-Length manually.
     *
     * @param length  HTTP response content length
     */
    public void setContentLength(long length) {
      this.headers.setLong("Content-Length", length);
      this.length = length;
    }

    /** Gets the HTTP response Content-Length. */
    public long getContentLength() {
      // Once output is buffered, the buffer size is the length and any value set by hand is
      // ignored.
      if (this.bouts != null) {
        return this.bouts.size();
      }
      return this.length;
    }

    /**
     * Sets the HTTP response Last-Modified manually.
     *
     * @param lastModified HTTP response last modified
     */
    public void setLastModified(long lastModified) {
      setHeader("Last-Modified", HTTPHandler.formatHTTPDate(lastModified, "GMT"));
      this.lastModified = lastModified;
    }

    /** Gets the HTTP response Last-Modified. */
    public long getLastModified() {
      return this.lastModified;
    }

    /**
     * Gets the buffered HTTP response stream.
     * The HTTP response header will not add to buffer output stream.
     *
     * @return output stream
     * @exception IOException if IO error occured
     */
    public OutputStream getOutputStream() throws IOException {
      return getOutputStream(true);
    }

    /**
     * Initializes HTTP response stream manually.
     * Without buffer, the HTTP response header is sent at once,
     * so do not set any HTTP response headers after calling this.
     *
     * @param useBuffer   using buffer stream or not used
     *                    "true" if using, "false" if not used.
     * @return output stream
     * @exception IOException if IO error occured
     */
    public OutputStream getOutputStream(boolean useBuffer) throws IOException {
      // Once a buffer exists it is returned even for useBuffer false, so a Logic cannot switch to
      // streaming after buffering.
      if (this.bouts != null) {
        return this.bouts;
      }
      if (useBuffer) {
        if (this.bouts == null) {
          this.bouts = new ByteArrayOutputStream();
        }
        return this.bouts;
      }
      // Headers are written only once; later calls return the raw stream.
      if (this.outputHeader) {
        return this.outs;
      }
      ByteArrayOutputStream bouts = new ByteArrayOutputStream();
      // The status line carries the status set so far. With minimumHeader it is HTTP/1.0 with no
      // Date, Connection or Content-Type, and Content-Length is sent only when above 0.
      IOHandler.write(bouts, "HTTP/" + (minimumHeader ? "1.0" : httpVersion) + " "
        +  getStatus() + " " 
        + HTTPHandler.getResponseStatusMessage(getStatus())
        + LINE_END);
      if (!minimumHeader) {
        setHeader("Date", HTTPHandler.formatHTTPDate(System.currentTimeMillis(), "GMT"));
        setHeader("Connection", (keepAlive ? "keep-alive" : "close"));
      } else {
        setHeader("Content-Type", "");
      }
      long length = getContentLength();
      if (length > 0 || !minimumHeader) {
        setContentLength(length);
      }
      String key;
      int pos;
      String value;
      String userKey;
      String userValue;
      for (int i = 0; i < this.headers.getSize(); i++) {
        key = this.headers.getKey(i);
        if (key == null || key.length() == 0) {
          continue;
        }
        pos = key.lastIndexOf("###");
        if (pos != -1) {
          key = key.substring(0, pos);
        }
        value = this.headers.getString(i);
        if (value == null || value.length() == 0) {
          continue;
        }
        userKey = sanitizeText(key, '_');
        userValue = sanitizeText(value, ' ');
        IOHandler.write(bouts, userKey + ": " + userValue + LINE_END);
      }
      // Invoker-wide headers follow the per-response ones, so a name set in both is written twice.
      if (headersAdd != null) {
        for (int i = 0; i < headersAdd.getSize(); i++) {
          key = headersAdd.getKey(i);
          if (key == null || key.length() == 0) {
            continue;
          }
          String sourceKey = key;
          pos = key.lastIndexOf("###");
          if (pos != -1) {
            key = key.substring(0, pos);
          }
          value = headersAdd.getString(i);
          if (value == null || value.length() == 0) {
            continue;
          }
          Object o = headersAdd.getProperty(sourceKey.toUpperCase());
          if (o != null) {
            String path = (String)o;
            if (path.length() > 0) {
               String requestURI = httpRequest.getRequestURI();
               String requestQuery = httpRequest.getRequestQuery();
               if (requestQuery == null) {
                 requestQuery = "";
               }
               // The pattern is matched against the path plus "?query" when a query exists, e.g.
               // "/list?page=2".
               if (!Util.match(path, requestURI+(requestQuery.length() > 0 ? "?"+requestQuery : ""))) {
                 continue;
               }
            }
          }
          userKey = sanitizeText(key, '_');
          userValue = sanitizeText(value, ' ');
          IOHandler.write(bouts, userKey + ": " + userValue + LINE_END);
        }
      }
      IOHandler.write(bouts, LINE_END);
      bouts.writeTo(outs);
      this.outs.flush();
      this.outputHeader = true;
      if (HTTPHandler.debug) {
        String encoding = this.encoding;
        if (encoding == null || encoding.length() == 0) {
          encoding = "ISO8859_1";
        }
        System.out.print(bouts.toString(encoding));
      }
      return this.outs;
    }

    /**
     * Returns whether output stream is buffered or not.
     *
     * @return result
     */
    public boolean isBuffered() {
      if (this.bouts != null) {
        return true;
      }
      return false;
    }

    /**
     * Resets buffer manually.
     * If output stream is not buffered or initialized,
     * this method will be ignored.
     */
    public void resetBuffer() {
      if (this.bouts == null) {
        return;
      }
      this.bouts.reset();
    }

    /**
     * Writes a String to the buffered output stream.
     * When the output stream object doesn't exist, Response
     * creates the buffered output stream.
     *
     * @param content buffer content of String type
     * @exception IOException if IO error occured
     */
    public void write(String content) throws IOException {
      // Text is converted with the response encoding and always goes to the buffer, which is
      // created on first use.
      String temp = Util.fromUNICODE(content, this.encoding);
      if (this.bouts == null) {
        this.bouts = new ByteArrayOutputStream();
      }
      if (this.bouts != null) {
        IOHandler.write(bouts, temp);
      } else if (this.outs != null) {
        IOHandler.write(outs, temp);
      }
    }

    /**
     * Gets the encoding character set for POST parameter, etc.
     * as a String. (e.g. "ISO8859_1", "EUC_JP", "SJIS", etc..)
     *
     * @return encoding charset of parameter
     */
    public String getEncoding() {
      return this.encoding;
    }

    /**
     * Gets Template instance.
     * This method will send whole contents of template
     * to the buffered HTTP response stream.
     *
     * @param fileName   HTML template file name
     * @return Template instance
     */
    public Template getTemplate(String fileName) throws IOException {
      return getTemplate(fileName, getOutputStream());
    }

    /**
     * Gets Template instance.
     * This method will send whole contents of template
     * to any stream.
     *
     * @param fileName  HTML template file name
     * @param out       output stream
     * @return Template instance
     * @exception IOException if IO error occured
     */
    public Template getTemplate(String fileName,
      OutputStream out) throws IOException {
      // Template names are resolved under templateDirPath. The content type is set from the
      // template's name and encoding.
      fileName = templateDirPath + File.separator + fileName;
      setContentType(HTTPHandler.getMimeType(fileName, encoding));
      return new Template(fileName, out);
    }

    /**
     * Gets a String incldued in the buffer stream data.
     * When the output stream object doesn't exist,
     * this method will return null.
     *
     * @param encoding  encoding character set
     * @return String
     * @exception IOException if IO error occured
     */
    public String getResponse(String encoding) throws IOException {
      if (this.bouts == null) {
        return null;
      }
      return this.bouts.toString(encoding);
    }

    /** Sets the minimum HTTP response header. */
    public void setMinimumHeader(boolean value) {
      // This sets the invoker's field, so it also shapes error replies written by responseError.
      LogicInvoker.this.minimumHeader = value;
    }

    /** Flush whole HTTP response stream and sends buffered data. */
    private void flush() throws IOException {
      // Called only from invoke's finally block. A 200 reply without a buffer has nothing left to
      // send: its headers, if any, went out with getOutputStream(false).
      if (getStatus() == 200) {
        if (!this.isBuffered()) {
          return;
        }
        ByteArrayOutputStream bouts = new ByteArrayOutputStream();
        IOHandler.write(bouts, "HTTP/" + (minimumHeader ? "1.0" : httpVersion) + " "
          +  200 + " " 
          + HTTPHandler.getResponseStatusMessage(200)
          + LINE_END);
        if (!minimumHeader) {
          setHeader("Date", HTTPHandler.formatHTTPDate(System.currentTimeMillis(), "GMT"));
          setHeader("Connection", (keepAlive ? "keep-alive" : "close"));
        } else {
          setHeader("Content-Type", "");
        }
        // With a buffer this is its size, so 1234 buffered bytes send "Content-Length: 1234".
        long length = getContentLength();
        if (length > 0 || !minimumHeader) {
          setContentLength(length);
        }
        String key;
        int pos;
        String value;
        String userKey;
        String userValue;
        for (int i = 0; i < this.headers.getSize(); i++) {
          key = this.headers.getKey(i);
          if (key == null || key.length() == 0) {
            continue;
          }
          pos = key.lastIndexOf("###");
          if (pos != -1) {
            key = key.substring(0, pos);
          }
          value = this.headers.getString(i);
          if (value == null || value.length() == 0) {
            continue;
          }
          userKey = sanitizeText(key, '_');
          userValue = sanitizeText(value, ' ');
          IOHandler.write(bouts, userKey + ": " + userValue + LINE_END);
        }
        if (headersAdd != null) {
          for (int i = 0; i < headersAdd.getSize(); i++) {
            key = headersAdd.getKey(i);
            if (key == null || key.length() == 0) {
              continue;
            }
            String sourceKey = key;
            pos = key.lastIndexOf("###");
            if (pos != -1) {
              key = key.substring(0, pos);
            }
            value = headersAdd.getString(i);
            if (value == null || value.length() == 0) {
              continue;
            }
            Object o = headersAdd.getProperty(sourceKey.toUpperCase());
            if (o != null) {
              String path = (String)o;
              if (path.length() > 0) {
                 String requestURI = httpRequest.getRequestURI();
                 String requestQuery = httpRequest.getRequestQuery();
                 if (requestQuery == null) {
                   requestQuery = "";
                 }
                 if (!Util.match(path, requestURI+(requestQuery.length() > 0 ? "?"+requestQuery : ""))) {
                   continue;
                 }
              }
            }
            userKey = sanitizeText(key, '_');
            userValue = sanitizeText(value, ' ');
            IOHandler.write(bouts, userKey + ": " + userValue + LINE_END);
          }
        }
        IOHandler.write(bouts, LINE_END);
        bouts.writeTo(outs);
        if (this.bouts != null) {
          this.bouts.writeTo(outs);
        }
        this.outs.flush();
        if (HTTPHandler.debug) {
          String encoding = this.encoding;
          if (encoding == null || encoding.length() == 0) {
            encoding = "ISO8859_1";
          }
          System.out.print(bouts.toString(encoding));
          System.out.print(
            this.bouts.toString(encoding));
        }
      } else {
        // Non-200 replies send the set status, the headers and any buffered body. Statuses of 500
        // and above close the connection first, so the Connection header says close.
        if (getStatus() >= 500) {
          keepAlive = false;
        }
        // After the header sent by getOutputStream(false) no second one follows; invoke closes
        // the connection instead.
        if (this.outputHeader) {
          return;
        }
        ByteArrayOutputStream bouts = new ByteArrayOutputStream();
        IOHandler.write(bouts, "HTTP/" + (minimumHeader ? "1.0" : httpVersion) + " "
          +  getStatus() + " "
          + HTTPHandler.getResponseStatusMessage(getStatus())
          + LINE_END);
        if (!minimumHeader) {
          setHeader("Date", HTTPHandler.formatHTTPDate(System.currentTimeMillis(), "GMT"));
          setHeader("Connection", (keepAlive ? "keep-alive" : "close"));
        } else {
          setHeader("Content-Type", "");
        }
        long length = getContentLength();
        if (length > 0 || !minimumHeader) {
          setContentLength(length);
        }
        String key;
        int pos;
        String value;
        String userKey;
        String userValue;
        for (int i = 0; i < this.headers.getSize(); i++) {
          key = this.headers.getKey(i);
          if (key == null || key.length() == 0) {
            continue;
          }
          pos = key.lastIndexOf("###");
          if (pos != -1) {
            key = key.substring(0, pos);
          }
          value = this.headers.getString(i);
          if (value == null || value.length() == 0) {
            continue;
          }
          userKey = sanitizeText(key, '_');
          userValue = sanitizeText(value, ' ');
          IOHandler.write(bouts, userKey + ": " + userValue + LINE_END);
        }
        if (headersAdd != null) {
          for (int i = 0; i < headersAdd.getSize(); i++) {
            key = headersAdd.getKey(i);
            if (key == null || key.length() == 0) {
              continue;
            }
            String sourceKey = key;
            pos = key.lastIndexOf("###");
            if (pos != -1) {
              key = key.substring(0, pos);
            }
            value = headersAdd.getString(i);
            if (value == null || value.length() == 0) {
              continue;
            }
            Object o = headersAdd.getProperty(sourceKey.toUpperCase());
            if (o != null) {
              String path = (String)o;
              if (path.length() > 0) {
                 String requestURI = httpRequest.getRequestURI();
                 String requestQuery = httpRequest.getRequestQuery();
                 if (requestQuery == null) {
                   requestQuery = "";
                 }
                 if (!Util.match(path, requestURI+(requestQuery.length() > 0 ? "?"+requestQuery : ""))) {
                   continue;
                 }
              }
            }
            userKey = sanitizeText(key, '_');
            userValue = sanitizeText(value, ' ');
            IOHandler.write(bouts, userKey + ": " + userValue + LINE_END);
          }
        }
        IOHandler.write(bouts, LINE_END);
        bouts.writeTo(outs);
        if (this.bouts != null) {
          this.bouts.writeTo(outs);
        }
        this.outs.flush();
        if (HTTPHandler.debug) {
          String encoding = this.encoding;
          if (encoding == null || encoding.length() == 0) {
            encoding = "ISO8859_1";
          }
          if (bouts != null) {
            System.out.print(bouts.toString(encoding));
          }
          if (this.bouts != null) {
            System.out.print(this.bouts.toString(encoding));
          }
        }
      }
    }
  }
}
