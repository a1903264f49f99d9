/*
 * Lists drive roots on Windows and reads a drive's volume serial number as its disc id. Setup
 * writes a batch file that runs vol for one drive and redirects the output to a text file.
 * get_discid runs that batch, waits for it, then parses the text file. The command and the file
 * name are static, set once on first construction, and shared by all instances.
 */
package net.os10000.bldsys.app_discindexer;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Vector;

import net.os10000.bldsys.lib_logger.Logger;
import net.os10000.bldsys.lib_properties.Properties;

public class RootsWindows implements Roots {

  Logger logger;

  public RootsWindows(Logger logger) {
    this.logger = logger;
    // Read buffer reused by every get_discid call.
    buf = new char[4096];
    init_discid_cmd(logger);
  }

  public static String discid_cmd = null;
  public static String discid_fn = "";

  public static void init_discid_cmd(Logger logger) {
    if (discid_cmd == null) {
      String default_dir = System.getProperty("user.dir") + File.separator;
      String discid_bat = default_dir + "vol.bat";
      Class cls = RootsWindows.class;
      // Both settings fall back to files in the working directory, and the batch file is always
      // written to vol.bat there, even when discid_cmd is overridden.
      discid_cmd = Properties.get(cls, "discid_cmd", "cmd.exe /c \"" + discid_bat + "\"");
      discid_fn = Properties.get(cls, "discid_fn", default_dir + "vol.txt");
      try {
	FileWriter fw = new FileWriter(discid_bat);
	// %1 receives the drive argument, such as "C:", that get_discid appends to the command.
	fw.write("vol %1 > \"" + discid_fn + "\"\r\n");
	fw.close();
      } catch (Exception e) {
	logger.log_stacktrace(e);
      }
    }
  }

  public Vector get_roots() {
    Vector v = new Vector();
    // Each root path looks like "C:\".
    File[] r = File.listRoots();
    int j = r.length;
    for (int i = 0; i < j; i++) 
      v.add(r[i].getPath());
    return v;
  }

  char[] buf = null;

  public String get_discid(String x) {
    String res = "";
    try {
      // Only the first two characters are passed, so "C:\" becomes "C:". waitFor makes sure the
      // output file is written before it is read.
      Runtime.getRuntime().exec(discid_cmd + " " + x.substring(0, 2)).waitFor();
      StringBuffer sb = new StringBuffer();
      FileReader fr = new FileReader(discid_fn);
      int bytes = fr.read(buf);
      while (bytes > -1) {
	sb.append(buf, 0, bytes);
	bytes = fr.read(buf);
      }
      fr.close();
      res = sb.toString();
      // The offsets 14 and 24 are the lengths of the two marker strings, so only the text after
      // the marker is kept. If neither marker appears, the result is empty.
      if (res.indexOf("seriennummer: ") > -1) 
	res = res.substring(res.indexOf("seriennummer: ") + 14);
      else if (res.indexOf("Volume Serial Number is ") > -1)
	res = res.substring(res.indexOf("Volume Serial Number is ") + 24);
      else
	res = "";
      // Strips the line breaks so the serial is returned as a single line.
      res = res.replaceAll("[\r\n]", "");
    } catch (Exception e) {
      // On any failure, including a root shorter than two characters, the result stays empty.
      logger.log_stacktrace(e);
    }
    return res;
  }

}
