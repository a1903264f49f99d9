/*
 * Lists groups of files that share a size, or that share both hash and size, with the groups whose
 * extra copies take the most bytes first. The constructor tries to create two scratch tables, an
 * index on files.hash and a view named dups, and ignores any failure, for example when they
 * already exist. On every request do_dups empties and refills dups_raw and then dups_int through
 * the single shared Statement, commits, and reads the view. Each group links to the details page
 * filtered by that size or hash.
 */
package net.os10000.bldsys.app_discindexer;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import net.os10000.bldsys.lib_logger.Logger;

//== ServDups ======================================================================================================
/// Class providing the Dups servlet

public class ServDups  extends Serv
  {
  // -- Constants --------------------------------------------------------------------------------------------------
  protected static final String pp = "net.os10000.bldsys.app_discindexer.ServDups.";

  // -- Class Variables --------------------------------------------------------------------------------------------

  // -- Instance Variables -----------------------------------------------------------------------------------------
  Connection con;
  /**
   * Created once in the constructor and reused by every call to do_dups.
   */
  Statement stmt;

// ---------------------------------------------------------------------------------------------------------------------
public ServDups(Logger a_logger, Connection a_con, String a_jar_prefix) {
  super(a_logger, a_jar_prefix, "Dups", "_TITLE_");
  con = a_con;

  try {
    stmt = con.createStatement();
    // The statements run in sequence inside one try block, so the first failure skips all the
    // remaining creates.
    stmt.execute("create table dups_raw ( cmp varchar(300), sze bigint )");
    stmt.execute("create table dups_int ( cmp varchar(300), cnt int, sze bigint )");
    stmt.execute("create index files_hash on files ( hash )");
    // Only groups with more than one member appear. ord = (cnt-1)*sze is the space taken by the
    // extra copies; for example, 3 files of 100 bytes give ord 200.
    stmt.execute("create view dups as select cmp, cnt, sze, (cnt-1)*sze as ord from dups_int where cnt>1");
  } catch (SQLException e) {
    }
  } // End Constructor

// ---------------------------------------------------------------------------------------------------------------------
String do_dups(String tpe) {
  StringBuffer body = new StringBuffer();
  body.append("<table>\n").append("<tr><th>Count</th><th>Max Size</th><th>CMP</th><tr>\n");

  try {
    String val = "hash";
    // A null tpe or "size" selects size mode. Any other value selects hash mode. In size mode the
    // comparison key is derived from the size column by the cast expression.
    if (tpe == null || tpe.compareTo("size") == 0) {
      tpe = "size";
      val = "varchar(char(size,20))";
      }

    stmt.execute("delete from dups_raw");
    // val is always one of the two literals above and never request text.
    stmt.execute("insert into dups_raw select " + val + " as cmp, size as sze from files");
    stmt.execute("delete from dups_int");
    // Grouping by both cmp and sze means that, in hash mode, equal hashes with different sizes
    // form separate groups. Rows whose key is null, such as files without a hash, are dropped.
    stmt.execute("insert into dups_int select cmp, count(*) as cnt, sze from dups_raw where cmp is not null group by cmp, sze");
    // The refill is committed before the view is read.
    con.commit();


    PreparedStatement pstmt = con.prepareStatement("select cmp, cnt, sze from dups order by ord desc");
    ResultSet rs = pstmt.executeQuery();
    int count = 0;
    // count++ < 1000 is tested before rs.next(), so at most 1000 groups are rendered.
    while (count++<  1000 && rs.next()) {
      String cmp = rs.getString(1); 
      String cnt = Integer.toString(rs.getInt(2)); 
      // sze is the size of one file in the group, formatted by the inherited format_long.
      String sze = format_long(rs.getLong(3)); 
      body.append("<tr>")
        .append("<td valign=top align=right><pre>" + cnt + "</pre></td>")
        .append("<td valign=top align=right><pre>" + sze + "</pre></td>")
        .append("<td valign=top><pre><a href=\"../operations/details.html?lines=1000&" + URL_Encode(tpe) + "=" + URL_Encode(cmp) + "\">" + ServDecide.html_escape(cmp) + "</a></pre></td>")
        .append("</tr>\n");
      }
    rs.close();
    pstmt.close();

  } catch (SQLException sqle) {
    do_sql_exception(logger, sqle);
    }
  body.append("</table>\n");
  return body.toString();
  } // End do_dups

// ---------------------------------------------------------------------------------------------------------------------
public byte[] make_page(HttpServletRequest req) throws ServletException, IOException {
  // Only the first tpe value is used. When it is absent, do_dups falls back to size mode.
  String [] t = req.getParameterValues("tpe")  ; String tpe  = t  == null ? null : t[0];
  String body = do_dups(tpe);

  String header = make_header("Dups");

  String title = "Dups";
  String footer = make_footer();

  String out_page = page;

  // Same template order as the other pages: header and footer first, then title, body and status.
  out_page = net.os10000.bldsys.mod_webserver.Server.replace(out_page, "_HEADER_", header);
  out_page = net.os10000.bldsys.mod_webserver.Server.replace(out_page, "_FOOTER_", footer);

  // Replace everything.
  out_page = net.os10000.bldsys.mod_webserver.Server.replace(out_page, "_TITLE_", title);
  out_page = net.os10000.bldsys.mod_webserver.Server.replace(out_page, "_BODY_", body);
  out_page = net.os10000.bldsys.mod_webserver.Server.replace(out_page, "_PAGE_", title);
  out_page = net.os10000.bldsys.mod_webserver.Server.replace(out_page, "_STATUS_", "");

  return out_page.getBytes();
  }

}
