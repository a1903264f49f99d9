/*
 * Contract for listing scannable root directories and deriving each root's disc id.
 */
package net.os10000.bldsys.app_discindexer;

import java.util.Vector;

interface Roots {

  public Vector get_roots();

  public String get_discid(String root);

}
