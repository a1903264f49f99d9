/*
 * Serves the search page: the exp parameter is matched with SQL LIKE against filenames in the
 * files table, and the matching rows are rendered as an HTML table inside the page template. The
 * constructor creates the files table and its indexes and prepares the single query that do_find
 * reuses on every request.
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

public class ServSearch extends Serv
{
    Connection         con;
    /**
     * The one prepared search query, shared by every request.
     */
    PreparedStatement  pstmt;

    protected static final String pp
        = "net.os10000.bldsys.app_discindexer.ServSearch.";

    /**
     * The table and its three indexes are created in one try block, so once the create table
     * fails, for example because the table exists, the index statements are not run either; the
     * failure is ignored.
     */
    public ServSearch(Logger logger, Connection con, String jar_prefix)
    {
        super(logger, jar_prefix, "Search", "_TITLE_");

        this.con = con;
        try {
            Statement stmt = con.createStatement();
            stmt.execute("create table files ( " +
                          "discid varchar(100), discname varchar(100), " +
                          "filename varchar(1000), size bigint, ts bigint, hash varchar(300) )");
            stmt.execute("create index files_discid_discname on files ( discid, discname )");
            stmt.execute("create index files_filename on files ( filename )");
            stmt.execute("create index files_hash on files ( hash )");
        } catch (SQLException e) { }
        try {
            pstmt = con.prepareStatement("select discid, discname, filename, size, ts, hash from files " +
                                         "where filename like ? " +
                                         "order by discname, filename");
        } catch (SQLException sqle) { do_sql_exception(logger, sqle); }
    }

    /**
     * Replaces the five HTML-special characters with entities so stored names and the search text
     * show as plain text: a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;. null is returned as null,
     * which the string concatenation in do_find prints as "null".
     */
    private static String escape_html(String s)
    {
        if (s == null) return null;
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&':  sb.append("&amp;");  break;
                case '<':  sb.append("&lt;");   break;
                case '>':  sb.append("&gt;");   break;
                case '"':  sb.append("&quot;"); break;
                case '\'': sb.append("&#39;");  break;
                default:   sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Builds the result table for one expression. exp is bound unchanged as a LIKE pattern, so the
     * caller supplies the wildcards: "%.iso" lists every filename ending in .iso, and text without
     * % or _ matches only exact names. Rows are sorted by disc name, then filename. On an SQL
     * error the exception is logged and the table is closed with whatever rows were gathered.
     */
    String do_find(String exp)
    {
        StringBuffer body =
            new StringBuffer("<p>You are searching for the expression: " +
                           "<b class=\"bold\">"+ escape_html(exp) + "</b></p>\n");
            body.append("<table>\n")
                .append("<tr><th>ID</th><th>Name</th><th>File</th><th>Size</th><th>TS</th><th>Hash</th><tr>\n");
        try {
            pstmt.setString(1, exp);
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                String discid, discname, file, size, ts, hash;
                discid = rs.getString(1); 
                discname = rs.getString(2);
                file = rs.getString(3);
                size = Long.toString(rs.getLong(4));
                ts = format_ts(rs.getLong(5));
                hash = rs.getString(6);
                // The disc id is URL-encoded inside the details link and HTML-escaped for the link
                // text; size is the raw byte count.
                body.append("<tr>")
                    .append("<td valign=top>"+
                            "<a href=\"../operations/details.html?lines=1000&discid=" + 
                                URL_Encode(discid) + "\">"+
                            escape_html(discid) + "</a></td>")
                    .append("<td valign=top>" + escape_html(discname) + "</td>")
                    .append("<td valign=top>" + escape_html(file) + "</td>")
                    .append("<td valign=top align=right>" + size + "</td>")
                    .append("<td valign=top>" + ts + "</td>")
                    .append("<td valign=top><pre>" + escape_html(hash) + "</pre></td>")
                    .append("</tr>\n");
            }
            rs.close();
        } catch (SQLException sqle) { do_sql_exception(logger, sqle); }
        body.append("</table>\n");
        return body.toString();
    }

    /**
     * Fills the template's placeholders in a fixed order; title is used for both _TITLE_ and
     * _PAGE_, and _STATUS_ is left empty. getBytes encodes with the platform default charset.
     */
    public byte[] make_page(HttpServletRequest req)
      throws ServletException, IOException
    {
        String[] e = req.getParameterValues("exp");
        // Only the first exp value is used; a missing parameter gives null.
        String exp = e == null ? null : e[0];
        String body = do_find(exp);
        String header = make_header("Search");
        String title  = "Search";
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
