/*
 * Holds a device's connection settings in memory, validates them in setters, and saves them to and
 * loads them from a KFileSystem as small binary files. The settings cover server-initiated links
 * with LKA URLs, timed connections with a period and an offset, client-initiated connections with
 * timeouts, and DCT over serial and over network. addItemsToFileSys writes them and
 * readItemsFromFileSys reads them back, and both branch on the inherited version value. Version 0
 * stores only the client-initiated URL list in one file. Later versions use one file per setting,
 * with the reconnect timeout from version 2 and DCTIP settings from version 3. The network keys
 * come from setDctipNetworkMasterKey, which needs setIdentity to have been called first.
 */
package net.syralia.devconfig.config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.syralia.devconfig.fs.KFileSystem;
import net.syralia.security.KeyMgmt;
import net.syralia.security.Random;
import net.syralia.util.lang.ByteUtil;
import net.syralia.util.lang.StringUtil;
import net.syralia.util.lang.exception.OverflowException;
import net.syralia.util.security.KeyHelper;

/**
 * Settings live only in fields, so changes made through setters persist only when
 * addItemsToFileSys runs. The read path assigns fields straight from file bytes without going
 * through the validating setters.
 */
public class Connections extends ConfigItem {

   /**
    * Always false, so the key-file dump in readItemsFromFileSys never runs.
    */
   private final boolean Debug = false;

   /* Early versions lacked a version.
    */                           
   private static final int DESTS_VERSION                 = 0;
   private static final int DEFAULT_VERSION               = 1;
   /**
    * From this version on, the client reconnect timeout file is written and read. Older versions
    * read back WAIT_FOREVER_TIMEOUT instead.
    */
   public  static final int VERSION_WITH_RECONNECT_TIMEOUT= 2;
   /**
    * From this version on, DCT serial and network settings are written and read. Below it, reading
    * leaves those fields as they already are.
    */
   public  static final int VERSION_WITH_DCTIP            = 3;
                              
   /**
    * Every item file name except the version-0 CONNECTIONS_FILENAME starts with this prefix. Each
    * group of settings adds its own second prefix.
    */
   private static final String FILENAME_PREFIX = "c-";
   
   /**
    * Two-byte signed timeout file. It is the first file read, and its absence makes the read fail
    * outright.
    */
   private static final String START_ON_BOOT_TIMEOUT_FILENAME   = FILENAME_PREFIX + "sob-to";

   private static final String SERVER_INIT_PREFIX               = FILENAME_PREFIX + "si-";
   private static final String SERVER_INIT_START_ON_BOOT_FILENAME = SERVER_INIT_PREFIX + "sob";
   private static final String SERVER_INIT_LKA_ON_FILENAME        = SERVER_INIT_PREFIX + "lka-on";
   /**
    * Holds the LKA URL list in the writeUrlSequence format. readItemsFromFileSys throws a specific
    * error when it is absent.
    */
   private static final String SERVER_INIT_LKA_URLS_FILENAME      = SERVER_INIT_PREFIX + "lka-urls";
   
   private static final String TIMED_PREFIX = FILENAME_PREFIX + "t-";
   private static final String TIMED_START_ON_BOOT_FILENAME = TIMED_PREFIX + "sob";
   /**
    * Uses the same count-then-strings layout as the other URL list files.
    */
   private static final String TIMED_URLS_FILENAME = TIMED_PREFIX + "urls";
   private static final String TIMED_PERIOD_FILENAME = TIMED_PREFIX + "p";
   private static final String TIMED_OFFSET_FILENAME = TIMED_PREFIX + "o";
   
   private static final String CLIENT_INIT_PREFIX           = FILENAME_PREFIX + "ci-";
   private static final String CLIENT_INIT_START_ON_BOOT_FILENAME = CLIENT_INIT_PREFIX + "sob";
   private static final String CLIENT_INIT_URLS_FILENAME    = CLIENT_INIT_PREFIX + "urls";

   /** Client-initiated connection timeout.
    */
   private static final String CLIENT_INIT_TIMEOUT_FILENAME = CLIENT_INIT_PREFIX + "to";

   /** The amount of time the client will wait before reconnecting
    * after the connection has been disconnected.
    */
   private static final String CLIENT_RECONNECT_TIMEOUT_FILENAME = CLIENT_INIT_PREFIX + "r-to";

   /**
    * The version-0 format keeps only the client-initiated URL list, all in this one file.
    */
   private static final String CONNECTIONS_FILENAME     = "dests";

   // Settings for DCT over serial.
   private static final String DCTIP_SERIAL_PREFIX           = FILENAME_PREFIX + "dcts-";
   /**
    * Written only while the serial timeout is not the disabled value. On read, its absence
    * restores the disabled value.
    */
   private static final String DCTIP_SERIAL_START_ON_BOOT_TIMEOUT_FILENAME   = DCTIP_SERIAL_PREFIX + "to";
   /**
    * Serial port, stored in one byte.
    */
   private static final String DCTIP_SERIAL_PORT_FILENAME    = DCTIP_SERIAL_PREFIX + "p";
   /**
    * Baud rate, stored in four bytes.
    */
   private static final String DCTIP_SERIAL_BAUD_FILENAME    = DCTIP_SERIAL_PREFIX + "b";


   // Settings for DCT over network.
   private static final String DCTIP_NETWORK_PREFIX         = FILENAME_PREFIX + "dctip-";
   /**
    * One-byte boolean, written only when network start-on-boot is true. If reading it fails, the
    * flag becomes false.
    */
   private static final String DCTIP_NETWORK_START_ON_BOOT_FILENAME = DCTIP_NETWORK_PREFIX + "to";
   /**
    * An 80-byte file laid out as KEK, then KGK, then seed. It is written only when network
    * start-on-boot is true and a KEK is present.
    */
   private static final String DCTIP_NETWORK_KEY_FILENAME = DCTIP_NETWORK_PREFIX + "keys";

   /**
    * Byte width of every stored timeout. Values are read back through a short cast, so they span
    * -32768..32767.
    */
   private static final int TIMEOUT_LENGTH = 2;
   /**
    * Passed to Util.writeString and Util.readString as the width of each URL's length field.
    */
   private static final int URL_LEN_LENGTH = 2;
   /**
    * Two bytes hold the full period range of 0..65535.
    */
   private static final int TIMED_PERIOD_LENGTH = 2;
   /**
    * One byte holds the three offset codes.
    */
   private static final int TIMED_OFFSET_LENGTH = 1;

   /**
    * KEK and KGK are each 32 bytes. The seed is 16 bytes.
    */
   private static final int DCTIP_NETWORK_KEY_LENGTH = 32;
   private static final int DCTIP_NETWORK_SEED_LENGTH = 16;
   /**
    * 16 + 256 = 272 bytes is the only length setDctipNetworkEncryptedMasterKey accepts.
    */
   private static final int DCTIP_NETWORK_MASTER_ENCRYPT_KEY_LENGTH =
         16 + 256;
   /**
    * Offsets into the keys file: KEK at 0, KGK at 0 + 32 = 32, seed at 32 + 32 = 64.
    */
   private static final int DCTIP_NETWORK_KEK_INDEX  = 0;
   private static final int DCTIP_NETWORK_KGK_INDEX  =
      DCTIP_NETWORK_KEK_INDEX + DCTIP_NETWORK_KEY_LENGTH;
   private static final int DCTIP_NETWORK_SEED_INDEX =
      DCTIP_NETWORK_KGK_INDEX + DCTIP_NETWORK_KEY_LENGTH;
   /**
    * 32 + 32 + 16 = 80, the exact length the keys file must have when read.
    */
   private static final int DCTIP_NETWORK_KEYS_LENGTH =
      DCTIP_NETWORK_KEY_LENGTH + DCTIP_NETWORK_KEY_LENGTH +
      DCTIP_NETWORK_SEED_LENGTH;
   
   /**
    * Equal to Short.MIN_VALUE, so it fits the two-byte timeout field. It is the only negative
    * value the timeout setters accept.
    */
   public static final int WAIT_FOREVER_TIMEOUT = -32768;
   private static final int MIN_TIMEOUT = 0;
   /**
    * With MIN_TIMEOUT, this gives the ordinary range 0..32767.
    */
   private static final int MAX_TIMEOUT = Short.MAX_VALUE;
   
   /**
    * All three connection timeouts start out waiting forever.
    */
   private static final int DEFAULT_START_ON_BOOT_TIMEOUT = WAIT_FOREVER_TIMEOUT;
   private static final int DEFAULT_CLIENT_INIT_TIMEOUT = WAIT_FOREVER_TIMEOUT;
   private static final int DEFAULT_CLIENT_RECONNECT_TIMEOUT = WAIT_FOREVER_TIMEOUT;

   private static final int MIN_PERIOD = 0;
   /**
    * 65535 is the largest value two unsigned bytes can hold.
    */
   private static final int MAX_PERIOD = 65535;
   
   public static final int TIMED_OFFSET_NONE = 0;
   public static final int TIMED_OFFSET_PERIOD = 1;
   /**
    * setTimedOffset accepts only these three codes.
    */
   public static final int TIMED_OFFSET_RANDOM = 2;



   /**
    * Each URL list holds at most 10 entries. This also keeps the count that writeUrlSequence
    * writes within one byte.
    */
   private static final int MAX_URLS = 10;
   
   /**
    * Checked against the length of url.toString(), not against any encoded byte length.
    */
   private static final int MAX_URL_LENGTH = 255;

   public static final int DCTIP_SERIAL_DEFAULT_BAUD = 9600;

   public static final int DCTIP_SERIAL_DEFAULT_PORT = 0;

   /**
    * -1 marks DCT over serial as off. toString treats any negative value as disabled.
    */
   public static final int DCTIP_SERIAL_DEFAULT_SOB_TIMEOUT_DISABLED = -1;

   /**
    * Either WAIT_FOREVER_TIMEOUT or a value in 0..32767 when set through the setter.
    */
   private int startOnBootTimeout;
   
   private boolean serverInitStartOnBoot;

   // Server-initiated links (LKA)
   private boolean serverInitLkaOn;
   /**
    * Raw list of java.net.URL. Each add method casts its entries back to URL.
    */
   private List serverInitLkaUrls;

   private boolean timedStartOnBoot;

   /**
    * Raw list of URL, capped at MAX_URLS by addTimedUrl.
    */
   private List timedUrls;

   // The period between reconnection attempts measured in seconds.
   private int timedPeriod;

   // If TIMED_OFFSET_NONE, connection will be made right away.
   // If TIMED_OFFSET_PERIOD, connection will be made one period later.
   // If TIMED_OFFSET_RANDOM, connection wait will be 
   //    Randomize(0, period).
   private int timedOffset;
   
   private boolean clientInitStartOnBoot;

   // If no connection can be made within this timeout
   // assume that the server is down.
   private int clientInitTimeout;

   // The amount of time the client will wait before attempting to reconnect.
   private int clientInitReconnectTimeout;


   /**
    * Raw list of URL. It is the only list stored in version 0.
    */
   private List clientInitUrls;

   
   // Configuration connection (DCT over IP) security keys
   private byte[] dctipKek;
   /**
    * Like dctipKek, this is empty while no keys are set and sized from the DCTIP_NETWORK_* lengths
    * once set.
    */
   private byte[] dctipKgk;
   private byte[] dctipSeed;
   /**
    * Tracks whether the three key arrays hold key material. Every path that fills or empties them
    * also updates this flag.
    */
   private boolean dctipKekSet;

   // Device identity used to derive the DCTIP keys.
   private Identity identity;

   // DCT over serial
   private int dctipSerialStartOnBootTimeout = DCTIP_SERIAL_DEFAULT_SOB_TIMEOUT_DISABLED;

   /**
    * Stored as one byte when the serial timeout is enabled.
    */
   private int dctipSerialPort = DCTIP_SERIAL_DEFAULT_PORT;

   private int dctipSerialBaud = DCTIP_SERIAL_DEFAULT_BAUD;

   // DCT over network
   private boolean dctipNetworkStartOnBoot = false;   
   
   /**
    * Starts with the defaults from init and performs no file access.
    */
   public Connections() {
      super("Connections");
      init();
   }
   
   /**
    * Applies the defaults first and then overwrites them from the file system. Settings the
    * version does not store keep their defaults.
    */
   protected Connections(KFileSystem fileSystem) throws Exception {
      super("Connections");
      init();
      this.readItemsFromFileSys(fileSystem);
   }
   
   /**
    * Resets every setting except the DCT serial and network-start fields, which get their defaults
    * from field initializers.
    */
   private void init() {
      startOnBootTimeout = DEFAULT_START_ON_BOOT_TIMEOUT;
      
      serverInitStartOnBoot = false;
      serverInitLkaOn = false;
      // Fresh empty lists, so a new object has no URLs in any group.
      serverInitLkaUrls = new ArrayList();
      
      timedStartOnBoot = false;
      timedUrls = new ArrayList();
      // Default period is 5. The offset defaults to a random wait.
      timedPeriod = 5;
      timedOffset = TIMED_OFFSET_RANDOM;
      
      // Because this starts out true, verifySettings rejects a new object with no client-initiated
      // URL when a version 1 or later configuration is saved.
      clientInitStartOnBoot = true;
      clientInitUrls = new ArrayList();
      clientInitTimeout = DEFAULT_CLIENT_INIT_TIMEOUT;
      clientInitReconnectTimeout = DEFAULT_CLIENT_RECONNECT_TIMEOUT;

      // Empty arrays mean no keys. addItemsToFileSys and toString test for this through the KEK's
      // length.
      dctipKek = new byte[0];
      dctipKgk = new byte[0];
      dctipSeed = new byte[0];
      
      dctipKekSet = false;
   }
   
   public void setStartOnBootTimeout(int startOnBootTimeout) {
      // Accepts -32768 or 0..32767. For example, -1 and 32768 both throw.
      if (startOnBootTimeout != WAIT_FOREVER_TIMEOUT &&
          (startOnBootTimeout < MIN_TIMEOUT || 
           startOnBootTimeout > MAX_TIMEOUT)) {
         throw new IllegalArgumentException("Bad timeout.");
      }
      this.startOnBootTimeout = startOnBootTimeout;
   }
   
   public int getStartOnBootTimeout() {
      return startOnBootTimeout;
   }

   public void setServerInitStartOnBoot(boolean startOnBoot) {
      this.serverInitStartOnBoot = startOnBoot;
   }
   
   public boolean isServerInitStartOnBoot() {
      return serverInitStartOnBoot;
   }
   
   // Server initiated LKA (Link Keep-alive) settings.
   public void setServerInitLkaOn(boolean on) {
      this.serverInitLkaOn = on;
   }
   
   public boolean isServerInitLkaOn() {
      return this.serverInitLkaOn;
   }

   /**
    * Checks run in order: null, then a full list, then length. An eleventh URL throws
    * OverflowException even if it is too long as well. Duplicate URLs are accepted.
    */
   public void addServerInitLkaUrl(URL url) {
      if (url == null) {
         throw new NullPointerException("URL must not be null.");
      } else if (serverInitLkaUrls.size() == MAX_URLS) {
         throw new OverflowException("Too many URLs.");
      } else if (url.toString().length() > MAX_URL_LENGTH) {
         throw new IllegalArgumentException("URL is too long.");
      }
      serverInitLkaUrls.add(url);
   }

   public void clearServerInitLkaUrls() {
      serverInitLkaUrls.clear();
   }

   /**
    * An out-of-range index throws IndexOutOfBoundsException from the list.
    */
   public URL getServerInitLkaUrl(int index) {
      return (URL)serverInitLkaUrls.get(index);
   }
   
   /**
    * Returns the live list's iterator. Adding a URL while it is in use makes its next call throw
    * ConcurrentModificationException.
    */
   public Iterator serverInitLkaUrlsIterator() {
      return serverInitLkaUrls.iterator();
   }

   public int getServerInitLkaUrlsSize() {
      return serverInitLkaUrls.size();
   }



   public void setTimedStartOnBoot(boolean startOnBoot) {
      this.timedStartOnBoot = startOnBoot;
   }
   
   public boolean isTimedStartOnBoot() {
      return this.timedStartOnBoot;
   }

   /**
    * Same null, count and length checks as addServerInitLkaUrl, applied to the timed list.
    */
   public void addTimedUrl(URL url) {
      if (url == null) {
         throw new NullPointerException("URL must not be null.");
      } else if (timedUrls.size() == MAX_URLS) {
         throw new OverflowException("Too many URLs.");
      } else if (url.toString().length() > MAX_URL_LENGTH) {
         throw new IllegalArgumentException("URL is too long.");
      }
      timedUrls.add(url);
   }

   public void clearTimedUrls() {
      timedUrls.clear();
   }

   public URL getTimedUrl(int index) {
      return (URL)timedUrls.get(index);
   }
   
   public Iterator timedUrlsIterator() {
      return timedUrls.iterator();
   }

   public int getTimedUrlsSize() {
      return timedUrls.size();
   }
   
   /**
    * Accepts 0..65535, including 0.
    */
   public void setTimedPeriod(int period) {
      if (period < MIN_PERIOD || period > MAX_PERIOD) {
         throw new IllegalArgumentException("Bad period.");
      }
      this.timedPeriod = period;
   }
   
   public int getTimedPeriod() {
      return this.timedPeriod;
   }
   
   /**
    * Any value other than the three TIMED_OFFSET codes throws and leaves the stored offset
    * unchanged.
    */
   public void setTimedOffset(int offset) {
      if (offset == TIMED_OFFSET_NONE ||
          offset == TIMED_OFFSET_PERIOD ||
          offset == TIMED_OFFSET_RANDOM) {
         this.timedOffset = offset;
      } else {
         throw new IllegalArgumentException("Bad offset.");
      }
   }

   public int getTimedOffset() {
      return this.timedOffset;
   }


   public void setClientInitStartOnBoot(boolean startOnBoot) {
      this.clientInitStartOnBoot = startOnBoot;
   }
   
   public boolean isClientInitStartOnBoot() {
      return this.clientInitStartOnBoot;
   }
   
   /**
    * Same checks as the other add methods. This list is the one saved under both the old and the
    * new format.
    */
   public void addClientInitUrl(URL url) {
      if (url == null) {
         throw new NullPointerException("URL must not be null.");
      } else if (clientInitUrls.size() == MAX_URLS) {
         throw new OverflowException("Too many URLs.");
      } else if (url.toString().length() > MAX_URL_LENGTH) {
         throw new IllegalArgumentException("URL is too long.");
      }
      clientInitUrls.add(url);
   }

   public void clearClientInitUrls() {
      clientInitUrls.clear();
   }

   public URL getClientInitUrl(int index) {
      return (URL)clientInitUrls.get(index);
   }
   
   public Iterator clientInitUrlsIterator() {
      return clientInitUrls.iterator();
   }

   public int getClientInitUrlsSize() {
      return clientInitUrls.size();
   }
   
   /**
    * Same rule as setStartOnBootTimeout: -32768 or 0..32767.
    */
   public void setClientInitTimeout(int timeout) {
      if (timeout != WAIT_FOREVER_TIMEOUT 
          && (timeout < MIN_TIMEOUT || timeout > MAX_TIMEOUT)) {
         throw new IllegalArgumentException("Bad timeout.");
      }
      this.clientInitTimeout = timeout;
   }

   public int getClientInitTimeout() {
      return this.clientInitTimeout;
   }

   /**
    * Same range rule as the other timeouts. The value is written only for version 2 and later.
    */
   public void setClientInitReconnectTimeout(int timeout) {
      if (timeout != WAIT_FOREVER_TIMEOUT
          && (timeout < MIN_TIMEOUT || timeout > MAX_TIMEOUT)) {
         throw new IllegalArgumentException("Bad reconnect timeout.");
      }
      this.clientInitReconnectTimeout = timeout;
   }

   public int getClientInitReconnectTimeout() {
      return this.clientInitReconnectTimeout;
   }

   /** DCTIP settings
    */
   public void setDctipSerialStartOnBootTimeout(int dctipSerialSOBTimeout) {
      // Accepts 0..32767, the values the signed 2-byte file reads back as written. Disabling goes
      // through disableDctipSerialStartOnBootTimeout instead.
      if (dctipSerialSOBTimeout < 0 || dctipSerialSOBTimeout > MAX_TIMEOUT) {
         // WAIT_FOREVER_TIMEOUT is rejected here too, unlike the other timeout setters.
         throw new IllegalArgumentException("Bad timeout.");
      }
      this.dctipSerialStartOnBootTimeout= dctipSerialSOBTimeout;
   }

   /**
    * With the value at -1, a save writes no serial timeout, port or baud file.
    */
   public void disableDctipSerialStartOnBootTimeout() {
      this.dctipSerialStartOnBootTimeout = DCTIP_SERIAL_DEFAULT_SOB_TIMEOUT_DISABLED;
   }

   public int getDctipSerialStartOnBootTimeout() {
      return this.dctipSerialStartOnBootTimeout;
   }

   /**
    * Any non-negative value is accepted, though a save stores it in one byte.
    */
   public void setDctipSerialPort(int dctipSerialPort) {
      if (dctipSerialPort < 0) {
         throw new IllegalArgumentException("Bad port specified ("
                                            + dctipSerialPort + ")");
      }
      this.dctipSerialPort = dctipSerialPort;
   }

   public int getDctipSerialPort() {
      return this.dctipSerialPort;
   }

   /**
    * Any non-negative value is accepted, and it is saved in four bytes.
    */
   public void setDctipSerialBaud(int dctipSerialBaud) {
      if (dctipSerialBaud < 0) {
         throw new IllegalArgumentException("Bad baud specified ("
                                            + dctipSerialBaud + ")");
      }
      this.dctipSerialBaud = dctipSerialBaud;
   }

   public int getDctipSerialBaud() {
      return this.dctipSerialBaud;
   }

   /**
    * While false, a save writes neither the network start-on-boot file nor the keys file.
    */
   public void setDctipNetworkStartOnBoot(boolean startOnBoot) {
      dctipNetworkStartOnBoot = startOnBoot;
   }

   public boolean getDctipNetworkStartOnBoot() {
      return dctipNetworkStartOnBoot;
   }



   /**
    * Returns whether DCTIP network keys are present, not the key itself.
    */
   public boolean getDctipNetworkKek() {
      if (dctipKekSet) return true;
      return false;
   }

   /**
    * Null clears the keys. Otherwise the input must be exactly 272 bytes, and its decrypted form
    * is passed to setDctipNetworkMasterKey.
    */
   public void setDctipNetworkEncryptedMasterKey(byte[] encryptedMasterKey) {
      if (encryptedMasterKey == null) {
         setDctipNetworkMasterKey(null);
         return;
      }
      if (encryptedMasterKey.length !=
             DCTIP_NETWORK_MASTER_ENCRYPT_KEY_LENGTH) {
         throw new IllegalArgumentException("Encrypted master key is incorrect length.");
      }
      setDctipNetworkMasterKey(
         KeyMgmt.decryptMasterKey(encryptedMasterKey));
   }

   /**
    * Null empties all three key arrays. A non-null key replaces them: the KEK comes from the
    * derived key bytes, and the KGK and seed come from the random generator after it is seeded
    * from the device ID.
    */
   public void setDctipNetworkMasterKey(byte[] masterKey) {
      if (masterKey == null) {
         dctipKekSet = false;
         dctipKek = new byte[0];
         dctipKgk = new byte[0];
         dctipSeed = new byte[0];
      } else {
         // Derive new keys.
         byte[] deviceID = identity.getDeviceID().getBytes();

         // Only the first 32 bytes are used as the KEK. The returned array must be at least that
         // long, or the arraycopy below throws.
         byte[] keys = KeyHelper.getStratifiedKey(masterKey, deviceID);

         // Seed the secure random generator from the device ID.
         try {
            // If seeding throws, the method returns early and the previous keys and flag stay as
            // they were.
            Random.seedSr(Random.genKseed(deviceID), null);
         } catch (Exception e) {
            return;
         }

         dctipKek = new byte[DCTIP_NETWORK_KEY_LENGTH];
         System.arraycopy(keys, 0, dctipKek, 0, dctipKek.length);
         // Generate the key generating key and the seed.
         dctipKgk = new byte[DCTIP_NETWORK_KEY_LENGTH];
         try {
            // Exceptions from nextBytes are caught, and the method goes on to fill the seed and
            // set the flag.
            Random.nextBytes(dctipKgk);
         } catch (Exception e) {
         }
         dctipSeed = new byte[DCTIP_NETWORK_SEED_LENGTH];
         try {
            Random.nextBytes(dctipSeed);
         } catch (Exception e) {
         }

         // Set only after all three arrays have been replaced.
         dctipKekSet = true;
      }
   }

   /**
    * The per-list URL limit, shared by all three lists.
    */
   public int getMaxSize() {
      return MAX_URLS;
   }

   
   /**
    * Writes one file per setting in a fixed order. Files tied to newer settings are gated by
    * version: reconnect timeout at 2 and up, DCTIP at 3 and up.
    */
   public void addItemsToFileSys(KFileSystem fileSystem) throws Exception {
      // Version 0 skips verifySettings and writes only the client URL list to
      // CONNECTIONS_FILENAME.
      if (version.get() == DESTS_VERSION) {
         // This is the old format for version 0.
         ByteArrayOutputStream os = new ByteArrayOutputStream();
         writeUrlSequence(os, clientInitUrls);
         fileSystem.putFile(CONNECTIONS_FILENAME, os.toByteArray());
      } else {
         // Runs before any putFile call, so a failed check leaves the file system untouched by
         // this save.
         verifySettings();
      
         byte[] buf;

         buf = new byte[TIMEOUT_LENGTH];
         // A WAIT_FOREVER_TIMEOUT of -32768 goes into the two bytes and comes back as -32768
         // through the short cast on read.
         ByteUtil.setMultiByte(buf, 0, TIMEOUT_LENGTH, startOnBootTimeout);
         fileSystem.putFile(START_ON_BOOT_TIMEOUT_FILENAME, buf);
         
         // Booleans are stored as a single byte, 0 or 1, matching what getBoolean accepts.
         putBoolean(fileSystem, SERVER_INIT_START_ON_BOOT_FILENAME,
            serverInitStartOnBoot);
         putBoolean(fileSystem, SERVER_INIT_LKA_ON_FILENAME,
            serverInitLkaOn);
         ByteArrayOutputStream lkaStream = new ByteArrayOutputStream();
         writeUrlSequence(lkaStream, serverInitLkaUrls);
         fileSystem.putFile(SERVER_INIT_LKA_URLS_FILENAME,
                            lkaStream.toByteArray());
         
         putBoolean(fileSystem, TIMED_START_ON_BOOT_FILENAME,
            timedStartOnBoot);
         ByteArrayOutputStream timedStream = new ByteArrayOutputStream();
         writeUrlSequence(timedStream, timedUrls);
         fileSystem.putFile(TIMED_URLS_FILENAME, timedStream.toByteArray());

         buf = new byte[TIMED_PERIOD_LENGTH];
         ByteUtil.setMultiByte(buf, 0, TIMED_PERIOD_LENGTH, timedPeriod);
         fileSystem.putFile(TIMED_PERIOD_FILENAME, buf);

         buf = new byte[TIMED_OFFSET_LENGTH];
         ByteUtil.setMultiByte(buf, 0, TIMED_OFFSET_LENGTH, timedOffset);
         fileSystem.putFile(TIMED_OFFSET_FILENAME, buf);
         
         putBoolean(fileSystem, CLIENT_INIT_START_ON_BOOT_FILENAME,
            clientInitStartOnBoot);
         ByteArrayOutputStream clientStream = new ByteArrayOutputStream();
         writeUrlSequence(clientStream, clientInitUrls);
         fileSystem.putFile(CLIENT_INIT_URLS_FILENAME, clientStream.toByteArray());
		   
         buf = new byte[TIMEOUT_LENGTH];
         ByteUtil.setMultiByte(buf, 0, TIMEOUT_LENGTH, clientInitTimeout);
         fileSystem.putFile(CLIENT_INIT_TIMEOUT_FILENAME, buf);

         // A version-1 save writes no reconnect timeout, and reading it back yields
         // WAIT_FOREVER_TIMEOUT.
         if (version.get() >= VERSION_WITH_RECONNECT_TIMEOUT) {
            buf = new byte[TIMEOUT_LENGTH];
            ByteUtil.setMultiByte(buf, 0, TIMEOUT_LENGTH,
               clientInitReconnectTimeout);
            fileSystem.putFile(CLIENT_RECONNECT_TIMEOUT_FILENAME, buf);
         }

         // The serial block is written only when its timeout is enabled. Port and baud go with it,
         // so disabling the timeout drops them from the save.
         if (version.get() >= VERSION_WITH_DCTIP) {
            // DCTIP settings
            if (dctipSerialStartOnBootTimeout !=
                  DCTIP_SERIAL_DEFAULT_SOB_TIMEOUT_DISABLED) {
               buf = new byte[TIMEOUT_LENGTH];
               ByteUtil.setMultiByte(buf, 0, TIMEOUT_LENGTH,
                     dctipSerialStartOnBootTimeout);
               fileSystem.putFile(DCTIP_SERIAL_START_ON_BOOT_TIMEOUT_FILENAME,
                     buf);

               byte[] portBuf = new byte[1];
               ByteUtil.setMultiByte(portBuf, 0, 1,
                  this.dctipSerialPort);
               fileSystem.putFile(DCTIP_SERIAL_PORT_FILENAME, portBuf);

               byte[] baudBuf = new byte[4];
               ByteUtil.setMultiByte(baudBuf, 0, 4,
                  this.dctipSerialBaud);
               fileSystem.putFile(DCTIP_SERIAL_BAUD_FILENAME, baudBuf);
            }
            // When the flag is false, neither the flag file nor the keys file is written. On read,
            // that absence gives false and no keys.
            if (dctipNetworkStartOnBoot == false) {
               // Don't write anything.
            } else {
               putBoolean(fileSystem, DCTIP_NETWORK_START_ON_BOOT_FILENAME,
                  dctipNetworkStartOnBoot);
               if (dctipKek.length != 0) {
                  // Packs KEK at 0, KGK at 32 and seed at 64 into one 80-byte buffer.
                  byte[] keysBuf = new byte[DCTIP_NETWORK_KEYS_LENGTH];
                  System.arraycopy(dctipKek, 0, keysBuf,
                     DCTIP_NETWORK_KEK_INDEX, DCTIP_NETWORK_KEY_LENGTH);
                  System.arraycopy(dctipKgk, 0, keysBuf,
                     DCTIP_NETWORK_KGK_INDEX, DCTIP_NETWORK_KEY_LENGTH);
                  System.arraycopy(dctipSeed, 0, keysBuf,
                     DCTIP_NETWORK_SEED_INDEX, DCTIP_NETWORK_SEED_LENGTH);
                  fileSystem.putFile(DCTIP_NETWORK_KEY_FILENAME, keysBuf);
               }
            }
         }
      }
   }

   
   /**
    * Reads the files written by addItemsToFileSys and branches on the same version tests. Only
    * some absent files are tolerated. The start-on-boot timeout, the LKA URL list and the boolean
    * files make the read throw.
    */
   public void readItemsFromFileSys(KFileSystem fileSystem) throws Exception {
      // Version 0 restores only the client URL list. Every other field keeps its current value.
      if (version.get() == DESTS_VERSION) {
         // This is the old format for version 0.
         clientInitUrls = getUrlSequence(
               fileSystem.getFile(CONNECTIONS_FILENAME));
      } else {
         byte[] buf;

         buf = fileSystem.getFile(START_ON_BOOT_TIMEOUT_FILENAME);
         if (buf == null) {
            throw new Exception("Start on boot timeout file is missing.");
         }
         // The short cast turns the low 16 bits into a signed value. For example, 0x8000 becomes
         // -32768, which is WAIT_FOREVER_TIMEOUT.
         startOnBootTimeout =
            (short)ByteUtil.getMultiByte(buf, 0, TIMEOUT_LENGTH);
         
         serverInitStartOnBoot =
            getBoolean(fileSystem, SERVER_INIT_START_ON_BOOT_FILENAME);
         serverInitLkaOn = getBoolean(fileSystem,SERVER_INIT_LKA_ON_FILENAME);
         
         buf = fileSystem.getFile(SERVER_INIT_LKA_URLS_FILENAME);
         if (buf == null) {
            throw new Exception(SERVER_INIT_LKA_URLS_FILENAME + " file is missing. Unsupported configuration file.");
         }
         serverInitLkaUrls = getUrlSequence(buf);
         
         timedStartOnBoot = getBoolean(fileSystem,TIMED_START_ON_BOOT_FILENAME);

         buf = fileSystem.getFile(TIMED_URLS_FILENAME);
         timedUrls = getUrlSequence(buf);

         buf = fileSystem.getFile(TIMED_PERIOD_FILENAME);
         // No short cast is applied here, because periods are never negative.
         timedPeriod = ByteUtil.getMultiByte(buf, 0, TIMED_PERIOD_LENGTH);

         buf = fileSystem.getFile(TIMED_OFFSET_FILENAME);
         timedOffset = ByteUtil.getMultiByte(buf, 0, TIMED_OFFSET_LENGTH);

         clientInitStartOnBoot = getBoolean(fileSystem,CLIENT_INIT_START_ON_BOOT_FILENAME);

         buf = fileSystem.getFile(CLIENT_INIT_URLS_FILENAME);
         clientInitUrls = getUrlSequence(buf);

         buf = fileSystem.getFile(CLIENT_INIT_TIMEOUT_FILENAME);
         // Cast to short for the same reason as the start-on-boot timeout.
         clientInitTimeout = (short)ByteUtil.getMultiByte(buf, 0, TIMEOUT_LENGTH);
		   
		
         if (version.get() >= VERSION_WITH_RECONNECT_TIMEOUT) {
            buf = fileSystem.getFile(CLIENT_RECONNECT_TIMEOUT_FILENAME);
            clientInitReconnectTimeout = (short)ByteUtil.getMultiByte(buf, 0,
               TIMEOUT_LENGTH);
         } else {
            // Versions before 2 store no reconnect timeout, so the default is applied explicitly.
            clientInitReconnectTimeout = WAIT_FOREVER_TIMEOUT;
         }

         if (version.get() >= VERSION_WITH_DCTIP) {
            // DCTIP settings
            buf = fileSystem.getFile(DCTIP_SERIAL_START_ON_BOOT_TIMEOUT_FILENAME);
            // An absent file means serial DCT was disabled when saved, because only an enabled
            // timeout is written.
            if (buf == null) {
               dctipSerialStartOnBootTimeout
                  = DCTIP_SERIAL_DEFAULT_SOB_TIMEOUT_DISABLED;
            } else {
               dctipSerialStartOnBootTimeout
                  = (short)ByteUtil.getMultiByte(buf, 0, TIMEOUT_LENGTH);
            }

            // An absent port or baud file falls back to the defaults of port 0 and 9600.
            buf = fileSystem.getFile(DCTIP_SERIAL_PORT_FILENAME);
            if (buf == null) {
               dctipSerialPort = DCTIP_SERIAL_DEFAULT_PORT;
            } else {
               dctipSerialPort = ByteUtil.getMultiByte(buf, 0, 1);
            }

            buf = fileSystem.getFile(DCTIP_SERIAL_BAUD_FILENAME);
            if (buf == null) {
               dctipSerialBaud = DCTIP_SERIAL_DEFAULT_BAUD;
            } else {
               dctipSerialBaud = ByteUtil.getMultiByte(buf, 0, 4);
            }

            // getBoolean throws when the file is absent or malformed. That is treated as false,
            // since a disabled flag is never written.
            try {
               dctipNetworkStartOnBoot = getBoolean(fileSystem,
                  DCTIP_NETWORK_START_ON_BOOT_FILENAME);
            } catch (Exception e) {
               dctipNetworkStartOnBoot = false;
            }

            // No keys file means no keys, and all three arrays are emptied.
            buf = fileSystem.getFile(DCTIP_NETWORK_KEY_FILENAME);
            if (buf == null) {
               dctipKek = new byte[0];
               dctipKgk = new byte[0];
               dctipSeed = new byte[0];
               dctipKekSet = false;
            } else {
               // Anything other than exactly 80 bytes is rejected before any key array is
               // replaced.
               if (buf.length != DCTIP_NETWORK_KEYS_LENGTH) {
                  // The keys file holds key material; only dump it when debugging.
                  if (Debug) {
                     System.out.println(StringUtil.wrapLines(ByteUtil.dump(buf),
                                                             Integer.MAX_VALUE,
                                                             "  "));
                  }
                  throw new Exception("Configuration connections security keys file is incorrect length.");
               } else {
                  // Splits the 80 bytes back at offsets 0, 32 and 64.
                  dctipKek = new byte[DCTIP_NETWORK_KEY_LENGTH];
                  System.arraycopy(buf, DCTIP_NETWORK_KEK_INDEX,
                                   dctipKek, 0, DCTIP_NETWORK_KEY_LENGTH);
                  dctipKgk = new byte[DCTIP_NETWORK_KEY_LENGTH];
                  System.arraycopy(buf, DCTIP_NETWORK_KGK_INDEX,
                                   dctipKgk, 0, DCTIP_NETWORK_KEY_LENGTH);
                  dctipSeed = new byte[DCTIP_NETWORK_SEED_LENGTH];
                  System.arraycopy(buf, DCTIP_NETWORK_SEED_INDEX,
                                   dctipSeed, 0, DCTIP_NETWORK_SEED_LENGTH);
                  dctipKekSet = true;
               }
            }
         }
      }
   }

   /**
    * Requires at least one URL in each group whose start-on-boot flag is set. For the server
    * group, this applies only when LKA is also on. For version 0, only the client group is
    * checked.
    */
   void verifySettings() throws Exception {
      if (version.get() == DESTS_VERSION) {
         if (clientInitStartOnBoot) {
            if (clientInitUrls.isEmpty()) {
               throw new Exception("No client-initiated URLs are defined.");
            }
         }
      } else {
         if (serverInitStartOnBoot) {
            if (serverInitLkaOn) {
               if (serverInitLkaUrls.isEmpty()) {
                  throw new Exception("No server-initiated LKA URLs are defined.");
               }
            }
         }
         if (timedStartOnBoot) {
            if (timedUrls.isEmpty()) {
               throw new Exception("No timed URLs are defined.");
            }
         }
         if (clientInitStartOnBoot) {
            if (clientInitUrls.isEmpty()) {
               throw new Exception("No client-initiated URLs are defined.");
            }
         }
      }
   }
   
   
   /**
    * Produces a labelled, multi-line dump for display. Each coded value is followed by a note on
    * its meaning. DCTIP keys appear only as "(set)".
    */
   public String toString() {
      StringBuilder buf = new StringBuilder();

      buf.append("Start on boot - timeout: ");
      buf.append(startOnBootTimeout);
      // 0 means no wait and a positive value a timed wait. -32768 means wait forever, and any
      // other negative value is labelled illegal.
      if (startOnBootTimeout == 0) {
         buf.append(" // Don't wait");
      } else if (startOnBootTimeout > 0) {
         buf.append(" // Wait for X seconds");
      } else if (startOnBootTimeout == WAIT_FOREVER_TIMEOUT) {
         buf.append(" // Wait forever");
      } else {
         buf.append(" // Illegal value");
      }
      buf.append("\n");
      buf.append("\n");
      
      buf.append("Server-initiated...\n");
      buf.append("Start on boot:           ");
      buf.append(serverInitStartOnBoot);
      buf.append("\n");
      buf.append("LKA on:                  ");
      buf.append(serverInitLkaOn);
      buf.append("\n");
      buf.append("LKA URLs:\n");
      appendUrlSequence(buf, serverInitLkaUrls);
      buf.append("\n");

      buf.append("Timed...\n");
      buf.append("Start on boot:           ");
      buf.append(timedStartOnBoot);
      buf.append("\n");
      buf.append("URLs:\n");
      appendUrlSequence(buf, timedUrls);
      buf.append("Period:                  ");
      buf.append(timedPeriod);
      buf.append("\n");
      buf.append("Offset:                  ");
      buf.append(timedOffset);
      if (timedOffset == TIMED_OFFSET_NONE) {
         buf.append(" // Connect right away");
      } else if (timedOffset == TIMED_OFFSET_PERIOD) {
         buf.append(" // Wait for one period to pass");
      } else if (timedOffset == TIMED_OFFSET_RANDOM) {
         buf.append(" // Wait for a random amount of time (0 - period)");
      } else {
         buf.append(" // Illegal value");
      }
      buf.append("\n");
      buf.append("\n");

      buf.append("Client-initiated...\n");
      buf.append("Start on boot:           ");
      buf.append(clientInitStartOnBoot);
      buf.append("\n");
      buf.append("URLs:\n");
      appendUrlSequence(buf, clientInitUrls);

      buf.append("Timeout:                 ");
      buf.append(clientInitTimeout);
      if (clientInitTimeout == 0) {
         buf.append(" // Don't wait");
      } else if (clientInitTimeout > 0) {
         buf.append(" // Wait for X seconds");
      } else if (clientInitTimeout == WAIT_FOREVER_TIMEOUT) {
         buf.append(" // Wait forever");
      } else {
         buf.append(" // Illegal value");
      }
      buf.append("\n");
      // These section headings are printed for every version, with whatever values the fields
      // hold.
      buf.append("\n// Parameters introduced in Version 2");
      buf.append("\n");
      buf.append("Reconnect Timeout:       ");
      buf.append(clientInitReconnectTimeout);
      if (clientInitReconnectTimeout == 0) {
         buf.append(" // Reconnect Immediately (Don't wait)");
      } else if (clientInitReconnectTimeout > 0) {
         buf.append(" // Wait for X seconds");
      } else if (clientInitReconnectTimeout == WAIT_FOREVER_TIMEOUT) {
         buf.append(" // Don't reconnect (Wait forever)");
      } else {
         buf.append(" // Illegal value");
      }
      buf.append("\n");

      buf.append("\n// Parameters introduced in Version 3");
      buf.append("\n");

      buf.append("Configure Connection (DCT over serial): ");
      // Any negative value counts as disabled, which includes the -1 default.
      if (dctipSerialStartOnBootTimeout < 0) {
         buf.append(" Disabled\n");
      } else {
         buf.append(" Enabled\n");
         buf.append("Start on boot timeout: ");
         buf.append(this.dctipSerialStartOnBootTimeout);
         buf.append("\n");
         buf.append("Serial port:           ");
         buf.append(this.dctipSerialPort);
         buf.append("\n");
         buf.append("Serial baud rate:      ");
         buf.append(this.dctipSerialBaud);
         buf.append("\n");
      }

      buf.append("Configure Connection (DCT over Network): ");
      if (dctipNetworkStartOnBoot == false) {
         buf.append(" Disabled\n");
      } else {
         buf.append(" Enabled, Start on boot\n");
         // An empty KEK means no security. Otherwise only the presence of each key is shown.
         if (dctipKek.length == 0) {
            buf.append(" Security: No Security\n");
         } else {
            buf.append(" Security: Using Security\n");
            // The keys are secret, so only their presence is printed.
            buf.append("Key Encryption Key: (set)\n");
            buf.append("Key Generating Key: (set)\n");
            buf.append("Seed:               (set)\n");
         }
      }


      return buf.toString();
   }

   
   /**
    * Compares the timeouts, flags, period, offset and the three URL lists. DCTIP settings, keys
    * and identity are not compared, so objects that differ only there count as equal.
    */
   public boolean equals(Object obj) {
      if (obj instanceof Connections) {
         Connections cons = (Connections)obj;
         if (this.startOnBootTimeout != cons.startOnBootTimeout) {
            return false;
         }
         if (this.serverInitStartOnBoot != cons.serverInitStartOnBoot) {
            return false;
         }
         if (this.serverInitLkaOn != cons.serverInitLkaOn) {
            return false;
         }
         // List equality depends on order, so the same URLs in a different order compare unequal.
         if (!this.serverInitLkaUrls.equals(cons.serverInitLkaUrls)) {
            return false;
         }
         if (this.timedStartOnBoot != cons.timedStartOnBoot) {
            return false;
         }
         if (!this.timedUrls.equals(cons.timedUrls)) {
            return false;
         }
         if (this.timedPeriod != cons.timedPeriod) {
            return false;
         }
         if (this.timedOffset != cons.timedOffset) {
            return false;
         }
         if (this.clientInitStartOnBoot != cons.clientInitStartOnBoot) {
            return false;
         }
         if (!this.clientInitUrls.equals(cons.clientInitUrls)) {
            return false;
         }
         if (this.clientInitTimeout != cons.clientInitTimeout) {
            return false;
         }
         if (this.clientInitReconnectTimeout !=
             cons.clientInitReconnectTimeout) {
            return false;
         }
         return true;
      } else {
         return false;
      }
   }
   

   /**
    * Writes a one-byte file, 1 for true and 0 for false.
    */
   private void putBoolean(KFileSystem fileSystem,
                           String name,
                           boolean value) {
      byte[] FALSE = new byte[] { 0 };
      byte[] TRUE = new byte[] { 1 };
      if (value) {
         fileSystem.putFile(name, TRUE);
      } else {
         fileSystem.putFile(name, FALSE);
      }
   }
   
   /**
    * Accepts only a one-byte file holding 0 or 1. An absent file, any other length and any other
    * byte value each throw a distinct exception.
    */
   private boolean getBoolean(KFileSystem fileSystem, String name)
         throws Exception {
      byte[] buf;
      buf = fileSystem.getFile(name);
      if (buf == null) {
         throw new Exception("File \"" + name + "\" not found.");
      } else if (buf.length != 1) {
         throw new Exception("File \"" + name + "\" is wrong length.");
      } else {
         if (buf[0] == 0) {
            return false;
         } else if (buf[0] == 1) {
            return true;
         } else {
            throw new Exception("File \"" + name + "\" has a bad value.");
         }
      }
   }
   
   
   /**
    * Writes a count byte followed by each URL's string through Util.writeString. os.write keeps
    * only the low 8 bits, and MAX_URLS keeps the count well below that limit.
    */
   private void writeUrlSequence(ByteArrayOutputStream os,
                                 List urls) throws Exception {
      os.write(urls.size());
      Iterator it = urls.iterator();
      while (it.hasNext()) {
         URL url = (URL)it.next();
         Util.writeString(os, URL_LEN_LENGTH, url.toString());
      }
   }
   
   /**
    * Wraps the bytes in a stream. A premature end becomes ArrayIndexOutOfBoundsException, so
    * callers see a single exception type for truncated data.
    */
   private List getUrlSequence(byte[] buf) throws Exception {
      ByteArrayInputStream is = new ByteArrayInputStream(buf);
      try {
         return readUrlSequence(is);
      } catch (EOFException e) {
         throw new ArrayIndexOutOfBoundsException(e.getMessage());
      }
   }
   
   /**
    * Reads the count byte and then that many strings, parsing each as a URL. A count of 0 yields
    * an empty list.
    */
   private List readUrlSequence(ByteArrayInputStream is) throws Exception {
      List urls = new ArrayList();
      int numUrls = is.read();
      // An empty buffer has no count byte, and read returns -1 in that case.
      if (numUrls == -1) {
         throw new EOFException();
      }
      for (int i = 0; i < numUrls; i++) {
         String s = Util.readString(is, URL_LEN_LENGTH);
         // A stored string that is not a valid URL throws MalformedURLException, and the whole
         // read fails.
         URL url = new URL(s);
         urls.add(url);
      }
      return urls;
   }
   
   /**
    * Adds each URL on its own line, indented four spaces. An empty list adds nothing.
    */
   private void appendUrlSequence(StringBuilder buf, List urls) {
      Iterator it = urls.iterator();
      while (it.hasNext()) {
         URL url = (URL)it.next();
         String s = url.toString();
         buf.append("    ");
         buf.append(s);
         buf.append("\n");
      }
   }


   /**
    * Must be set before setDctipNetworkMasterKey receives a non-null key, because the device ID
    * comes from this object.
    */
   public void setIdentity(Identity identity) {
      this.identity = identity;
   }
   public Identity getIdentity() {
      return this.identity;
   }
}
