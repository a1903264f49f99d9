/*
 * Integration tests for the disc indexer. They run the program once against a temporary folder of
 * fake disc roots and its own Derby database, then use every page over HTTP. Before each test the
 * tables are emptied and every root is set back to idle through the SQL page itself, so sets
 * stored by one test never reach another. The helpers scan, store and scan_and_store follow the
 * same requests the web forms send.
 */
package net.os10000.bldsys.app_discindexer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.os10000.bldsys.lib_logger.Logger;
import net.os10000.bldsys.lib_properties.Properties;

/** Starts the program once, as Server.main does, and uses its pages over HTTP. */
class ServerTest {

  static final String HELLO_MD5 = "b1946ac92492d2347c6235b4d2611184"; // md5sum of "hello\n"
  static final String WORLD_MD5 = "cf614f7aada88444686710f7f5cc8ba2"; // md5sum of "world!\n"

  /**
   * The folder holding one subfolder per disc root, filled by start.
   */
  static Path roots;
  static String base;
  static HttpClient http = HttpClient.newHttpClient();

  @BeforeAll
  static void start() throws Exception {
    Path dir = Files.createTempDirectory("discindexer");
    roots = dir.resolve("roots");
    // Fixture sizes: a.txt 6 bytes and sub/b.dat 7, so discA holds 2 files and 13 bytes.
    write("discA/a.txt", "hello\n");
    write("discA/sub/b.dat", "world!\n");
    // discB has c.txt (6 bytes, same content as a.txt), d.bin (300) and partname.txt (7), so 3
    // files and 313 bytes. Its duplicates are sizes 6 and 7, and one hash.
    write("discB/c.txt", "hello\n");
    write("discB/d.bin", "x".repeat(300));
    write("discB/partname.txt", "Holiday");
    int port;
    // Binding port 0 yields a free port, and the socket is closed at once so the program can bind
    // it.
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    Path settings = dir.resolve("app_discindexer.properties");
    // Each key is the class name, a dot and the key, the form in which Properties.get looks
    // settings up.
    Files.writeString(settings, String.join("\n",
        "net.os10000.bldsys.app_discindexer.RootsUnix.roots_path=" + roots,
        "net.os10000.bldsys.mod_webserver.Server.port=" + port,
        "net.os10000.bldsys.DB.Connection.cloudscape_home=" + dir.resolve("db"),
        "net.os10000.bldsys.DB.Connection.cloudscape_directory=" + dir.resolve("db")));
    // Loaded before main so that the program reads these values, not the defaults, while it
    // starts.
    Properties.load(settings.toString());
    Server.main(new String[0]);
    base = "http://localhost:" + port;
  }

  @BeforeEach
  void nothingStoredAllIdle() throws Exception {
    // Each reset goes through the SQL page's update mode, just as a user would send it.
    sql("update", "delete from files", 5);
    sql("update", "delete from incoming", 5);
    sql("update", "delete from incoming_h", 5);
    sql("update", "update status set status='idle'", 5);
  }

  // -- helpers ----------------------------------------------------------------------------------------

  static void write(String name, String content) throws Exception {
    // createDirectories makes folders such as discA/sub as needed.
    Path p = roots.resolve(name);
    Files.createDirectories(p.getParent());
    Files.writeString(p, content);
  }

  static String enc(String x) {
    return URLEncoder.encode(x, StandardCharsets.UTF_8);
  }

  static String root(String disc) {
    return roots.resolve(disc).toString();
  }

  static HttpResponse<String> request(String path, String type, String body) throws Exception {
    // Without a body the request is a GET; with one it is a POST carrying the given content type.
    HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path));
    if (body != null)
      b.header("Content-Type", type).POST(HttpRequest.BodyPublishers.ofString(body));
    return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
  }

  static String get(String path) throws Exception {
    return request(path, null, null).body();
  }

  static String post(String path, String form) throws Exception {
    return request(path, "application/x-www-form-urlencoded", form).body();
  }

  static String sql(String tpe, String statement, int lines) throws Exception {
    // tpe chooses between "execute" and "update", and lns bounds how many result rows the page
    // shows.
    return post("/operations/sql.html", "sql=" + enc(statement) + "&tpe=" + tpe + "&lns=" + lines);
  }

  static String status_of(String disc) throws Exception {
    // This captures the cell after the root's path on the status page. Pattern.quote keeps
    // characters in the temporary path from acting as regex syntax, and the result is null when
    // the root isn't listed.
    Matcher m = Pattern.compile(Pattern.quote(root(disc)) + "</td><td valign=top>(\\w+)</td>")
        .matcher(get("/operations/status.html"));
    return m.find() ? m.group(1) : null;
  }

  /** Starts a scan from the status page's link and waits until the root shows "scanned". */
  static void scan(String disc, String size) throws Exception {
    get("/operations/status.html");
    get("/operations/scan.html?root=" + enc(root(disc)) + "&size=" + size);
    // The status page is polled every 200 ms for up to 30 seconds before the test fails.
    long until = System.currentTimeMillis() + 30000;
    while (!"scanned".equals(status_of(disc))) {
      assertTrue(System.currentTimeMillis() < until, disc + " was not scanned in time");
      Thread.sleep(200);
    }
  }

  /** Stores a scanned root as the decide page's form does. */
  static void store(String disc, String discname) throws Exception {
    // The root is URL-encoded twice, so after the form is decoded the server still receives it
    // encoded once.
    post("/operations/store.html", "root=" + enc(enc(root(disc))) + "&discname=" + enc(discname) + "&s=store");
  }

  static void scan_and_store(String disc, String discname) throws Exception {
    scan(disc, "1");
    store(disc, discname);
  }

  static int rows(String page) {
    // The page is split on "<tr><td" with limit -1, which keeps trailing pieces. Two matches give
    // 3 pieces, so the result is 2.
    return page.split("<tr><td", -1).length - 1;
  }

  static String list_row(String discname, String discid) {
    // The name and id cells of one set on the list page, including the id's link to its details.
    return "<td valign=top>" + discname + "</td><td valign=top><a href=\"../operations/details.html?lines=1000&discname="
        + discname + "&discid=" + discid + "\">" + discid + "</a></td>";
  }

  // -- each page over HTTP ---------------------------------------------------------------------------

  @Test
  void start_redirects_to_status_and_serves_jar_files() throws Exception {
    HttpResponse<String> r = request("/", null, null);
    // "/" answers 302, pointing to the status page.
    assertEquals(302, r.statusCode());
    assertTrue(r.headers().firstValue("Location").get().endsWith("/operations/status.html"));
    // format.css is served through the /jar/ mapping.
    assertTrue(get("/jar/format.css").contains("body"));
  }

  @Test
  void status_lists_each_root_with_scan_links() throws Exception {
    String page = get("/operations/status.html");
    for (String disc : new String[] {"discA", "discB"}) {
      // Every root starts out idle, with the folder name shown as its disc.
      assertTrue(page.contains(root(disc) + "</td><td valign=top>idle</td><td valign=top>" + disc + "</td>"));
      assertTrue(page.contains("<a href=\"../operations/scan.html?root=" + enc(root(disc)) + "&size=10\">[10gb]</a>"));
    }
    scan("discA", "1");
    // Marks discB as scanning by hand, as if a scan were running when the program stopped.
    sql("update", "update status set status='scanning' where root='" + root("discB") + "'", 5);
    // a restart makes the status page anew on a new connection
    Connection con = net.os10000.bldsys.DB.Connection.get_con();
    // A second ServStatus is built on a fresh connection and committed, just as a restart would.
    con.setAutoCommit(false);
    new ServStatus(new Logger("restart"), con, "net/os10000/bldsys/app_discindexer/data");
    con.commit();
    con.close();
    assertEquals("scanned", status_of("discA"), "a finished scan outlives a restart");
    // A restart keeps a finished scan but turns a scan cut off mid-run back into idle.
    assertEquals("idle", status_of("discB"), "a scan that the restart ended can be started again");
  }

  @Test
  void scan_counts_files_and_stores_their_md5() throws Exception {
    scan("discA", "1");
    // After the root's cell come its status, two cells that are skipped, and then the file count:
    // 2 for discA.
    assertTrue(get("/operations/status.html").matches(
        "(?s).*" + Pattern.quote(root("discA")) + "</td><td valign=top>scanned</td>(<td[^>]*>[^<]*</td>){2}"
        + "<td valign=top align=right>2</td>.*"));
    store("discA", "A");
    String details = get("/operations/details.html?lines=1000&discid=discA");
    // a.txt is listed with its 6 bytes.
    assertTrue(details.contains("a.txt</td><td valign=top align=right>6</td>"));
    assertTrue(details.matches("(?s).*a\\.txt</td>.*<pre>" + HELLO_MD5 + "</pre>.*"));
    assertTrue(details.matches("(?s).*b\\.dat</td>.*<pre>" + WORLD_MD5 + "</pre>.*"));
    // discC is a link to a folder that doesn't exist, so it cannot be listed, yet its scan still
    // reaches "scanned". The link is deleted afterwards.
    Path unmounted = Files.createSymbolicLink(roots.resolve("discC"), roots.resolveSibling("unmounted"));
    scan("discC", "1");
    assertTrue(get("/operations/status.html").contains(root("discC") + "</td><td valign=top>scanned</td>"), "a root that cannot be listed");
    Files.delete(unmounted);
  }

  @Test
  void decide_shows_the_scan_and_offers_overwrite_once_stored() throws Exception {
    scan("discB", "1");
    String decide = "/operations/decide.html?root=" + enc(root("discB"));
    String page = get(decide);
    assertTrue(page.contains("<li>Disc ID: discB</li>"));
    assertTrue(page.contains("<li>File Count: 3</li>"));
    // 313 is 6 for c.txt, plus 300 for d.bin, plus 7 for partname.txt.
    assertTrue(page.contains("<li>Total Bytes: 313</li>"));
    assertTrue(page.contains("name=\"discname\" value=\"Holiday\""), "name from partname.txt in the root");
    // Before anything is stored there is nothing to overwrite.
    assertFalse(page.contains("overwrite stored set"));
    store("discB", "B");
    scan("discB", "1");
    // Once the scan is stored as B, rescanning offers to overwrite that set of 3 files.
    assertTrue(get(decide).contains("overwrite stored set (3 files) by the name of 'B'"));
  }

  @Test
  void store_puts_the_files_under_the_name_and_idles_the_root() throws Exception {
    scan_and_store("discA", "Backup A");
    // Storing sets the root back to idle.
    assertEquals("idle", status_of("discA"));
    String details = get("/operations/details.html?lines=1000&discid=discA");
    assertEquals(2, rows(details));
    // The details show the set's name, then the file's full path under the root.
    assertTrue(details.contains("<td valign=top>Backup A</td><td valign=top>" + root("discA") + "/a.txt</td>"));
  }

  @Test
  void cancel_discards_the_scan() throws Exception {
    scan("discA", "1");
    get("/operations/cancel.html?root=" + enc(root("discA")));
    assertEquals("idle", status_of("discA"));
    // Cancelling leaves nothing to decide on and nothing on the list.
    assertFalse(get("/operations/decide.html?root=" + enc(root("discA"))).contains("Disc ID"));
    assertFalse(get("/operations/list.html").contains("discA"));
  }

  @Test
  void list_shows_each_set_with_files_and_bytes() throws Exception {
    scan_and_store("discA", "A");
    scan_and_store("discB", "B");
    // A different name on the same disc creates a separate set instead of replacing A.
    scan_and_store("discA", "A & Co");
    String page = get("/operations/list.html");
    // A holds 2 files and 13 bytes (6 + 7); B holds 3 files and 313 bytes.
    assertTrue(page.contains(list_row("A", "discA") + "<td valign=top align=right>2</td><td valign=top align=right>13</td>"));
    assertTrue(page.contains(list_row("B", "discB") + "<td valign=top align=right>3</td><td valign=top align=right>313</td>"));
    // The "&" in a set name is escaped in the HTML.
    assertTrue(page.contains("<td valign=top>A &amp; Co</td>"));
  }

  @Test
  void details_by_disc_hash_and_size() throws Exception {
    scan_and_store("discA", "A & Co");
    scan_and_store("discB", "B");
    String by_disc = get("/operations/details.html?lines=1000&discid=discB");
    assertEquals(3, rows(by_disc));
    assertFalse(by_disc.contains("discA/"));
    String by_hash = get("/operations/details.html?lines=1000&hash=" + HELLO_MD5);
    // Only a.txt and c.txt contain "hello\n", so two rows match across both discs.
    assertEquals(2, rows(by_hash));
    assertTrue(by_hash.contains("discA/a.txt") && by_hash.contains("discB/c.txt"));
    assertTrue(by_hash.contains("<td valign=top>A &amp; Co</td><td valign=top>" + root("discA") + "/a.txt</td>"));
    // the duplicates page links sizes padded to 20 characters
    String by_size = get("/operations/details.html?lines=1000&size=" + enc(String.format("%-20s", "7")));
    assertEquals(2, rows(by_size));
    assertTrue(by_size.contains("discA/sub/b.dat") && by_size.contains("discB/partname.txt"));
  }

  @Test
  void remove_deletes_the_set() throws Exception {
    scan_and_store("discA", "A");
    scan_and_store("discB", "B");
    get("/operations/remove.html?discname=A&discid=discA");
    String page = get("/operations/list.html");
    assertFalse(page.contains(list_row("A", "discA")));
    assertTrue(page.contains(list_row("B", "discB")));
  }

  @Test
  void search_finds_matching_files_only() throws Exception {
    scan_and_store("discA", "A");
    scan_and_store("discB", "B");
    // exp is a LIKE pattern; "%.txt" matches a.txt, c.txt and partname.txt.
    String page = post("/operations/search.html", "exp=" + enc("%.txt") + "&s=search");
    assertEquals(3, rows(page));
    assertTrue(page.contains("a.txt") && page.contains("c.txt") && page.contains("partname.txt"));
    assertFalse(page.contains("b.dat") || page.contains("d.bin"));
  }

  @Test
  void duplicates_by_size_and_by_hash() throws Exception {
    scan_and_store("discA", "A");
    scan_and_store("discB", "B");
    // Each duplicate row begins with a count of 2 and then the size.
    String row = "<tr><td valign=top align=right><pre>2</pre></td><td valign=top align=right><pre>";
    String by_size = get("/operations/duplicates.html?tpe=size");
    // Sizes 6 and 7 each occur twice, so there are two rows.
    assertEquals(2, rows(by_size));
    assertTrue(by_size.contains(row + "6</pre>") && by_size.contains(row + "7</pre>"));
    String by_hash = get("/operations/duplicates.html?tpe=hash");
    // Only the "hello\n" content is shared, so there is one row, and it links to the details for
    // that hash.
    assertEquals(1, rows(by_hash));
    assertTrue(by_hash.contains(row + "6</pre></td><td valign=top><pre><a href=\"../operations/details.html?lines=1000&hash="
        + HELLO_MD5 + "\">"));
  }

  @Test
  void dump_writes_one_line_per_file() throws Exception {
    scan_and_store("discA", "A");
    scan_and_store("discB", "B");
    String[] lines = get("/operations/dump.tsv").split("\n");
    // There are 5 files in all. Each line holds six tab-separated fields: disc id, set name, path,
    // size, modification time in milliseconds and hash.
    assertEquals(5, lines.length);
    for (String line : lines)
      assertEquals(6, line.split("\t").length);
    long ts = Files.getLastModifiedTime(roots.resolve("discA/a.txt")).toMillis();
    assertEquals("discA\tA\t" + root("discA") + "/a.txt\t6\t" + ts + "\t" + HELLO_MD5, lines[0]);
  }

  @Test
  void upload_replaces_the_set_and_reports_bad_lines() throws Exception {
    scan_and_store("discA", "A");
    scan_and_store("discB", "B");
    // The first line gives B a single 3-byte file, "broken line" has no tabs, and the two discC
    // lines have no hash.
    String dump = "discB\tB\t/x/only.txt\t3\t1000\tabc\nbroken line\n"
        + "discC\tC\t/x/n1.txt\t5\t1000\tnull\ndiscC\tC\t/x/n2.txt\t5\t1000\tnull\n"; // null: no hash
    String boundary = "----discindexer";
    // A multipart body built by hand, with CRLF line ends and a closing boundary that ends in
    // "--".
    String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"dump\"; filename=\"dump.tsv\"\r\n"
        + "Content-Type: text/tab-separated-values\r\n\r\n" + dump + "\r\n--" + boundary + "--\r\n";
    String page = request("/operations/upload.html", "multipart/form-data; boundary=" + boundary, body).body();
    assertTrue(page.contains("The import of the file has been performed with status: Some Erroneous Lines"));
    String list = get("/operations/list.html");
    // The upload replaced B with its one 3-byte file and left A as it was.
    assertTrue(list.contains(list_row("B", "discB") + "<td valign=top align=right>1</td><td valign=top align=right>3</td>"));
    assertTrue(list.contains(list_row("A", "discA") + "<td valign=top align=right>2</td>"));
    // With c.txt gone, a.txt has no hash partner, and the two discC files have no hash at all.
    assertEquals(0, rows(get("/operations/duplicates.html?tpe=hash")), "files without hash are no duplicates");
  }

  @Test
  void sql_page_queries_updates_and_reports_errors() throws Exception {
    scan_and_store("discA", "A");
    String query = sql("execute", "select extension(filename), format_ts(ts) from files where filename like '%a.txt'", 5);
    // extension() and format_ts() are SQL functions that this database accepts. The timestamp is
    // shown as yyyy-MM-dd HH:mm:ss.
    assertTrue(query.matches("(?s).*<tr><td>\\.txt</td><td>\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d</td></tr>.*"));
    // Two files match, but lns 1 shows only one row.
    assertEquals(1, rows(sql("execute", "select filename from files", 1)), "lns bounds the rows shown");
    // The update page reports the row count, here A's 2 files.
    assertTrue(sql("update", "update files set discname='Z'", 5).contains("result = 2"));
    // A query on a table that doesn't exist shows the error's SQLState.
    assertTrue(sql("execute", "select * from nowhere", 5).contains("SQLState:   42X05"));
    String echo = sql("execute", "select filename from files where size < 10", 5);
    // The echoed statement and the textarea both escape "<", and result cells escape "&".
    assertTrue(echo.contains("<b class=\"bold\">select filename from files where size &lt; 10</b>"));
    assertTrue(echo.contains(">select filename from files where size &lt; 10</textarea>"));
    assertTrue(sql("execute", "values 'Tom & Jerry'", 5).contains("<tr><td>Tom &amp; Jerry</td></tr>"));
  }

  // -- scan and store rules --------------------------------------------------------------------------

  @Test
  void scan_size_limits_hashing_and_rescan_reuses_stored_hashes() throws Exception {
    scan("discA", "0");
    store("discA", "A");
    scan("discB", "0");
    store("discB", "B");
    assertEquals(2, rows(get("/operations/details.html?lines=1000&discid=discA")));
    // With size 0 the files are stored but no hash is computed.
    assertFalse(get("/operations/details.html?lines=1000&discid=discA").contains(HELLO_MD5), "size 0 hashes nothing");
    assertEquals(0, rows(get("/operations/duplicates.html?tpe=hash")), "files without hash are no duplicates");
    scan_and_store("discA", "A");
    // Clearing incoming_h before the size-0 rescan means the hash can only come from the set
    // already stored.
    sql("update", "delete from incoming_h", 5);
    scan("discA", "0");
    store("discA", "A");
    assertTrue(get("/operations/details.html?lines=1000&discid=discA").contains(HELLO_MD5), "hash kept from the stored set");
  }

  @Test
  void store_overwrites_only_the_set_of_that_name_and_disc() throws Exception {
    scan_and_store("discA", "A");
    // Storing again under the same name and disc replaces the set, so it still holds 2 files, not
    // 4.
    scan_and_store("discA", "A");
    scan_and_store("discA", "A2");
    String page = get("/operations/list.html");
    assertTrue(page.contains(list_row("A", "discA") + "<td valign=top align=right>2</td>"));
    assertTrue(page.contains(list_row("A2", "discA") + "<td valign=top align=right>2</td>"));
  }
}
