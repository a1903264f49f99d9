/*
 * Moves a finished scan of one root into the permanent files table under a chosen disc name, then
 * clears the staged rows and resets the root's status to idle with zero counts. service reads root
 * and discname from the request, and do_store runs the four prepared statements in a fixed order
 * and commits them together.
 */
package net.os10000.bldsys.app_discindexer;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.os10000.bldsys.lib_logger.Logger;

public class ServStore extends Serv
{
    Connection         con;

    PreparedStatement  p_del, p_ins, p_cln, p_rst;

    /**
     * Both index creations share one try block, so if the first fails the second is skipped;
     * failures are ignored.
     */
    public ServStore(Logger logger, Connection con, String jar_prefix)
    {
        super(logger, jar_prefix, "Store", "_TITLE_");

        this.con = con;
        try {
            Statement stmt = con.createStatement();
            stmt.execute("create index files_discid on files ( discid )");
            stmt.execute("create index incoming_root on incoming ( root )");
        } catch (Exception e) { }

        try {
            String sql;

            // Removes earlier rows with this disc name for any disc id staged under the root, so
            // storing the same disc again replaces its rows instead of duplicating them.
            p_del = con.prepareStatement(
                "delete from files where discname=? and discid in (select distinct discid from incoming where root=?)");

            sql = "insert into files ( discid, discname, filename, size, ts, hash )" +
                  " select i.discid, ?, i.filename, i.size, i.ts, i.hash" +
                  " from incoming i where root=?";
            p_ins = con.prepareStatement(sql);
    
            sql = "delete from incoming where root=?";
            p_cln = con.prepareStatement(sql);

            sql = "update status set status='idle', files=0, mb=0, gb=0 where machine=? and root=?";
            p_rst = con.prepareStatement(sql);
        } catch (SQLException e) { do_sql_exception(logger, e); }
    }

    /**
     * Synchronized so two store requests on this servlet do not interleave. The order matters: the
     * delete finds disc ids through incoming, so it must run before incoming is cleared, and the
     * copy must also come before that cleanup. On an SQL error the work since the savepoint is
     * rolled back.
     */
    public synchronized void do_store(String root, String discname)
    {
        Savepoint sp = null;
        try {
            sp = con.setSavepoint();
            p_del.setString(1, discname);
            p_del.setString(2, root);
            p_del.executeUpdate();

            p_ins.setString(1, discname);
            p_ins.setString(2, root);
            p_ins.executeUpdate();

            p_cln.setString(1, root);
            p_cln.executeUpdate();

            p_rst.setString(1, machine_name);
            p_rst.setString(2, root);
            p_rst.executeUpdate();

            con.commit();
        }
        catch (SQLException e) {
            do_sql_exception(logger, e);
            try { if (sp != null) con.rollback(sp); } catch (SQLException r) { do_sql_exception(logger, r); }
        }
    }

    /**
     * GET and POST store, HEAD only redirects, and other methods get 501. Both parameters are
     * URL-decoded before use; a missing root is logged and nothing is stored.
     */
    public void service(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException
    {
        boolean headOnly;
        String  method = req.getMethod();

        if (method.equalsIgnoreCase("get")) {
            headOnly = false;
        } else if (method.equalsIgnoreCase("post")) {
            headOnly = false;
        } else if (method.equalsIgnoreCase("head")) {
            headOnly = true;
        } else {
            // doesn't implement method 
            res.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
            return;
        }

        String[] r = req.getParameterValues("root");
        String root = r == null ? null : r[0];

        String[] d = req.getParameterValues("discname");
        String discname = d == null ? null : d[0];

        if (r == null) logger.logln("error: attempt to store root null!");
        else if (!headOnly) do_store(URL_Decode(root), URL_Decode(discname));
        res.sendRedirect("../operations/status.html");
    }
}
