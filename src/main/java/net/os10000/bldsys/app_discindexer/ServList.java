/*
 * Shows one row per disc (a distinct pair of disc name and disc id) with its file count and total
 * bytes, ordered by name. Each row links to the details page and to the remove servlet. The
 * grouping query is prepared once in the constructor and run again on every page request.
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

//== ServList ======================================================================================================
/// Class providing the list servlet
public class ServList  extends Serv
  {
  // -- Constants --------------------------------------------------------------------------------------------------
  protected static final String pp = "net.os10000.bldsys.app_discindexer.ServList.";

  // -- Class Variables --------------------------------------------------------------------------------------------

  // -- Instance Variables -----------------------------------------------------------------------------------------
  Connection          con;                  /// Database Connection
  PreparedStatement   pstmt;

// ---------------------------------------------------------------------------------------------------------------------
public ServList(Logger a_logger, Connection a_con, String a_jar_prefix) {
  super(a_logger, a_jar_prefix, "List", "_TITLE_");
  con = a_con;
  try {
    // Grouping by both name and id means one name used with two ids produces two rows.
    pstmt = con.prepareStatement("select discname, discid, count(*), sum(size) from files group by discname, discid order by discname");
  } catch (SQLException sqle) {
    do_sql_exception(logger, sqle);
    }
  } // End Constructor

// ---------------------------------------------------------------------------------------------------------------------
String do_list() {
  StringBuffer body = new StringBuffer("<table border=1>\n").append("<tr><th>Name</th><th>ID</th><th>Files</th><th>Bytes</th><th>cmd</th><tr>\n");
  try {
    ResultSet rs = pstmt.executeQuery();
    while (rs.next()) {
      String discname = rs.getString(1); 
      String discid   = rs.getString(2);
      // Column 3 is count(*), the number of file rows for the disc. Column 4 is sum(size).
      String files    = Integer.toString(rs.getInt(3)); 
      String bytes    = format_long(rs.getLong(4)); 
      // The remove link carries both name and id, because the delete in ServRemove matches on
      // both. It is a plain GET link, and ServRemove deletes on GET.
      String remove = "<a href=\"../operations/remove.html?discname=" + URL_Encode(discname) +
               "&discid=" + URL_Encode(discid) + "\">remove</a>";
      // discname is also passed here, but the details page filters only on discid.
      String disclink = "<a href=\"../operations/details.html?lines=1000&discname=" + URL_Encode(discname) +
               "&discid=" + URL_Encode(discid) + "\">" + ServDecide.html_escape(discid) + "</a>";
      body.append("<tr>")
        .append("<td valign=top>" + ServDecide.html_escape(discname) + "</td>")
        .append("<td valign=top>" + disclink + "</td>")
        .append("<td valign=top align=right>" + files + "</td>")
        .append("<td valign=top align=right>" + bytes + "</td>")
        .append("<td valign=top>" + remove + "</td>")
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
  } // end do_list

// ---------------------------------------------------------------------------------------------------------------------
public byte[] make_page(HttpServletRequest req) throws ServletException, IOException {
  // No request parameters are read. The page always lists every disc.
  String body = do_list();

  String header = make_header("List");

  String title = "List";
  String footer = make_footer();

  String out_page = page;

  out_page = net.os10000.bldsys.mod_webserver.Server.replace(out_page, "_HEADER_", header);
  out_page = net.os10000.bldsys.mod_webserver.Server.replace(out_page, "_FOOTER_", footer);

  // Replace everything.
  out_page = net.os10000.bldsys.mod_webserver.Server.replace(out_page, "_TITLE_", title);
  out_page = net.os10000.bldsys.mod_webserver.Server.replace(out_page, "_BODY_", body);
  out_page = net.os10000.bldsys.mod_webserver.Server.replace(out_page, "_PAGE_", title);
  out_page = net.os10000.bldsys.mod_webserver.Server.replace(out_page, "_STATUS_", "");

  return out_page.getBytes();
  } // End make_page

}
