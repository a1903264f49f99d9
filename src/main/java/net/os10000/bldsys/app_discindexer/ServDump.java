/*
 * Streams every row of the files table as tab-separated text, one line per file, ordered by disc
 * name and filename. service is overridden directly, so it dispatches on the HTTP method itself:
 * GET and POST get the data, HEAD gets only the headers, and any other method gets 501. Every
 * field passes through clean, so each record stays on one line with exactly six columns.
 */
package net.os10000.bldsys.app_discindexer;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.os10000.bldsys.lib_logger.Logger;

//== ServDump ======================================================================================================
/// Class providing the dump servlet
public class ServDump  extends Serv
  {

  // -- Constants --------------------------------------------------------------------------------------------------

  // -- Class Variables --------------------------------------------------------------------------------------------

  // -- Instance Variables -----------------------------------------------------------------------------------------
  Connection con;

// ---------------------------------------------------------------------------------------------------------------------
public ServDump(Logger a_logger, Connection a_con, String a_jar_prefix) {
  super(a_logger, a_jar_prefix, "Dump", "_TITLE_");
  con = a_con;
  } // End Constructor

// ---------------------------------------------------------------------------------------------------------------------
String clean(String x) {
  // Tabs, carriage returns and newlines become spaces so a value cannot split a column or a
  // record; for example "a\tb" becomes "a b". Null passes through and is written as the text
  // "null" by the concatenation below.
  return x == null ? x : x.replaceAll("[\t\r\n]", " ");
  }

// ---------------------------------------------------------------------------------------------------------------------
public void service( HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
  {
  boolean headOnly;
  String method = req.getMethod();
  if (method.equalsIgnoreCase("get"))
    headOnly= false;
  else if (method.equalsIgnoreCase("post"))
         headOnly= false;
       else if (method.equalsIgnoreCase("head"))
                 headOnly= true;
               else
                 {
                 // Any method other than GET, POST or HEAD ends here with no body.
                 res.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
                 return;
                 }

  // Last-modified is set to the current time together with no-cache, because the dump reflects the
  // table as it is at this request.
  long lastMod= System.currentTimeMillis();
  res.setStatus(HttpServletResponse.SC_OK);
  res.setHeader("Cache-Control", "no-cache");
  res.setDateHeader("Last-modified", lastMod);
  res.setContentType("application/octet-stream");

  if (!headOnly){
    String q = "select discid, discname, filename, size, ts, hash from files order by discname, filename";
    OutputStream out = res.getOutputStream();
    // try-with-resources closes the statement on every path, and closing a JDBC Statement also
    // closes its ResultSet.
    try (Statement stmt = con.createStatement()) {
      ResultSet rs = stmt.executeQuery(q);
      while (rs.next()) {
        String discid = clean(rs.getString(1)); 
        String discname = clean(rs.getString(2)); 
        String file = clean(rs.getString(3)); 
        // size and ts are written as raw numbers, unlike the details page, which formats ts. clean
        // has no effect on these values.
        String size = clean(Long.toString(rs.getLong(4))); 
        String ts = clean(Long.toString(rs.getLong(5))); 
        String hash = clean(rs.getString(6)); 
        // Column order is discid first, then name, file, size, ts and hash. Each line is encoded
        // with the default charset.
        out.write((discid + "\t" + discname + "\t" + file + "\t" + size + "\t" + ts + "\t" + hash + "\n").getBytes());
        }
      rs.close();
      } catch (SQLException sqle) {
        do_sql_exception(logger, sqle);
        // The error is logged and rethrown so the container sees the failure. Lines already
        // written stay sent, and out.close below is skipped.
        throw new ServletException("dump incomplete", sqle);
        }
    out.close();
    }
  } // End service

}
