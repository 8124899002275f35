package net.syralia.devconfig.config;

import net.syralia.devconfig.fs.KFileSystem;

/**
 * This is a representation of the firmware settings from the device.
 */
public class Firmware extends ConfigItem
  {
  /**
   * Both flags live in one file of this name, one byte per flag at the index constants below,
   * FILE_LENGTH bytes in all.
   */
  private static final String FILENAME = "fu";
  
  private static final int NO_UPDATE_INDEX        = 0;
  private static final int STRICT_VERSIONING_INDEX = 1;

  // The length of the file
  private static final int FILE_LENGTH = 2;

  private boolean noUpdate;
  private boolean strictVersioning;

  /**
   * Create a new Firmware object with the default values.
   */
  public Firmware()
    {
    super("Firmware");

    init();
    }

  /**
   * Create a new Firmware object with values read from the reader.
   * 
   * @param reader the reader to read from
   */
  protected Firmware(KFileSystem reader) throws Exception
    {
    super("Firmware");
    
    init();
    // init() runs first so both flags have defined values before the read.
    readItemsFromFileSys(reader);
    }

  private void init()
    {
    noUpdate = false;
    strictVersioning = false;
    }

  /**
   * Set the 'noupdate' flag.
   * 
   * @param noUpdate 'noupdate' flag
   */
  public void setNoUpdate(boolean noUpdate)
    {
    this.noUpdate = noUpdate;
    }

  /**
   * Get the 'noupdate' flag.
   */
  public boolean isNoUpdate()
    {
    return noUpdate;
    }

  /**
   * Set the 'strict versioning' flag.
   * 
   * @param strictVersioning 'strict versioning' flag
   */
  public void setStrictVersioning(boolean strictVersioning)
    {
    this.strictVersioning = strictVersioning;
    }

  /**
   * Get the 'strict versioning' flag.
   */
  public boolean isStrictVersioning()
    {
    return strictVersioning;
    }
  
  public void addItemsToFileSys(KFileSystem writer) throws Exception
    {
    byte[] bytes = new byte[FILE_LENGTH];

    // Layout is byte 0 for noUpdate and byte 1 for strictVersioning. readItemsFromFileSys must use
    // the same indexes.
    Util.setBoolean(bytes, NO_UPDATE_INDEX, noUpdate);
    Util.setBoolean(bytes, STRICT_VERSIONING_INDEX, strictVersioning);

    writer.putFile(FILENAME, bytes);
    }

  public void readItemsFromFileSys(KFileSystem reader) throws Exception
    {
    byte[] bytes = reader.getFile(FILENAME);
    // A missing file gives the same values as init(), so it compares equal to a freshly built
    // Firmware.
    if(bytes == null)
      {
      // Default
      noUpdate = false;
      strictVersioning = false;
      }
    else
      {
      noUpdate = Util.getBoolean(bytes, NO_UPDATE_INDEX);
      strictVersioning = Util.getBoolean(bytes, STRICT_VERSIONING_INDEX);
      }
    }

  /**
   * Any combination of the two flags is accepted, so there is nothing to check.
   */
  void verifySettings() throws Exception
    {
    }

  public String toString()
    {
    StringBuilder builder = new StringBuilder();

    builder.append("No update:         ");
    builder.append(noUpdate);
    builder.append("\n");
    builder.append("Strict versioning: ");
    builder.append(strictVersioning);
    builder.append("\n");
    
    return builder.toString();
    }

  public boolean equals(Object object)
    {
    if(!(object instanceof Firmware))
      return false;

    Firmware firmware = (Firmware)object;

    if(noUpdate != firmware.noUpdate)
      return false;
    if(strictVersioning != firmware.strictVersioning)
      return false;
    
    return true;
    }
  }
