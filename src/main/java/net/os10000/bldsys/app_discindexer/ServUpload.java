/*
 * Imports a tab-separated dump into the files table through a staging table named upload. The
 * constructor creates that table, ignoring the error when it already exists, and prepares one
 * insert statement that do_upload reuses for every line. do_upload empties the staging table and
 * loads each valid line into it. It then calls delete_from_files to remove every disc named in the
 * staged rows, copies the staged rows into files and commits. make_page calls check_for_upload,
 * which passes only the first uploaded file to do_upload, and shows the upload form when no file
 * arrived.
 */
package net.os10000.bldsys.app_discindexer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import net.os10000.bldsys.lib_logger.Logger;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadBase;

/**
 * A Servlet which imports an uploaded TSV dump into the files table.
 */

public class ServUpload extends Serv {
  /**
   * Commits here are explicit, matching the connection with auto-commit turned off that the
   * application's main sets up.
   */
  Connection con;
  /**
   * Reused for the table creation, the staging delete, the distinct select and the final copy into
   * files.
   */
  Statement stmt;
  PreparedStatement pstmt;

  public ServUpload(Logger logger, Connection con, String jar_prefix) {
    super(logger, jar_prefix, "Upload", "_TITLE_");
    this.con = con;
    // Any SQLException from the create is swallowed, since the table already existing is the
    // expected case on every later start.
    try {
      stmt = con.createStatement();
      stmt.execute(
	"create table upload ( discid varchar(100), discname varchar(100)," +
        " filename varchar(1000), size bigint, ts bigint," +
        " hash varchar(300) )");
      con.commit();
    } catch (SQLException sqle) {
      // Table does already exist.
    }
    try {
      pstmt = con.prepareStatement(
        "insert into upload values ( ?, ?, ?, ?, ?, ? )");
    } catch (SQLException sqle) {
      do_sql_exception(logger, sqle);
    }
  }

  /**
   * Replaces whole discs: for each distinct (discid, discname) pair staged in upload, every files
   * row of that disc is deleted, while rows of discs absent from the dump stay untouched. Nothing
   * is committed here; do_upload commits after the copy that follows.
   */
  public void delete_from_files() {
    try {
      PreparedStatement ps = con.prepareStatement(
	"delete from files where discid=? and discname=?");
      ResultSet rs = stmt.executeQuery(
	"select distinct discid, discname from upload");
      while (rs.next()) {
	String discid = rs.getString(1); ps.setString(1, discid);
	String discname = rs.getString(2); ps.setString(2, discname);
	logger.logln("delete from files" +
	  " where discid='" + discid + "' and discname='" + discname + "'");
	ps.executeUpdate();
      }
      rs.close();
      ps.close();
    } catch (SQLException sqle) {
      do_sql_exception(logger, sqle);
    }
  }

  /**
   * Returns "OK." unless a line was malformed or an error occurred, and a later error overwrites
   * an earlier message. Example: a line with five tabs splits into six fields and is staged, while
   * one with four tabs gives five fields, is logged and skipped, and the import goes on. Because
   * split drops trailing empty strings, a line whose last field is empty also yields five fields
   * and is rejected.
   */
  public String do_upload(FileItem upload) {
    String res = "OK.";
    try {
      try {
	logger.logln("delete from upload");
	// Clears rows left by a previous import so only this file's lines are staged; the commit makes
	// the clear stand even if the import later fails.
	stmt.executeUpdate("delete from upload");
	con.commit();
      } catch (SQLException sqle) {
        do_sql_exception(logger, sqle);
      }
      try (InputStream is = upload.getInputStream()) {
	InputStreamReader isr = new InputStreamReader(is);
	LineNumberReader lnr = new LineNumberReader(isr);
	String line = lnr.readLine();
	logger.logln("begin upload");
	while (line != null) {
	  String[] fields = line.split("\t");
	  if (fields.length == 6) {
	    pstmt.setString(1, fields[0]);
	    pstmt.setString(2, fields[1]);
	    pstmt.setString(3, fields[2]);
	    // A non-numeric size or timestamp throws NumberFormatException, which reaches the outer
	    // catch and ends the import before the delete and copy into files run.
	    pstmt.setLong(4, Long.parseLong(fields[3]));
	    pstmt.setLong(5, Long.parseLong(fields[4]));
	    pstmt.setString(6, fields[5].equals("null") ? null : fields[5]); // dump.tsv writes a missing hash as null
	    pstmt.executeUpdate();
	  } else {
	    res = "Some Erroneous Lines (please refer to log).";
	    logger.logln("line must have 6 fields separated by tabs: " + line);
	  }
	  line = lnr.readLine();
	}
	lnr.close();
	isr.close();
	logger.logln("end upload");
	logger.logln("delete from files");
	// The delete and the copy below run in one transaction and are committed together.
	delete_from_files();
	logger.logln("insert into files");
	stmt.execute(
	  "insert into files"+
	  " select discid, discname, filename, size, ts, hash from upload");
	logger.logln("commit()");
	con.commit();
      } catch (SQLException sqle) {
	res = "Database Error (please refer to log).";
        do_sql_exception(logger, sqle);
      }
    } catch (Exception e) {
      res = "Error (please refer to log).";
      logger.log_stacktrace(e);
    }
    return res;
  }

  /**
   * Returns null when no file part was received, which make_page takes as the cue to show the
   * form. Form fields are only logged. count grows for every file part, so only the first reaches
   * do_upload and any further file is just logged.
   */
  String check_for_upload(HttpServletRequest req) {
    String res = null;
    int count = 0;
    String status = "Failure (please refer to the log)";
    try {
      FileUpload.isMultipartContent(req);
      DiskFileUpload upload = new DiskFileUpload();
      try {
	List items = upload.parseRequest(req);
	for (Iterator iter = items.iterator(); iter.hasNext(); ) {
	  FileItem item = (FileItem) iter.next();
	  if (item.isFormField()) {
	    String name = item.getFieldName();
	    String value = item.getString();
	    logger.logln(
	       "there shouldn't be any fields here, but I got "
	     + "name=" + name + ", value=" + value);
	  } else {
	    if (count++ < 1) {
              status = do_upload(item);
	    } else {
	      logger.logln("there should only be one file!");
	    }
	  }
	}
      } catch (FileUploadBase.InvalidContentTypeException icte) {
	// Not a multipart request, so no file was uploaded.
      }
    } catch (Exception e) {
      logger.log_stacktrace(e);
    }
    if (count > 0) 
      res = 
        "The import of the file has been performed with status: " + status;
    return res;
  }


  String make_upload_form() {
    return
      "<form action=\"upload.html\" method=\"post\"" +
      " enctype=\"multipart/form-data\">" +
      "upload file: " +
      "<input type=\"file\" name=\"dump\"></input>" +
      "<input type=\"submit\" value=\"Upload Dump-File\" />" +
      "</form>\n";
  }

  /**
   * Page to upload a new TSV File.
   */
  @Override
  public byte[] make_page(HttpServletRequest req) 
      throws ServletException, IOException {
    // A null body means nothing was uploaded in this request.
    String body = check_for_upload(req);
    if (body == null) body = make_upload_form();
    String header = make_header("Upload");
    String title = "Upload";
    String footer = make_footer();
    // Fills the placeholders of the inherited page template; _PAGE_ and _TITLE_ both receive the
    // same title.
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
