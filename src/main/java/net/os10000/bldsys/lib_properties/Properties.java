package net.os10000.bldsys.lib_properties;

import java.io.FileInputStream;
import java.io.IOException;

public class Properties {

  static java.util.Properties props = new java.util.Properties();

  // read the settings file; a missing file leaves the defaults

  public static synchronized void load(String filename) {
    try {
      FileInputStream in = new FileInputStream(filename);
      props.load(in);
      in.close();
    } catch (IOException e) {
    }
  }

  // the value of "<class name>.<key>"; a default is kept for later calls

  public static synchronized String get(Class cls, String key, String def) {
    String name = cls.getName() + "." + key;
    if (props.getProperty(name) == null) 
      props.setProperty(name, def);
    return props.getProperty(name);
  }

}
