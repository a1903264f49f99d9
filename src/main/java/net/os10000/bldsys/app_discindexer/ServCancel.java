/*
 * Discards a scanned but unsaved set. It deletes the root's pending rows from incoming, resets
 * that root's status row to idle with zero files, commits, and then redirects to the status page.
 * The statements are prepared once per instance on the shared connection, which is why do_cancel
 * is synchronized.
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

public class ServCancel extends Serv {

  Connection con;
  PreparedStatement p_del;
  PreparedStatement p_ins;
  PreparedStatement p_cln;
  PreparedStatement p_rst;

  public ServCancel(Logger logger, Connection con, String jar_prefix) {
    // Loads the Cancel template through Serv, although this class's service only redirects and
    // never renders it.
    super(logger, jar_prefix, "Cancel", "_TITLE_");
    this.con = con;
    try {
      p_cln = con.prepareStatement("delete from incoming where root=?");
      p_rst = con.prepareStatement("update status set status='idle', files=0 where root=?");
    } catch (SQLException e) {
      // If preparing fails, the error is only logged and the statements stay null.
      do_sql_exception(logger, e);
    }
  }

  /**
   * Both updates are made on the same connection and then committed by one commit call.
   */
  public synchronized void do_cancel(String root, String discname) {
    try {
      p_cln.setString(1, root);
      p_cln.executeUpdate();
      p_rst.setString(1, root);
      p_rst.executeUpdate();
      con.commit();
    } catch (SQLException e) {
      do_sql_exception(logger, e);
    }
  }

  /**
   * Services the <code>GET</code>, <code>POST</code> and <code>HEAD</code> requests.
   */
  @Override
  public void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    String method = req.getMethod();

    boolean headOnly;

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

    String[] r = req.getParameterValues("root");
    // Only the first value of each parameter is used.
    String root = r == null ? null : r[0];
    String[] d = req.getParameterValues("discname");
    String discname = d == null ? null : d[0];
    // A missing root is logged and nothing changes. A HEAD request also changes nothing, yet both
    // cases still redirect.
    if (r == null) {
      logger.logln("error: attempt to cancel root null!");
    } else if (!headOnly) {
      // Both parameter values pass through URL_Decode before use.
      do_cancel(URL_Decode(root), URL_Decode(discname));
    }
    res.sendRedirect("../operations/status.html");
  }

}
