/*
 * Base servlet for the indexer's HTML pages. It loads a page template from the class path, fills
 * its placeholders with a shared header, footer, title and a body that subclasses supply, and
 * serves the bytes for GET, POST and HEAD. The first instance constructed picks the Roots
 * implementation by operating system name and looks up the host name. Both results are static and
 * shared by every later servlet. Static helpers format numbers and timestamps, read files and log
 * SQL errors for subclasses, which override make_body, make_page or service to produce their
 * content.
 */
package net.os10000.bldsys.app_discindexer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.filechooser.FileSystemView;

import net.os10000.bldsys.lib_logger.Logger;

public abstract class Serv extends HttpServlet {

  protected String page;	// page template
  /**
   * Class-path directory that fetch prepends to template names.
   */
  protected String jar_prefix;

  protected Logger logger;

  protected static final String pp = "net.os10000.bldsys.app_discindexer.";

  /**
   * Uses the default locale's grouping, so 1234567 becomes "1,234,567" in an English locale.
   */
  public static String format_long(long x) {
    return NumberFormat.getInstance().format(x);
  }

  static SimpleDateFormat df = null;

  /**
   * SimpleDateFormat is not thread-safe, so the shared, lazily created instance is only used
   * inside this synchronized method.
   */
  public static synchronized String format_ts(long ts) {
    if (df == null) 
      df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    return df.format(new Date(ts));
  }

  /**
   * Returns the suffix from the last dot, including the dot, so "a.tar.gz" gives ".gz". It returns
   * "" when there is no dot, or when the last dot lies in a directory name, as in "a.b/c" with a
   * "/" separator.
   */
  public static String extension(String x) {
    String res = "";
    int off = x.lastIndexOf('.');
    if (off > -1) {
      res = x.substring(off);
      if (res.indexOf(File.separatorChar) > -1)
	res = "";
    }
    return res;
  }

  static FileSystemView view = null;

  /**
   * The FileSystemView is fetched once and reused, and the result is the platform's display name
   * for the file.
   */
  public static String get_disclabel(File f) {
    if (view == null) 
      view = FileSystemView.getFileSystemView();
    return view.getSystemDisplayName(f);
  }

  /**
   * Reads partname.txt from directory x as-is, including any trailing newline. Any failure, such
   * as a missing file, yields "".
   */
  public static String get_discname(String x) {
    String res = "";
    try {
      char[] buf = new char[4096];
      StringBuffer sb = new StringBuffer();
      FileReader fr = new FileReader(new File(x, "partname.txt"));
      int bytes = fr.read(buf);
      while (bytes > -1) {
	sb.append(buf, 0, bytes);
	bytes = fr.read(buf);
      }
      fr.close();
      res = sb.toString();
    } catch (Exception e) {
    }
    return res;
  }

  /**
   * Follows the getNextException chain so every chained error is logged, not only the first.
   */
  public static void do_sql_exception(Logger l, SQLException sqle) {
    while (sqle != null) {
      l.logln("\n---SQLException Caught---");
      l.logln("SQLState:   " + sqle.getSQLState());
      l.logln("Severity: " + sqle.getErrorCode());
      l.logln("Message:  " + sqle.getMessage());
      l.logln("");
      sqle = sqle.getNextException();
    }
  }

  // read one text file into a string

  String read_textfile(String fn) {
    // Returns null, not "", when the file cannot be read.
    String res = null;
    try {
      StringBuffer sb = new StringBuffer();
      FileReader fr = new FileReader(fn);
      char[] buf = new char[4096];
      int chars = fr.read(buf);
      while (chars > -1) {
	sb.append(buf, 0, chars);
	chars = fr.read(buf);
      }
      fr.close();
      res = sb.toString();
    } catch (Exception e) {
    } 
    return res;
  }

  // fetch a template file from the jar

  public String fetch(String fn) {
    // For example, jar_prefix "web" and fn "mail/Cancel.html" resolve to the resource
    // "web/mail/Cancel.html" through the context class loader.
    String filename = jar_prefix + "/" + fn;
    int cnt = 0;
    char buf[] = new char[10000];
    StringBuffer sb = new StringBuffer();
    try {
      URL u = Thread.currentThread().getContextClassLoader().getResource(filename);
      InputStreamReader in = new InputStreamReader(u.openStream());
      cnt = in.read(buf, 0, buf.length);
      while (cnt > -1) {
	sb.append(buf, 0, cnt);
	cnt = in.read(buf, 0, buf.length);
      }
      in.close();
    } catch (Exception e) {
      // A missing resource makes getResource return null and openStream throw, which lands here.
      // After logging, loop_indefinitely is called, and only if it returns is the text read so far
      // returned.
      logger.logln("Serv.java/fetch(" + filename + "): exception (streamreader didn't work).");
      logger.log_stacktrace(e);
      logger.loop_indefinitely();
    }
    return sb.toString();
  }

  /**
   * null passes through as null, and an encoding failure is logged and gives "".
   */
  protected String URL_Encode(String x) {
    if (x == null) 
      return null;
    String res = "";
    try {
      res = URLEncoder.encode(x, "UTF-8");
    } catch (Exception e) {
      logger.log_stacktrace(e);
    }
    return res;
  }
  
  protected String URL_Decode(String x) {
    if (x == null) 
      return null;
    String res = "";
    try {
      res = URLDecoder.decode(x, "UTF-8");
    } catch (Exception e) {
      logger.log_stacktrace(e);
    }
    return res;
  }

  /**
   * Search box that posts the field exp. Links in these fragments are relative, resolving to
   * ../operations/... from the current page.
   */
  String make_search() {
    return "<form action=\"../operations/search.html\" method=\"post\" enctype=\"application/x-www-form-urlencoded\"><input type=\"text\" name=\"exp\"></input> (&#37; signs!!!)<input type=\"submit\" name=\"s\" value=\"search\"></input></form>";
  }

  String make_dups() {
    return "<a href=\"../operations/duplicates.html?tpe=size\">Dups S</a><br><a href=\"../operations/duplicates.html?tpe=hash\">Dups H</a>";
  }

  String make_updn() {
    return  "<a href=\"../operations/dump.tsv\">Download</a><br><a href=\"../operations/upload.html\">Upload</a>";
  }

  /**
   * Combines the search, duplicates and download/upload fragments into the navigation table used
   * for _HEADER_. The expires meta tag of 0 asks browsers not to reuse the page.
   */
  protected String make_header(String title) {
    return "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 3.2//EN\">\n<html>\n<head>\n<meta http-equiv=\"expires\" content=\"0\">\n<title> " + title + " </title>\n" +
      "<link rel=\"stylesheet\" type=\"text/css\" href=\"../jar/format.css\">\n" +
      "</head>\n" +
      "<body>\n" +
      "<table width=\"100%\">\n" +
      "        <tr>\n" +
      "\t\t<td align=\"center\"><a href=\"http://www.indexer-project.example/fs/java/app_discindexer/index.html\"><img src=\"../jar/copyleft.gif\"></img></a></td>\n" +
      "\t\t<td align=\"center\"><h1>The Disc Indexer</h1></td>\n" +
      "                <td align=\"center\"><a href=\"../operations/status.html\">Status</a></td>\n" +
      "                <td align=\"center\"><a href=\"../operations/list.html\">List</a></td>\n" +
      "                <td align=\"center\">" + make_dups() + "</td>\n" +
      "                <td align=\"center\">" + make_updn() + "</td>\n" +
      "                <td align=\"center\"><a href=\"../operations/sql.html\">SQL</a></td>\n" +
      "                <td align=\"center\">" + make_search() + "</td>\n" +
      "</table>\n" +
      "<hr>\n" +
      "";
  }

  protected String make_footer() {
    return "<hr>\n" +
      "</body>\n" +
      "</html>\n";
  }

  static final String[] os_names = {"nt", "windows 200", "windows xp", "windows 9"};

  /**
   * Case-insensitive substring match of os.name against os_names, so "Windows XP" becomes "windows
   * xp" and matches.
   */
  boolean isMicrosoft() {
    boolean res = false;
    String os = System.getProperty("os.name").toLowerCase();
    for (int i = 0; (i < os_names.length); i++) 
      if (os.indexOf(os_names[i]) > -1) 
	res = true;
    return res;
  }

  /**
   * Shared by all Serv subclasses and set by the first constructor that finds it null.
   */
  static Roots my_roots = null;
  static String machine_name = null;

  public Serv(Logger logger, String jar_prefix, String fn, String title) {
    this.logger = logger;
    this.jar_prefix = jar_prefix;
    // Only the first construction chooses the implementation, and later servlets reuse it.
    if (my_roots == null) {
      if (isMicrosoft()) {
	my_roots = new RootsWindows(logger);
      } else {
	my_roots = new RootsUnix(logger);
      }
    }
    if (machine_name == null) {
      try {
	machine_name = InetAddress.getLocalHost().getHostName();
      } catch (Exception e) {
	logger.log_stacktrace(e);
	// A failed lookup stores "???", so later constructors do not retry.
	machine_name = "???";
      }
    }
    // The template is loaded once here and reused for every request. For example, fn "Cancel"
    // loads mail/Cancel.html under jar_prefix.
    page = fetch("mail/" + fn + ".html");
  }

  @Override
  public String getServletInfo() {
    return "servlet to provide Disc Indexer functionality";
  }

  /**
   * Services the <code>GET</code>, <code>POST</code> and <code>HEAD</code> requests.
   */
  @Override
  public void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    String method = req.getMethod();

    boolean headOnly;

    // GET and POST are handled the same way. HEAD still builds the whole page so Content-Length is
    // correct, but sends no body.
    if (method.equalsIgnoreCase("get")) {
      headOnly = false;
    } else if (method.equalsIgnoreCase("post")) {
      headOnly = false;
    } else if (method.equalsIgnoreCase("head")) {
      headOnly = true; 
    } else {
      // reject all other methods
      res.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
      return;
    }   

    // If make_page returns null, nothing more is set or written.
    byte[] output = make_page(req);
    if (output != null) {
      long lastMod = System.currentTimeMillis();
      res.setStatus(HttpServletResponse.SC_OK);
      res.setContentLength(output.length);
      res.setHeader("Cache-Control", "no-cache");
      res.setDateHeader("Last-modified", lastMod);
      // The MIME type comes from the extension of the request URI, as mapped by the servlet
      // context.
      res.setContentType(getServletContext().getMimeType(req.getRequestURI()));
      if (!headOnly) {
        OutputStream out = res.getOutputStream();
        out.write(output);
        out.close();
      }
    }
  }

  /**
   * The body is built from the raw template before any substitution. Placeholders are then
   * replaced in a fixed order, with _PAGE_ also receiving the title and _STATUS_ cleared. getBytes
   * uses the platform's default charset.
   */
  public byte[] render_page(String title) {
    String body = make_body(title, page);
    String header = make_header(title);
    String footer = make_footer();
    String out_page = page;
    out_page = net.os10000.bldsys.mod_webserver.Server.replace(out_page, "_HEADER_", header);
    out_page = net.os10000.bldsys.mod_webserver.Server.replace(out_page, "_FOOTER_", footer);
    out_page = net.os10000.bldsys.mod_webserver.Server.replace(out_page, "_TITLE_", title);
    out_page = net.os10000.bldsys.mod_webserver.Server.replace(out_page, "_BODY_", body);
    out_page = net.os10000.bldsys.mod_webserver.Server.replace(out_page, "_PAGE_", title);
    out_page = net.os10000.bldsys.mod_webserver.Server.replace(out_page, "_STATUS_", "");
    return out_page.getBytes();
  }

  public byte[] make_page(HttpServletRequest req) throws ServletException, IOException {
    String uri = req.getRequestURI();
    // URIs that do not end in ".html" are rejected with an exception.
    if (!uri.endsWith(".html")) 
      throw new ServletException("uri=" + uri + ", should end on '.html'!");
    int beg = uri.lastIndexOf('/') + 1;
    // For example, "/operations/status.html" starts after the last slash and ends five characters
    // early, dropping ".html", so the title is "status".
    int end = uri.length() - 5;
    String title = uri.substring(beg, end);
    return render_page(title);
  }

  public String make_body(String title, String page) {
    // Fallback body for subclasses that do not override make_body.
    return "you should never get here!";
  }

}
