package net.os10000.bldsys.mod_hash;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Hash {

  MessageDigest md;

  public Hash() {
    try {
      md = MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(e);
    }
  }

  public void reset() {
    md.reset();
  }

  public void update(byte[] buf, int off, int len) {
    md.update(buf, off, len);
  }

  // the MD5 digest of what was fed since reset(), in lower-case hex as md5sum writes it

  public String close() {
    StringBuffer sb = new StringBuffer();
    for (byte b : md.digest()) 
      sb.append(String.format("%02x", b));
    return sb.toString();
  }

}
