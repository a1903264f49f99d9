/*
 * Builds the status page, listing each machine and root with its scan state and counts and
 * offering the next action. On each request this machine's rows are rebuilt: status_new gets one
 * 'idle' row per configured root, state and counts are copied over from matching status rows,
 * nulls are defaulted, and this machine's rows in status are replaced by status_new. The rebuild
 * holds the Connection's lock so a scanner's final 'scanned' update cannot fall inside it. Rows of
 * other machines are displayed but not rebuilt.
 */
package net.os10000.bldsys.app_discindexer;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.NumberFormat;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import net.os10000.bldsys.lib_logger.Logger;

public class ServStatus extends Serv
{
    Connection         con;

    /**
     * Prepared once in the constructor and reused by do_status; p_del is prepared twice, first for
     * a start-up cleanup and then for the per-request delete.
     */
    PreparedStatement  p_clr, p_ins,
                       p_status, p_files, p_mb, p_gb,
                       p_status_0, p_files_0, p_mb_0, p_gb_0,
                       p_del, p_cpy, p_sel;

    protected static final String pp
        = "net.os10000.bldsys.app_discindexer.ServStatus.";

    /**
     * Creates status if it does not exist, and always drops and recreates the scratch table
     * status_new with the same columns.
     */
    public ServStatus(Logger logger, Connection con, String jar_prefix)
    {
        super(logger, jar_prefix, "Status", "_TITLE_");

        this.con = con;
        try {
            Statement stmt = con.createStatement();
            try {
                stmt.execute("create table status ( machine varchar(500), "
                            + " root varchar(500), status varchar(100), files int, mb int, gb int )");
            } catch (Exception e) { }
            try { stmt.execute("drop table status_new"); } catch (SQLException e) { }
            stmt.execute("create table status_new ( machine varchar(500), "
                        + " root varchar(500), status varchar(100), files int, mb int, gb int )");

            p_clr = con.prepareStatement("delete from status_new");
            p_ins = con.prepareStatement("insert into status_new values ( ?, ?, 'idle', 0, 0, 0 )");
            String q;
            // Each q selects the value from the status row with the same machine and root, and max
            // collapses duplicates to one value. Repeating the subquery in the WHERE leaves the
            // 'idle' and 0 defaults in place for roots that have no status row.
            q = "(select max(s.status) from status s where s.machine=status_new.machine and s.root=status_new.root)";
            p_status = con.prepareStatement("update status_new set status = " +
                                   q +
                                   " where " + q + " is not null");
            q = "(select max(s.files) from status s where s.machine=status_new.machine and s.root=status_new.root)";
            p_files = con.prepareStatement("update status_new set files = " +
                                   q +
                                   " where " + q + " is not null");
            q = "(select max(s.mb) from status s where s.machine=status_new.machine and s.root=status_new.root)";
            p_mb = con.prepareStatement("update status_new set mb = " +
                                   q +
                                   " where " + q + " is not null");
            q = "(select max(s.gb) from status s where s.machine=status_new.machine and s.root=status_new.root)";
            p_gb = con.prepareStatement("update status_new set gb = " +
                                   q +
                                   " where " + q + " is not null");
            // Defaults for columns that arrived as null from status rows.
            p_status_0 = con.prepareStatement("update status_new set status='idle' where status is null");
            p_files_0 = con.prepareStatement("update status_new set files=0 where files is null");
            p_mb_0 = con.prepareStatement("update status_new set mb=0 where mb is null");
            p_gb_0 = con.prepareStatement("update status_new set gb=0 where mb is null");
            // Runs once at construction: removes this machine's rows still marked 'scanning', so
            // those roots come back as 'idle' on the next rebuild.
            p_del = con.prepareStatement("delete from status where machine = ? and status = 'scanning'");
                      p_del.setString(1, machine_name);
                      p_del.executeUpdate();
            p_del = con.prepareStatement("delete from status where machine = ?");
            p_cpy = con.prepareStatement("insert into status select machine, root, status, files, mb, gb from status_new");
            p_sel = con.prepareStatement("select machine, root, status, files, mb, gb from status order by machine, root");
        } catch (SQLException sqle) { do_sql_exception(logger, sqle); }
    }

    /**
     * Hashing budgets in gigabytes offered as scan links; "0" lists files and reuses known hashes
     * but hashes nothing new.
     */
    static final String[] sizes = {"0", "1", "10", "45", "99", "500"};

    /**
     * Returns one scan link per budget, separated by spaces, for roots on this machine; roots of
     * any other machine get "-".
     */
    String make_scan(String machine, String root)
    {
        String sep = "";
        StringBuffer res = new StringBuffer();
        if (machine.compareTo(machine_name) ==0) {
            for (int i=0;i<sizes.length;i++) {
                String size = sizes[i];
                res.append(sep + 
                      "<a href=\"../operations/scan.html?root=" +
                      URL_Encode(root) + "&size=" +
                      size + "\">[" + size + "gb]</a>");
                sep = " ";
            }
        } else res.append("-");
        return res.toString();
    }

    /**
     * Rebuilds this machine's rows and renders every row in status. A configured root with no
     * status row shows 'idle', 0 files and scan links. A root that has a status row but is no
     * longer in my_roots disappears, because all this machine's rows are deleted and only
     * status_new is copied back.
     */
    String do_status()
    {
        StringBuffer body =
            new StringBuffer("<table border=1>\n")
                .append("<tr><th>Operation</th><th>Machine</th>")
                .append("<th>Root</th><th>Status</th><th>ID</th>")
                .append("<th>Label</th><th>Files</th><th>mb</th><th>gb</th><tr>\n");
        synchronized (con) { // a scan's status update must not fall between the delete and insert below
        try { 
            // status_new is emptied first so rows from earlier requests do not pile up.
            p_clr.executeUpdate(); 
            Iterator roots = my_roots.get_roots().iterator();
            while (roots.hasNext()) { 
                String root = (String)roots.next();
                p_ins.setString(1, machine_name);
                p_ins.setString(2, root);
                p_ins.executeUpdate();
            }
            p_status.executeUpdate();
            p_files.executeUpdate();
            p_mb.executeUpdate();
            p_gb.executeUpdate();
            p_status_0.executeUpdate();
            p_files_0.executeUpdate();
            p_mb_0.executeUpdate();
            p_gb_0.executeUpdate();
            // Delete and copy replace this machine's rows while the lock is held.
            p_del.setString(1, machine_name);
            p_del.executeUpdate();
            p_cpy.executeUpdate();
            ResultSet rs = p_sel.executeQuery();
            while (rs.next()) {
                String machine, root, status, discid, disclabel, files, mb, gb;
                machine = rs.getString(1);
                root = rs.getString(2);
                status = rs.getString(3);
                discid = my_roots.get_discid(root);
                // An empty disc id or label is shown as "-".
                if (discid.length() == 0) discid = "-";
                disclabel = get_disclabel(new File(root));
                if (disclabel.length() == 0) disclabel = "-";
                files = NumberFormat.getInstance().format(rs.getInt(4));
                mb = NumberFormat.getInstance().format(rs.getInt(5));
                gb = NumberFormat.getInstance().format(rs.getInt(6));
                String operation = "(none)";
                // The action follows the state: 'idle' offers scan links, 'scanned' links to the
                // decide page, and any other state, such as 'scanning', shows "(none)".
                if (status == null) status = "-";
                else if (status.compareTo("idle") == 0)
                    operation = make_scan(machine, root);
                else if (status.compareTo("scanned") == 0)
                    operation = 
                      "<a href=\"../operations/decide.html?root=" +
                      URL_Encode(root)+  "\">decide</a>";
                body.append("<tr>")
                    .append("<td valign=top>" + operation + "</td>")
                    .append("<td valign=top>" + machine + "</td>")
                    .append("<td valign=top>" + root + "</td>")
                    .append("<td valign=top>" + status + "</td>")
                    .append("<td valign=top>" + discid + "</td>")
                    .append("<td valign=top>" + disclabel + "</td>")
                    .append("<td valign=top align=right>" + files + "</td>")
                    .append("<td valign=top align=right>" + mb + "</td>")
                    .append("<td valign=top align=right>" + gb + "</td>")
                    .append("</tr>\n");
            }
            rs.close();
        } catch (SQLException sqle) { do_sql_exception(logger, sqle); }
        }
        body.append("</table>\n");
        return body.toString();
    }

    /**
     * Fills the same template placeholders as the search page, in the same order, with an empty
     * _STATUS_.
     */
    public byte[] make_page(HttpServletRequest req)
      throws ServletException, IOException
    {
        String body = do_status();
        String header = make_header("Status");
        String title  = "Status";
        String footer = make_footer();

        String out_page;
        { 
            out_page = page;                      
            out_page = net.os10000.bldsys.mod_webserver.Server.replace(out_page, "_HEADER_", header); 
            out_page = net.os10000.bldsys.mod_webserver.Server.replace(out_page, "_FOOTER_", footer); 
            out_page = net.os10000.bldsys.mod_webserver.Server.replace(out_page, "_TITLE_", title); 
            out_page = net.os10000.bldsys.mod_webserver.Server.replace(out_page, "_BODY_", body); 
            out_page = net.os10000.bldsys.mod_webserver.Server.replace(out_page, "_PAGE_", title); 
            out_page = net.os10000.bldsys.mod_webserver.Server.replace(out_page, "_STATUS_", "");
        }
        return out_page.getBytes();
    }
}
