/*
 * Deletes every row in the files table for one disc, identified by both name and id, then
 * redirects to the list page. service handles the HTTP method itself: GET and POST delete, HEAD
 * only redirects, and any other method gets 501. do_remove is synchronized, so concurrent removals
 * take turns using the one prepared statement.
 */
package net.os10000.bldsys.app_discindexer;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.os10000.bldsys.lib_logger.Logger;

//== ServRemove ======================================================================================================
/// Class providing the remove servlet

public class ServRemove  extends Serv
  {

  // -- Constants --------------------------------------------------------------------------------------------------

  // -- Class Variables --------------------------------------------------------------------------------------------

  // -- Instance Variables -----------------------------------------------------------------------------------------
  Connection con;
  PreparedStatement   p_del,  p_ins, p_cln, p_rst;

// ---------------------------------------------------------------------------------------------------------------------
public ServRemove(Logger a_logger, Connection a_con, String a_jar_prefix) {
  super(a_logger, a_jar_prefix, "Remove", "_TITLE_");
  con = a_con;
  try {
    // Both conditions must match, so a disc id shared by two names loses only the rows of the
    // named disc.
    p_del = con.prepareStatement("delete from files where discname=? and discid=?");
  } catch (SQLException e) {
    do_sql_exception(logger, e);
    }
  } // End Constructor

// ---------------------------------------------------------------------------------------------------------------------
public synchronized void do_remove(String discname, String discid) {
  // The concatenated text is only logged. The delete itself binds the values as parameters.
  logger.logln("delete from files where discid='" + discid + "' and discname='" + discname + "'");
  try {
    p_del.setString(1, discname);
    p_del.setString(2, discid);
    p_del.executeUpdate();
    // The delete is committed at once. On failure the error is logged and the caller still
    // redirects.
    con.commit();
  } catch (SQLException e) {
    do_sql_exception(logger, e);
    }
  } // End do_remove

// ---------------------------------------------------------------------------------------------------------------------
public void service( HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
  {
  boolean headOnly;
  String method = req.getMethod();
  if (method.equalsIgnoreCase("get")) headOnly= false;
    else if (method.equalsIgnoreCase("post")) headOnly= false;
      else if (method.equalsIgnoreCase("head")) headOnly= true;
        else { res.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED); return; }

  // Only the first value of each parameter is used.
  String [] n = req.getParameterValues("discname")  ; String discname  = n  == null ? null : n[0];
  String [] i = req.getParameterValues("discid")  ; String discid  = i  == null ? null : i[0];
  // Both values are URL-decoded before they are bound.
  if (!headOnly) do_remove(URL_Decode(discname), URL_Decode(discid));
  // The redirect is sent whether or not the delete succeeded, and for HEAD as well.
  res.sendRedirect("../operations/list.html");
  } // End service
}
