/*
 * Runs one SQL statement taken from the request and renders either the update count or a result
 * table limited to a number of lines. SQL errors are written into the page. The constructor
 * registers two Java functions and an extensions view, ignoring failures such as those from
 * objects that already exist. make_page supplies the defaults: an empty statement, execute mode,
 * and 5 lines.
 */
package net.os10000.bldsys.app_discindexer;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import net.os10000.bldsys.lib_logger.Logger;

//== ServSQL ======================================================================================================
/// Class providing the SQL servlet
public class ServSQL  extends Serv
  {
  // -- Constants --------------------------------------------------------------------------------------------------
  protected static final String pp = "net.os10000.bldsys.app_discindexer.ServSQL.";

  // -- Class Variables --------------------------------------------------------------------------------------------

  // -- Instance Variables -----------------------------------------------------------------------------------------
  Connection          con;                  /// Database Connection

// ---------------------------------------------------------------------------------------------------------------------
public ServSQL(Logger a_logger, Connection a_con, String a_jar_prefix) {
  super(a_logger, a_jar_prefix, "SQL", "_TITLE_");
  con = a_con;
  try (Statement stmt = con.createStatement()) {
    // Exposes the static Serv methods extension and format_ts as SQL functions so queries run here
    // can call them. If the first create fails, the second is skipped.
    stmt.executeUpdate("CREATE FUNCTION extension(x varchar(1000)) RETURNS varchar(1000) PARAMETER STYLE JAVA NO SQL LANGUAGE JAVA EXTERNAL NAME 'net.os10000.bldsys.app_discindexer.Serv.extension'");
    stmt.executeUpdate("CREATE FUNCTION format_ts(x bigint) RETURNS varchar(1000) PARAMETER STYLE JAVA NO SQL LANGUAGE JAVA EXTERNAL NAME 'net.os10000.bldsys.app_discindexer.Serv.format_ts'");
  } catch (SQLException sqle) {}

  try (Statement stmt = con.createStatement()) {
    // A separate try lets the view be attempted even if the function creates failed. The view
    // needs the extension function to exist.
    stmt.executeUpdate("create view extensions as select filename, extension(filename) as ext from files");
  } catch (SQLException sqle) {}

  } // End Constructor

// ---------------------------------------------------------------------------------------------------------------------
String do_sql(String sql, String tpe, int lines) {
  StringBuffer body = new StringBuffer();
  // The statement is echoed HTML-escaped above the result.
  body.append("<p>You are asking for no more than " + lines + " lines of output by executing the expression: <b class=\"bold\">" + ServDecide.html_escape(sql) + "</b></p>\n");

  // An empty statement produces only the echo paragraph.
  if (sql.length() != 0) {
    try (Statement stmt = con.createStatement()) {
      // "update" runs executeUpdate and prints the affected count. Any other value runs
      // executeQuery, which needs a statement that returns rows.
      if (tpe.compareTo("update") == 0) {
        int r = stmt.executeUpdate(sql);
        body.append("result = " + Integer.toString(r) + "\n<br>\n");
        } else {
          body.append("<table border=1>\n");
          body.append("<tr><th>");
          ResultSet rs = stmt.executeQuery(sql);
          ResultSetMetaData md = rs.getMetaData();
          int cols = md.getColumnCount();
          String sep = "";
          // JDBC columns are 1-based, hence i+1. sep puts the closing and opening cell tags
          // between labels only.
          for (int i = 0 ; i < cols ; i++) {
            body.append(sep + ServDecide.html_escape(md.getColumnLabel(i+1)));
            sep = "</th><th>";
            }
          body.append("</th></tr>\n");
          int line = 0;
          // rs.next() runs before the limit test, so one extra row is fetched but not shown. With
          // lines=5, rows 1 to 5 render and the sixth stops the loop. A value of 0 or less renders
          // none.
          while (rs.next() && line++ < lines) {
            sep = "";
            body.append("<tr><td>");
            for (int i = 0 ; i < cols ; i++) {
              body.append(sep + ServDecide.html_escape(rs.getString(i+1)));
              sep = "</td><td>";
              }
            body.append("</td></tr>\n");
            }
          rs.close();
          body.append("</table>\n");
          body.append("<br>\n");
        }

        // Commits after both queries and updates.
        con.commit();
      } catch (SQLException e) {
        body.append("<pre>\n");
        // Walks the chained exceptions so every linked error is listed. The error code is shown
        // under the label Severity.
        for (SQLException sqle = e ; sqle != null ; sqle = sqle.getNextException()) {
          body.append("---SQLException Caught---\n") ;
          body.append("SQLState:   " + sqle.getSQLState() + "\n");
          body.append("Severity: " + sqle.getErrorCode() + "\n");
          body.append("Message:  " + sqle.getMessage() + "\n") ;
          body.append("\n");
          }
      }
    }
  return body.toString();
  } // End do_sql

// ---------------------------------------------------------------------------------------------------------------------
public byte[] make_page(HttpServletRequest req) throws ServletException, IOException {
  String [] s = req.getParameterValues("sql") ; String sql  = s == null ? null : s[0];
  String [] t = req.getParameterValues("tpe") ; String tpe  = t == null ? null : t[0];
  String [] l = req.getParameterValues("lns") ; String lns  = l == null ? null : l[0];
  if (sql == null) sql = "";
  if (tpe == null) tpe = "execute";
  // A missing or non-numeric lns keeps the default of 5.
  int lines = 5; try { lines = Integer.parseInt(lns); } catch (Exception e) {}
  String body = do_sql(sql, tpe, lines);

  String header = make_header("SQL");

  String title = "SQL";
  String footer = make_footer();

  String out_page = page;

  out_page = net.os10000.bldsys.mod_webserver.Server.replace(out_page, "_HEADER_", header);
  out_page = net.os10000.bldsys.mod_webserver.Server.replace(out_page, "_FOOTER_", footer);

  // Replace everything.
  out_page = net.os10000.bldsys.mod_webserver.Server.replace(out_page, "_TITLE_", title);
  out_page = net.os10000.bldsys.mod_webserver.Server.replace(out_page, "_BODY_", body);
  out_page = net.os10000.bldsys.mod_webserver.Server.replace(out_page, "_PAGE_", title);
  out_page = net.os10000.bldsys.mod_webserver.Server.replace(out_page, "_STATUS_", "");
  // The escaped statement is placed wherever the template holds _SQL_.
  out_page = net.os10000.bldsys.mod_webserver.Server.replace(out_page, "_SQL_", ServDecide.html_escape(sql));


  return out_page.getBytes();
  } // End make_page

}
