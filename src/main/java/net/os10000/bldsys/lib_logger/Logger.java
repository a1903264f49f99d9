/*
 * Writes log lines to standard output, each stamped with the time and tagged with the logger's
 * name. It also offers a stack-trace dump and an endless wait for errors the program cannot
 * recover from.
 */
package net.os10000.bldsys.lib_logger;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {

  String name;

  public Logger(String name) {
    this.name = name;
  }

  /**
   * Synchronized so that calls on one logger print one after another.
   */
  public synchronized void logln(String x) {
    // The output reads "<yyyy-MM-dd HH:mm:ss> [name] message".
    System.out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " [" + name + "] " + x);
  }

  public void log_stacktrace(Exception e) {
    logln(e.toString());
    // The trace is printed outside logln's lock, so lines from other threads can fall between it
    // and the message.
    e.printStackTrace(System.out);
  }

  // called after a fatal error: never returns

  public void loop_indefinitely() {
    logln("cannot go on; waiting until the program is stopped.");
    while (true) {
      try {
	// An interrupt is swallowed and the wait simply starts again.
	Thread.sleep(60000);
      } catch (InterruptedException e) {
      }
    }
  }

}
