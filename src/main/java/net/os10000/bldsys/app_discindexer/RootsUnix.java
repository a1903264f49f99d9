/*
 * Lists scan roots on Unix by running a listing command over one configured directory and
 * prefixing each output line with that directory. A root's disc id is its last path component. The
 * command and the path are static and are set up once through the constructor's call to
 * init_roots_cmd, so every instance shares them.
 */
package net.os10000.bldsys.app_discindexer;

import java.io.File;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Vector;

import net.os10000.bldsys.lib_logger.Logger;
import net.os10000.bldsys.lib_properties.Properties;

public class RootsUnix implements Roots {

  Logger my_logger;
  
  public RootsUnix(Logger logger) {
    my_logger = logger;
    init_roots_cmd();
  }

  /**
   * Stays null until init_roots_cmd runs, and the null check there makes setup happen only once.
   */
  public static String roots_cmd = null;
  public static String roots_path = "";

  public static void init_roots_cmd() {
    if (roots_cmd == null) {
      roots_path = "/mnt/exports/partitions";
      Class cls = RootsUnix.class;
      roots_path = Properties.get(cls, "roots_path", roots_path);
      // Trailing separators are trimmed, so "/data//" becomes "/data" and joined paths get exactly
      // one separator.
      while (roots_path.endsWith(File.separator)) {
	roots_path = roots_path.substring(0, roots_path.length() - 1);
      }
      roots_cmd = "ls " + roots_path + File.separatorChar;
      // The command can be overridden on its own, but get_roots still prefixes roots_path to every
      // line it prints.
      roots_cmd = Properties.get(cls, "roots_cmd", roots_cmd);
    }
  }

  public Vector get_roots() {
    Vector v = new Vector();
    try {
      Process process = Runtime.getRuntime().exec(roots_cmd);
      LineNumberReader lnr = new LineNumberReader(new InputStreamReader(process.getInputStream()));
      String root = lnr.readLine();
      while (root != null) {
	// With the default path, an output line "disc7" becomes "/mnt/exports/partitions/disc7".
	v.add(roots_path + File.separator + root);
	root = lnr.readLine();
      }
      lnr.close();
      process.destroy();
    } catch (Exception e) {
      my_logger.log_stacktrace(e);
    }
    return v;
  }

  public String get_discid(String root) {
    // With no separator, lastIndexOf gives -1 and the whole string is returned.
    int off = root.lastIndexOf(File.separatorChar);
    return root.substring(off + 1);
  }

}
