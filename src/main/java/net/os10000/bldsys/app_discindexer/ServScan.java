/*
 * Indexes one root directory on a background thread. It lists every readable file into the
 * incoming table and reuses hashes already recorded in files for the same disc id, name and size.
 * It then hashes the remaining files, largest first, until a gigabyte budget is spent. service
 * builds and starts one Scanner per request: its constructor resets the status row and clears old
 * incoming rows, and run walks the tree, hashes, merges incoming_h results back into incoming and
 * marks the root 'scanned'. Progress goes to the status table's files, mb and gb columns and to
 * the title of a small Swing window.
 */
package net.os10000.bldsys.app_discindexer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.NumberFormat;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JRootPane;

import net.os10000.bldsys.lib_logger.Logger;
import net.os10000.bldsys.mod_hash.Hash;

public class ServScan extends Serv
{
    /**
     * Connection handed to every Scanner; run also uses the same object as the lock for its final
     * merge.
     */
    Connection con;

    /**
     * Each instance handles one scan of one root on its own thread; its counters, the reused read
     * buffer and the insert statement pstmt are plain unsynchronized fields.
     */
    public class Scanner implements Runnable
    {
        Logger        logger;
        Connection    con;
        /**
         * maxhash is the hashing budget in bytes, scaled from gigabytes in the constructor; hashed
         * is the running byte total over all files hashed so far, which hash_files compares
         * against it.
         */
        long          maxhash, hashed;
        int           filecount;
        String        machine, root, discid;
        /**
         * Ends up as the insert into incoming used by scan_file; the constructor first reuses the
         * variable for two other statements.
         */
        PreparedStatement pstmt;

        /**
         * Writes the hashed megabyte count only when it is a multiple of 32: 33,554,432 bytes
         * gives mb 32 and is written, 40 MiB gives 40 and is skipped. It is called after every 8
         * KiB read, so it writes on each read while the count sits on such a multiple, including
         * the whole first megabyte (mb 0).
         */
        public void set_mb() {
            int mb = (int)(hashed >> 20);
            if (mb % 32 != 0) return;
            try {
                PreparedStatement fcps;
                fcps = con.prepareStatement("update status set mb=? where machine=? and root=?");
                fcps.setInt(1, mb);
                fcps.setString(2, machine);
                fcps.setString(3, root);
                fcps.executeUpdate();
                fcps.close();
                // Commits the whole connection, so incoming inserts still pending are committed
                // here too.
                con.commit();
            } 
            catch (SQLException e) { do_sql_exception(logger, e); }
        }

        /**
         * Records the requested budget in gigabytes; called once from the constructor, before the
         * value is scaled to bytes.
         */
        public void set_gb(int gb) {
            try {
                PreparedStatement fcps;
                fcps = con.prepareStatement("update status set gb=? where machine=? and root=?");
                fcps.setInt(1, gb);
                fcps.setString(2, machine);
                fcps.setString(3, root);
                fcps.executeUpdate();
                fcps.close();
                con.commit();
            } 
            catch (SQLException e) { do_sql_exception(logger, e); }
        }

        Hash h = null;
        byte[] buf = null;
        /**
         * Hashes the whole file in 8 KiB reads and returns the string from Hash.close, or null
         * after logging if the file cannot be opened or read. Every byte read is added to hashed,
         * which is what stops hash_files at the budget; to_hash is only the preformatted budget
         * shown in the title.
         */
        public String get_hash(String fn, String to_hash) {
            // Hash and buffer are created on first use and kept for later files; reset clears the
            // previous file's state.
            if (buf == null) {
                h   = new Hash();
                buf = new byte[8192];
            }
            h.reset();
            // Bare file name, for the window title.
            String ap = fn.substring(fn.lastIndexOf(File.separatorChar)+1);
            try (FileInputStream fis = new FileInputStream(fn))
            {
                int bytes = fis.read(buf);
                int block = 0;
                while (bytes > -1) {
                    hashed += bytes;
                    set_mb();
                    block++;
                    // Refreshes the title every 1024 blocks; block / 128 equals megabytes of this
                    // file only when each read filled the 8192-byte buffer (1024 × 8 KiB = 8 MiB,
                    // shown as 8).
                    if (block % 1024 == 0) {
                        String hashed_mb = NumberFormat.getInstance().format(hashed / 1024L / 1024L);
                        jf.setTitle("hashing " + ap + 
                                                  " (" + Integer.toString(block / 128) +
                                                  "mb / " + hashed_mb +
                                                  "mb / " + to_hash + "gb)");
                    }
                    h.update(buf, 0, bytes);
                    bytes = fis.read(buf);
                }
            }
            catch (Exception e) { logger.log_stacktrace(e); return null; }
            return h.close();
        }

        public void set_filecount(int c) {
            try {
                PreparedStatement fcps;
                fcps = con.prepareStatement("update status set files=? where machine=? and root=?");
                fcps.setInt(1, c);
                fcps.setString(2, machine);
                fcps.setString(3, root);
                fcps.executeUpdate();
                fcps.close();
                con.commit();
            } 
            catch (SQLException e) { do_sql_exception(logger, e); }
        }

        /**
         * Inserts one incoming row with path, length, modification time and a null hash, which run
         * fills in later. Every 100th file also updates the status count, and that update's commit
         * commits the inserts made so far.
         */
        public void scan_file(File d) {
            if (++filecount % 100 == 0) set_filecount(filecount);
            try {
                String ap = d.getAbsolutePath();
                pstmt.setString(1, root);
                pstmt.setString(2, discid);
                pstmt.setString(3, ap);
                pstmt.setLong(4, d.length());
                pstmt.setLong(5, d.lastModified());
                pstmt.setString(6, null);
                pstmt.executeUpdate();
            } catch (SQLException e) { do_sql_exception(logger, e); }
        }

        /**
         * An entry whose absolute path contains either string anywhere is skipped; a skipped
         * directory is not descended into.
         */
        public final String[] ignores = { "\\RECYCLER", "System Volume Information" };

        /**
         * Walks the tree depth first by recursion. listFiles returns null for a directory that
         * cannot be listed; that is logged and skipped rather than ending the scan.
         */
        public void scan_dir(File d) {
            File[] entries = d.listFiles();
            if (entries == null) { logger.logln("cannot list: " + d.getAbsolutePath()); return; }
            int i, j = entries.length;
            for (i=0;i<j;i++) {
                File e = entries[i];
                String ap = e.getAbsolutePath();
                {
                    boolean ignore = false;
                    int k, l = ignores.length;
                    for (k=0;k<l;k++)
                        if (ap.indexOf(ignores[k]) > -1) {
                            ignore = true;
                            // Setting k to l ends the loop after the first match.
                            k=l;
                        }
                    if (ignore) {
                        logger.logln("ignoring: " + ap);
                        continue;
                    }
                }
                // Unreadable entries are logged and skipped, so they never reach incoming.
                if (!e.canRead()) {
                    logger.logln("cannot read: " + ap);
                    continue;
                } 
                if (e.isFile()) scan_file(e);
                else if (e.isDirectory()) { 
                    jf.setTitle("scanning " + ap);
                    scan_dir(e);
                }
                else logger.logln("strange directory entry: " + ap);
            }
        }

        /**
         * Hashes this disc's files whose hash is still null, largest first, until hashed reaches
         * maxhash. The budget is checked before each file, so the last file can overshoot it: with
         * a 1 GiB budget and 900 MiB already hashed, a 500 MiB file is still hashed, ending at 1.4
         * GiB. A budget of 0 hashes nothing. Results go to incoming_h, and run copies them into
         * incoming.
         */
        public void hash_files() {
            String to_hash = NumberFormat.getInstance().format(maxhash / 1024L / 1024L / 1024L);
            try {
                String sql;
                sql = "insert into incoming_h values ( ?, ?, ?, ?, ?, ? )";
                PreparedStatement pstmt_i = con.prepareStatement(sql);
                sql = "select root, discid, filename, size, ts from incoming where discid = ? and hash is null " +
                      "order by size desc";
                PreparedStatement pstmt_l = con.prepareStatement(sql);
                pstmt_l.setString(1, discid);
                ResultSet rs = pstmt_l.executeQuery();
                while (hashed < maxhash && rs.next()) {
                    String filename = rs.getString(3);
                    String hash = get_hash(filename, to_hash);
                    pstmt_i.setString(1, rs.getString(1));
                    pstmt_i.setString(2, rs.getString(2));
                    pstmt_i.setString(3, filename);
                    pstmt_i.setLong(4, rs.getLong(4));
                    pstmt_i.setLong(5, rs.getLong(5));
                    pstmt_i.setString(6, hash);
                    pstmt_i.executeUpdate();
                }
                rs.close();
                // Final progress write; set_mb skips it unless the total lands on a multiple of 32
                // MiB.
                set_mb();
            }
            catch (SQLException sqle) { do_sql_exception(logger, sqle); }
        }

        /**
         * size is the budget in gigabytes; if it is missing or not a number, the parse failure is
         * logged and 10 is kept. For size "45", gb is set to 45 and maxhash becomes 45 × 2^30 =
         * 48,318,382,080 bytes.
         */
        public Scanner(Logger logger, Connection con,
                       String machine, String root, String discid, String size) {
            this.logger = logger;
            this.con = con;
            this.machine = machine;
            this.root = root;
            this.discid = discid;
            this.filecount = 0;
            this.hashed = 0L;
            this.maxhash = 10L;
            try { 
                this.maxhash = Long.parseLong(size);
            } catch (Exception e) { logger.log_stacktrace(e); }
            // Stored before scaling, so the gb column holds gigabytes.
            set_gb((int)this.maxhash);
            this.maxhash *= 1024L * 1024L * 1024L;

            try {
                // This reset matches on root alone, not on machine.
                pstmt = con.prepareStatement("update status set status='scanning', files=0 where root=?");
                pstmt.setString(1, root);
                pstmt.executeUpdate();
                // Old incoming rows for this disc id are removed so the scan starts empty; none of
                // this is committed until run starts.
                pstmt = con.prepareStatement("delete from incoming where discid=?");
                pstmt.setString(1, discid);
                pstmt.executeUpdate();
                pstmt = con.prepareStatement("insert into incoming values ( ?, ?, ?, ?, ?, ? )");
            } catch (SQLException e) { do_sql_exception(logger, e); }
        }

        JFrame jf;
        JLabel jl;
        /**
         * Runs the stages in order: commit the constructor's changes, open the progress window,
         * walk the tree, copy known hashes from files, hash the rest within budget, merge
         * incoming_h, mark the root 'scanned', close the window.
         */
        public void run() {
            try { con.commit(); }
            catch (SQLException e) { do_sql_exception(logger, e); }
            jf = new JFrame(root);                                             
            jf.getRootPane().setWindowDecorationStyle(JRootPane.QUESTION_DIALOG);       
            // A filler 500 pixels wide and zero high sets the window's width so the title carrying
            // the progress has room.
            Dimension d = new Dimension(500, 0);
            jf.getContentPane().add(new Box.Filler(d, d, d), BorderLayout.CENTER);
            jf.pack();
            jf.setVisible(true);
            scan_dir(new File(root));
            set_filecount(filecount);
            try (Statement stmt = con.createStatement()) {
                String sql;
                // Sets each incoming row's hash from files rows with the same disc id, filename
                // and size, using max when several match. Unmatched rows get null, the value they
                // already had, which leaves them for hash_files.
                sql = "update incoming set hash = " +
                           "(select max(f.hash) from files f where " +
                           "f.discid=incoming.discid and " +
                           "f.filename=incoming.filename and " +
                           "f.size=incoming.size)";
                stmt.executeUpdate(sql);
                con.commit();
            } 
            catch (SQLException sqle) { do_sql_exception(logger, sqle); }
            hash_files();
            synchronized (con) { // not while the status page rebuilds the status rows
            try (Statement stmt = con.createStatement()) {
                String q, sql;
                q = "(select max(h.hash) from incoming_h h where " +
                        "h.discid=incoming.discid and " +
                        "h.filename=incoming.filename and " +
                        "h.size=incoming.size) ";
                // Repeating the subquery in the WHERE keeps the hash copied from files on rows
                // that have no entry in incoming_h, instead of resetting it to null.
                sql = "update incoming set hash = " + q + " where " + q + " is not null";
                stmt.executeUpdate(sql);
                // Final file count and 'scanned' state go into the same commit as the merged
                // hashes.
                PreparedStatement scnd = con.prepareStatement("update status set files=?, status='scanned' " +
                                                              "where machine=? and root=?");
                scnd.setInt(1, filecount);
                scnd.setString(2, machine);
                scnd.setString(3, root);
                scnd.executeUpdate();
                scnd.close();
                con.commit();
            } 
            catch (SQLException e) { do_sql_exception(logger, e); }
            }
            jf.dispose();
            jl = null;
            jf = null;
        }
    }

    /**
     * Creates incoming and incoming_h with identical columns; any failure, such as the table
     * already existing, is ignored, and the second create still runs on the same statement.
     */
    public ServScan(Logger logger, Connection con, String jar_prefix)
    {
        super(logger, jar_prefix, "Scan", "_TITLE_");

        this.con = con;
        Statement stmt = null;
        try {
            stmt = con.createStatement();
            stmt.executeUpdate("create table incoming ( " +
                              "root varchar(100), discid varchar(100), filename varchar(1000), " +
                              "size bigint, ts bigint, hash varchar(300) )");
            con.commit();
        } catch (SQLException e) { }
        try {
            stmt.executeUpdate("create table incoming_h ( " +
                              "root varchar(100), discid varchar(100), filename varchar(1000), " +
                              "size bigint, ts bigint, hash varchar(300) )");
            con.commit();
        } catch (SQLException e) { }
    }

    /**
     * Starts a scan of the root parameter and redirects to the status page at once, without
     * waiting for the scan thread. GET and POST start a scan, HEAD only redirects, and other
     * methods get 501. Only the first value of each parameter is used.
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
        String[] s = req.getParameterValues("size");
        String size = s == null ? null : s[0];
        // A missing root is only logged; the redirect still happens.
        if (r == null) {
            logger.logln("error: attempt to scan root null!");
        } else if (!headOnly) {
            // The disc id is looked up when the request arrives and stays fixed for the whole
            // scan.
            String discid = my_roots.get_discid(root);
            new Thread(new Scanner(logger, con, machine_name, root, discid, size)).start();
        }
        res.sendRedirect("../operations/status.html");
    }
}
