/*
 * Keeps the configuration format number and stores it as a four-byte value in the file named v of
 * a KFileSystem. A missing file is rejected rather than given the default. The default, 4, matches
 * the level at which TransparentSerialPort adds its three timing fields.
 */
package net.syralia.devconfig.config;

import net.syralia.devconfig.fs.KFileSystem;
import net.syralia.util.lang.ByteUtil;

/** Represents the version of the device's configuration. */
public class Version extends ConfigItem {

  private static final String VERSION_FILENAME = "v";
  private static final int VERSION_SIZE = 4;
  
  private static final int VERSION_3_2 = 2;
  private static final int VERSION_3_5 = 3;
  private static final int VERSION_4_2 = 4;
  /**
   * New configurations default to 4, the highest level listed here. The 3.5 and 3.2 releases are
   * stored as 3 and 2.
   */
  private static final int NEW_VERSION = VERSION_4_2;
  private static final int DEFAULT_VERSION = NEW_VERSION;
  private static final int PRE_FILE_VERSION = 0;

  private int version = DEFAULT_VERSION;

  /** Default constructor, with version 4. */
  public Version() {
    super("Version");
  }

  public Version(final int version) {
    super("Version");
    this.version = version;
  }

  /** Reads the version from the given file system. */
  protected Version(final KFileSystem fs) throws Exception {
    super("Version");
    readItemsFromFileSys(fs);
  }

  public int get() { return version; }

  public void set(final int version) { this.version = version; }

  public void addItemsToFileSys(final KFileSystem fs) throws Exception {
    byte[] buf = new byte[VERSION_SIZE];
    ByteUtil.setMultiByte(buf, 0, VERSION_SIZE, version);
    fs.putFile(VERSION_FILENAME, buf);
  }

  public void readItemsFromFileSys(final KFileSystem fs) throws Exception {
    byte[] buf = fs.getFile(VERSION_FILENAME);
    if (buf == null) { 
      // A file system without the v file is treated as an older release and refused with an
      // exception.
      throw new IllegalArgumentException("Release 1 and 2 configuration files no longer supported.");
    } else {
      version = ByteUtil.getMultiByte(buf, 0, VERSION_SIZE);
    }
  }

  public boolean equals(Object o) {
    if (!(o instanceof Version)) return false;
    Version compare = (Version)o;
    if (version != compare.version) return false;
    return true;
  }

  /**
   * Returns the number itself, which stays consistent with equals because equals compares only
   * version.
   */
  public int hashCode() {
    return version;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("Version: ");
    sb.append(version);
    return sb.toString();
  }
}
