/*
 * Opens a JDBC connection to an embedded Derby database. The Derby home, the database directory,
 * the database name, the user and the password are all read from Properties under this class's
 * name, each with a default.
 */
package net.os10000.bldsys.DB;

import java.sql.DriverManager;
import java.sql.SQLException;

import net.os10000.bldsys.lib_properties.Properties;

public class Connection {

  // open the embedded Derby database, creating it on first use

  public static java.sql.Connection get_con() {
    Class cls = Connection.class;
    // This is set before connecting because Derby reads its system home when its embedded engine
    // starts.
    System.setProperty("derby.system.home", Properties.get(cls, "cloudscape_home", "db"));
    // With every default the URL is "jdbc:derby:db/mail;create=true".
    String url = "jdbc:derby:" + Properties.get(cls, "cloudscape_directory", "db") + "/" 
      + Properties.get(cls, "database", "mail") + ";create=true";
    try {
      return DriverManager.getConnection(url, Properties.get(cls, "user", ""), Properties.get(cls, "password", ""));
    } catch (SQLException sqle) {
      // The checked SQLException is wrapped so that callers need no throws clause, and the message
      // keeps the failing URL.
      throw new RuntimeException("cannot open database " + url, sqle);
    }
  }

}
