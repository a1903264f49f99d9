/*
 * Starts the disc indexer web application. main loads the properties file and calls Properties.get
 * for database and web-server settings, each with a default value. It then opens one JDBC
 * connection, turns auto-commit off and hands the connection to the constructor. The constructor
 * maps each /operations path to a servlet, all of them sharing that single connection and logger,
 * and sends /favicon.ico and the root path to redirects. start then launches the web server.
 */
package net.os10000.bldsys.app_discindexer;

import java.sql.Connection;
import java.sql.SQLException;

import net.os10000.bldsys.lib_logger.Logger;
import net.os10000.bldsys.mod_webserver.RedirectServlet;

public class Server {
  /**
   * Receives every servlet registration made in the constructor.
   */
  net.os10000.bldsys.mod_webserver.Server server;

  public Server(Logger logger, Connection con, String jar_prefix) {
    server = new net.os10000.bldsys.mod_webserver.Server(logger, jar_prefix);
    // Every servlet gets the same Connection object, so they all share its transaction state.
    server.addServlet("/operations/search.html"    , new ServSearch(logger, con, jar_prefix));
    server.addServlet("/operations/details.html"   , new ServDetails(logger, con, jar_prefix));
    server.addServlet("/operations/status.html"    , new ServStatus(logger, con, jar_prefix));
    server.addServlet("/operations/scan.html"      , new ServScan(logger, con, jar_prefix));
    server.addServlet("/operations/list.html"      , new ServList(logger, con, jar_prefix));
    server.addServlet("/operations/decide.html"    , new ServDecide(logger, con, jar_prefix));
    server.addServlet("/operations/remove.html"    , new ServRemove(logger, con, jar_prefix));
    server.addServlet("/operations/store.html"     , new ServStore(logger, con, jar_prefix));
    server.addServlet("/operations/duplicates.html", new ServDups(logger, con, jar_prefix));
    server.addServlet("/operations/upload.html"    , new ServUpload(logger, con, jar_prefix));
    server.addServlet("/operations/cancel.html"    , new ServCancel(logger, con, jar_prefix));
    server.addServlet("/operations/dump.tsv"       , new ServDump(logger, con, jar_prefix));
    server.addServlet("/operations/sql.html"       , new ServSQL(logger, con, jar_prefix));
    server.addServlet("/favicon.ico", new RedirectServlet("/jar/copyleft.gif"));
    server.addServlet("/", new RedirectServlet("/operations/status.html"));
  }

  public void start() {
    server.start();
  }

  public static void main(String argv[]) {
    net.os10000.bldsys.lib_properties.Properties.load("app_discindexer.properties");
    Logger my_logger = new Logger("Disc Indexer Application");
    // The return values are ignored here; each call names a setting of the DB connection or the
    // web server with a fallback value, and all of them run before the connection and server are
    // created.
    net.os10000.bldsys.lib_properties.Properties
      .get(net.os10000.bldsys.DB.Connection.class, "database", "mail");
    net.os10000.bldsys.lib_properties.Properties
      .get(net.os10000.bldsys.DB.Connection.class, "user", "cbdqok");
    net.os10000.bldsys.lib_properties.Properties
      .get(net.os10000.bldsys.DB.Connection.class, "password", "");
    net.os10000.bldsys.lib_properties.Properties
      .get(net.os10000.bldsys.DB.Connection.class, "cloudscape_directory", "db");
    net.os10000.bldsys.lib_properties.Properties
      .get(net.os10000.bldsys.DB.Connection.class, "cloudscape_home", "db");
    net.os10000.bldsys.lib_properties.Properties
      .get(net.os10000.bldsys.mod_webserver.Server.class, "port", "9024");
    // The single connection passed to every servlet.
    java.sql.Connection con = net.os10000.bldsys.DB.Connection.get_con();
    try {
      // With auto-commit off, servlets can group statements, as ServUpload does when it deletes
      // files rows and copies the staged rows before one commit. If this call fails, the error is
      // logged and startup continues.
      con.setAutoCommit(false);
    } catch (SQLException sqle) {
      Serv.do_sql_exception(my_logger, sqle);
    }
    Server app = new Server(
      my_logger, con, "net/os10000/bldsys/app_discindexer/data");
    app.start();
  }
}
