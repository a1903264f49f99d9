package net.os10000.bldsys.mod_webserver;

import javax.servlet.http.HttpServlet;

import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import net.os10000.bldsys.lib_logger.Logger;
import net.os10000.bldsys.lib_properties.Properties;

public class Server {

  Logger logger;
  org.eclipse.jetty.server.Server jetty;
  ServletContextHandler context;

  // a web server on the configured port; /jar/ serves the class path under jar_prefix

  public Server(Logger logger, String jar_prefix) {
    this.logger = logger;
    // The port defaults to 9024, and a value that is not a number throws NumberFormatException
    // here.
    int port = Integer.parseInt(Properties.get(Server.class, "port", "9024"));
    jetty = new org.eclipse.jetty.server.Server(port);
    context = new ServletContextHandler();
    context.setContextPath("/");
    ServletHolder jar = new ServletHolder(new DefaultServlet());
    jar.setInitParameter("resourceBase", 
      Thread.currentThread().getContextClassLoader().getResource(jar_prefix).toExternalForm());
    // Only the part after /jar is resolved, so /jar/format.css maps to format.css under
    // jar_prefix.
    jar.setInitParameter("pathInfoOnly", "true");
    context.addServlet(jar, "/jar/*");
    jetty.setHandler(context);
  }

  public void addServlet(String path, HttpServlet servlet) {
    context.addServlet(new ServletHolder(servlet), path);
  }

  /**
   * Start failures are logged rather than thrown, so the caller goes on even if nothing is
   * listening.
   */
  public void start() {
    try {
      jetty.start();
      // The port is read back from Jetty, so the log shows the port actually bound.
      logger.logln("web server listening on port " + jetty.getURI().getPort());
    } catch (Exception e) {
      logger.log_stacktrace(e);
    }
  }

  public static String replace(String text, String token, String value) {
    // Replaces every literal occurrence of token, with no regular expressions involved.
    return text.replace(token, value);
  }

}
