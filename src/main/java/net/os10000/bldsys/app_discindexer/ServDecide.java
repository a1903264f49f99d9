/*
 * Builds the page shown after a root has been scanned, so the user can decide what to do with the
 * pending set. It summarises the root's rows in incoming and lists each stored disc name recorded
 * under the same disc id as an overwrite link to store.html. It also offers a form to store the
 * set under a chosen name and a link to cancel.html to discard it. make_page is overridden so the
 * body depends on the root request parameter, not on the URI.
 */
package net.os10000.bldsys.app_discindexer;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import net.os10000.bldsys.lib_logger.Logger;

public class ServDecide extends Serv {

  Connection con;
  PreparedStatement pdetails;
  PreparedStatement poptions;

  protected static final String pp = "net.os10000.bldsys.app_discindexer.ServDecide.";

  public ServDecide(Logger logger, Connection con, String jar_prefix) {
    super(logger, jar_prefix, "Decide", "_TITLE_");
    this.con = con;
    try {
      // pdetails gives the count and byte sum of pending rows per disc id for one root. poptions
      // gives the stored disc names, with file counts, for one disc id.
      pdetails = con.prepareStatement("select i.discid, count(*) as files, sum(i.size) as total from incoming i where i.root=? group by i.discid");
      poptions = con.prepareStatement("select distinct f.discname, count(*) as cnt from files f where f.discid=? group by f.discname order by f.discname");
    } catch (SQLException sqle) {
      do_sql_exception(logger, sqle);
    }
  }

  /**
   * Escapes the five HTML-special characters so values can be placed in text and in quoted
   * attributes. For example, a<b becomes a&lt;b, and null stays null.
   */
  static String html_escape(String x) {
    if (x == null)
      return null;
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < x.length(); i++) {
      char c = x.charAt(i);
      switch (c) {
      case '&': sb.append("&amp;"); break;
      case '<': sb.append("&lt;"); break;
      case '>': sb.append("&gt;"); break;
      case '"': sb.append("&quot;"); break;
      case '\'': sb.append("&#39;"); break;
      default: sb.append(c);
      }
    }
    return sb.toString();
  }

  String make_form(String root, String discname) {
    // root is URL-encoded in the hidden field, while discname is HTML-escaped as the text field's
    // initial value.
    return "<form action=\"../operations/store.html\" method=\"post\" enctype=\"application/x-www-form-urlencoded\"><input type=\"hidden\" name=\"root\" value=\"" + URL_Encode(root) + "\"></input>" +
      "<input type=\"text\" name=\"discname\" value=\"" + html_escape(discname) + "\"></input>" +
      "<input type=\"submit\" name=\"s\" value=\"store\"></input></form>";
  }

  String do_decide(String root) {
    StringBuffer body = new StringBuffer();
    try {
      String discid = "";
      String disclabel = "";
      String files = "";
      String bytes = "";
      String discname = "";
      pdetails.setString(1, root);
      ResultSet rs = pdetails.executeQuery();
      // Only the first disc id row is shown. If the root has no pending rows, discid stays "" and
      // the options query below searches for "".
      if (rs.next()) {
	body.append("You have scanned the following item:\n\n<ul>");
	discid = rs.getString(1);
	body.append("<li>Disc ID: " + html_escape(discid) + "</li>");
	// The label is the platform's display name for the root directory, not a value from the
	// database.
	disclabel = get_disclabel(new File(root));
	body.append("<li>Disc Label: " + html_escape(disclabel) + "</li>");
	files = Integer.toString(rs.getInt(2));
	body.append("<li>File Count: " + files + "</li>");
	// The byte total gets locale grouping, so 1048576 shows as "1,048,576".
	bytes = format_long(rs.getLong(3));
	body.append("<li>Total Bytes: " + bytes + "</li>");
	body.append("</ul>\n<br>\n\n");
      }
      body.append("You have the following options:\n\n<ul>");
      poptions.setString(1, discid);
      rs = poptions.executeQuery();
      // Each stored name gives one overwrite link. For example, the name "backup" with 120 files
      // reads "overwrite stored set (120 files) by the name of 'backup'".
      while (rs.next()) {
	discname = rs.getString(1);
	files = Integer.toString(rs.getInt(2));
	body.append("<li><a href=\"../operations/store.html?root=" + URL_Encode(root) + 
		    "&discname=" + URL_Encode(discname) + 
		    "\">" + "overwrite stored set (" + files + " files) by the name of '" + html_escape(discname) + "' with the new set" + "</a>" + "</li>\n");
      }
      rs.close();
      // The form is prefilled from partname.txt only when root is among the currently listed
      // roots, and the roots are listed again on every request.
      discname = my_roots.get_roots().contains(root) ? get_discname(root) : "";
      body.append("<li>store the new set into the repository under the following name (possibly overwriting): " +
		  make_form(root, discname) + "</li>\n");
      body.append("<li><a href=\"../operations/cancel.html?root=" + URL_Encode(root) + "\">" +
		  "discard this new set." +
		  "</a></li>\n");
    } catch (SQLException sqle) {
      // An SQL error is logged, and the partial body is still closed and returned.
      do_sql_exception(logger, sqle);
    } 
    body.append("</ul>\n");
    return body.toString();
  }

  @Override
  public byte[] make_page(HttpServletRequest req) throws ServletException, IOException {
    String[] r = req.getParameterValues("root");
    // Only the first root value is used. A missing root gives null, which URL_Decode passes
    // through unchanged.
    String root = r == null ? null : r[0];
    String body = do_decide(URL_Decode(root));
    // The title is always "Decide", whatever the URI, and the substitutions run in the same order
    // as in Serv.render_page.
    String header = make_header("Decide");
    String title = "Decide";
    String footer = make_footer();
    String out_page = page;
    out_page = net.os10000.bldsys.mod_webserver.Server.replace(out_page, "_HEADER_", header);
    out_page = net.os10000.bldsys.mod_webserver.Server.replace(out_page, "_FOOTER_", footer);
    out_page = net.os10000.bldsys.mod_webserver.Server.replace(out_page, "_TITLE_", title);
    out_page = net.os10000.bldsys.mod_webserver.Server.replace(out_page, "_BODY_", body);
    out_page = net.os10000.bldsys.mod_webserver.Server.replace(out_page, "_PAGE_", title);
    out_page = net.os10000.bldsys.mod_webserver.Server.replace(out_page, "_STATUS_", "");
    return out_page.getBytes();
  }

}
