package net.syralia.devconfig.config;

import net.syralia.devconfig.fs.KFileSystem;
import net.syralia.protocol.common.DeviceID;
import net.syralia.util.TestUtil;
import net.syralia.util.net.EtherAddress;

/**
 * This is a representation of the identity settings.
 */
public class Identity extends ConfigItem
  {
  private static final String DEVICE_ID_FILENAME   = "id";
  private static final String DEVICE_TYPE_FILENAME = "dt";
  private static final String MAC_FILENAME         = "mac";

  /*
   * The device ID.
   */
  private DeviceID deviceId;
  /*
   * The device type.
   */
  private String   deviceType;
  /**
   * The MAC address.
   */
  private EtherAddress mac;

  /**
   * Create a new Identity with default values.
   */
  public Identity()
    {
    super("Identity");
    }
  
  /**
   * Create a new Identity with values read from the reader.
   */
  protected Identity(KFileSystem reader) throws Exception
    {
    super("Identity");

    readItemsFromFileSys(reader);
    }

  /**
   * Get the device ID.
   */
  public DeviceID getDeviceID()
    {
    return deviceId;
    }

  /**
   * Set the device ID.
   */
  public void setDeviceID(DeviceID id)
    {
    deviceId = id;
    }

  /**
   * Get the device type.
   */
  public String getDeviceType()
    {
    return deviceType;
    }

  /**
   * Set the device type.
   */
  public void setDeviceType(String dt)
    {
    deviceType = dt;
    }

  /** 
   * Get this device's MAC address.  This can return null, indicating
   * that the MAC address is not known.
   */
  public EtherAddress getMacAddress()
    {
    return this.mac;
    }

  /**
   * Set this device's MAC address.  
   * @param mac The MAC address
   */
  public void setMacAddress(EtherAddress mac)
    {
    this.mac = mac;
    }

  /**
   * Device ID and type are required and are written in that order. A null type throws after the ID
   * file has already been put.
   */
  void addItemsToFileSys(KFileSystem writer) throws Exception
    {
    if(deviceId == null)
      throw new Exception("No device ID specified.");
    writer.putFile(DEVICE_ID_FILENAME, deviceId.getBytes());

    if(deviceType == null)
      throw new Exception("No device type specified.");
    // getBytes() here and new String(bytes) in readItemsFromFileSys both use the platform default
    // charset, so the type text round-trips only when both sides share it.
    writer.putFile(DEVICE_TYPE_FILENAME, deviceType.getBytes());

    // The MAC is optional, and its file is written only when it is known.
    if(mac != null)
        writer.putFile(MAC_FILENAME, mac.getBytes());
    }

  void readItemsFromFileSys(KFileSystem reader) throws Exception
    {
    // A missing ID or type file throws, since addItemsToFileSys never completes without writing
    // both.
    byte[] bytes = reader.getFile(DEVICE_ID_FILENAME);
    if(bytes == null)
      throw new Exception("No device ID specified.");
    deviceId = new DeviceID(bytes);

    bytes = reader.getFile(DEVICE_TYPE_FILENAME);
    if(bytes == null)
      throw new Exception("No device type specified.");
    deviceType = new String(bytes);

    bytes = reader.getFile(MAC_FILENAME);
    // A missing MAC file leaves mac unchanged, which is null on a newly built Identity.
    if(bytes != null)
        mac = new EtherAddress(bytes);
    
    }

  public boolean equals(Object object)
    {
    if(!(object instanceof Identity))
      return false;

    Identity identity = (Identity)object;

    if(!TestUtil.refEquals(deviceId, identity.deviceId))
      return false;
    if(!TestUtil.refEquals(deviceType, identity.deviceType))
      return false;
    if(!TestUtil.refEquals(mac, identity.mac))
      return false;

    return true;
    }

  public String toString()
    {
    StringBuilder builder = new StringBuilder();

    builder.append("Device ID:   ");
    builder.append(deviceId);
    builder.append("\n");
    builder.append("Device type: ");
    builder.append(deviceType);
    builder.append("\n");
    builder.append("MAC address: ");
    builder.append(mac);
    
    return builder.toString();
    }
  }
