/*
 * Renders an HTML table of the rows in the files table that match one filter: a disc id, a hash or
 * a size, tried in that order. The constructor prepares one statement per filter on the shared
 * connection. make_page reads the request parameters and passes them to do_find, then places the
 * table into the inherited page template. The row count is capped by the lines parameter, which
 * defaults to 1000. Each disc id cell links back to this page, filtered by that disc id.
 */
package net.os10000.bldsys.app_discindexer;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import net.os10000.bldsys.lib_logger.Logger;

//== ServDetails ======================================================================================================
/// Class providing the details servlet - show all files that match.  This can be either those files on a given disc
/// (by disc id) or all files with a given hash, or all files of a given size.

public class ServDetails  extends Serv
  {

  // -- Constants --------------------------------------------------------------------------------------------------

  // -- Class Variables --------------------------------------------------------------------------------------------

  // -- Instance Variables -----------------------------------------------------------------------------------------
  Connection          con;                  /// Database Connection
  /**
   * The three statements differ only in the where column. They share the select order that do_find
   * reads by position.
   */
  PreparedStatement   pstmt_d, pstmt_h, pstmt_s;

// ---------------------------------------------------------------------------------------------------------------------
public ServDetails(Logger a_logger, Connection a_con, String a_jar_prefix) {
  super(a_logger, a_jar_prefix, "Details", "_TITLE_");
  con = a_con;

  try {
    // Column order is discname, filename, size, ts, hash, discid. do_find reads them by index 1 to
    // 6, so any change here must be made there too.
    String sql = "select discname, filename, size, ts, hash, discid from files where discid=? order by discname, filename";
    pstmt_d = con.prepareStatement(sql);
    sql = "select discname, filename, size, ts, hash, discid from files where hash=? order by discname, filename";
    pstmt_h = con.prepareStatement(sql);
    sql = "select discname, filename, size, ts, hash, discid from files where size=? order by discname, filename";
    pstmt_s = con.prepareStatement(sql);
    } catch (SQLException sqle) {
      do_sql_exception(logger, sqle);
      }

  } // End Constructor

// ---------------------------------------------------------------------------------------------------------------------
String do_find(String a_discid, String a_hash, String a_size, String lines) {
  // A missing or non-numeric lines value keeps the 1000 default, because parseInt of null or "abc"
  // throws and the exception is swallowed. For example, "20" gives at most 20 rows, and a negative
  // value gives none.
  int lc = 1000;
  try { lc = Integer.parseInt(lines); } catch (Exception e) {}
  StringBuffer body = new StringBuffer("<table>\n").append("<tr><th>ID</th><th>Name</th><th>File</th><th>Size</th><th>TS</th><th>Hash</th><tr>\n");
  try {
    PreparedStatement pstmt = null;
    // Only the first non-null filter is bound. If both discid and hash are given, the hash is
    // ignored.
    if (a_discid != null) {
      pstmt = pstmt_d;
      pstmt.setString(1, a_discid);
      } else if (a_hash != null) {
        pstmt = pstmt_h;
        pstmt.setString(1, a_hash);
        } else if (a_size != null) {
          pstmt = pstmt_s;
          // The size text is URL-decoded and trimmed before parsing, so a padded value such as "
          // 1024 " still binds as 1024. Non-numeric text throws NumberFormatException, which this
          // catch does not handle.
          pstmt.setLong(1, Long.parseLong(URL_Decode(a_size).trim()));
          }
    // Throwing SQLException sends a request with no filter into the same catch as a database
    // error: the error is logged and an empty table is returned.
    if (pstmt == null) throw new SQLException("details: no discid, hash or size given");

    ResultSet rs = pstmt.executeQuery();
    // The limit is checked before rs.next(), so no extra row is fetched once the cap is reached.
    // With lc=2, the rows at lc 2 and 1 are read, then 0 > 0 stops the loop.
    while (lc-- > 0 && rs.next()) {
      String discname = rs.getString(1); 
      String file = rs.getString(2); 
      String size = Long.toString(rs.getLong(3)); 
      // ts is stored as a number and shown through the inherited format_ts.
      String ts = format_ts(rs.getLong(4)); 
      String hash = rs.getString(5); 
      String discid = rs.getString(6); 
      // The disc id is URL-encoded for the link and HTML-escaped for the visible text. The link
      // asks this page for up to 1000 rows of that disc.
      body.append("<tr>")
        .append("<td valign=top><a href=\"../operations/details.html?lines=1000&discid=" + URL_Encode(discid) + "\">" + ServDecide.html_escape(discid) + "</a></td>")
        .append("<td valign=top>" + ServDecide.html_escape(discname) + "</td>")
        .append("<td valign=top>" + ServDecide.html_escape(file) + "</td>")
        .append("<td valign=top align=right>" + size + "</td>")
        .append("<td valign=top>" + ts + "</td>")
        .append("<td valign=top><pre>" + ServDecide.html_escape(hash) + "</pre></td>")
        .append("</tr>\n");
      }
    rs.close();
  } catch (SQLException sqle) {
    do_sql_exception(logger, sqle);
    }
  // The table is closed even after an error, so the template always receives a complete table
  // element.
  body.append("</table>\n");
  return body.toString();
  } // End do_find

// ---------------------------------------------------------------------------------------------------------------------
public byte[] make_page(HttpServletRequest req) throws ServletException, IOException {
  // Only the first value of each repeated parameter is used.
  String [] discids = req.getParameterValues("discid"); String discid = discids == null ? null : discids [0];
  String [] hashes  = req.getParameterValues("hash") ; String hash  = hashes  == null ? null : hashes  [0];
  String [] sizes   = req.getParameterValues("size") ; String size  = sizes   == null ? null : sizes   [0];
  String [] linesValues  = req.getParameterValues("lines") ; 
  String lines  = linesValues  == null ? null : linesValues  [0];
  // discid is decoded here, size is decoded inside do_find, and hash is passed as received.
  String body = do_find(URL_Decode(discid), hash, size, lines);

  String header = make_header("Details");

  String title = "Details";
  String footer = make_footer();

  // page is the template text held by the base class. Each replace returns a new string, so the
  // template itself is reused unchanged across requests.
  String out_page = page;

  // Header and footer go in first, so any placeholder they contain is filled by the replacements
  // below.
  out_page = net.os10000.bldsys.mod_webserver.Server.replace(out_page, "_HEADER_", header);
  out_page = net.os10000.bldsys.mod_webserver.Server.replace(out_page, "_FOOTER_", footer);

  // Replace everything.
  out_page = net.os10000.bldsys.mod_webserver.Server.replace(out_page, "_TITLE_", title);
  out_page = net.os10000.bldsys.mod_webserver.Server.replace(out_page, "_BODY_", body);
  out_page = net.os10000.bldsys.mod_webserver.Server.replace(out_page, "_PAGE_", title);
  out_page = net.os10000.bldsys.mod_webserver.Server.replace(out_page, "_STATUS_", "");

  // The page is encoded with the platform default charset.
  return out_page.getBytes();
  } // End make_page


}
