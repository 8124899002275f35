/*
 * Holds the settings of a modem dial-up PPP network profile and converts them to and from the byte
 * records of the device configuration files. writeFile and readFile choose a layout by version.
 * Version 0 goes through writeDialingChoice and readDialingChoice, a self-contained record that
 * also carries the profile name, address and DNS values. Any other version appends this class's
 * fields after the bytes the superclass writes or reads. Setters enforce the length limits of the
 * single string fields, and the list accessors return iterators over copies, so callers cannot
 * change the stored sequences through them.
 */
package net.syralia.devconfig.config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import net.syralia.util.TestUtil;
import net.syralia.util.lang.ByteUtil;
import net.syralia.util.lang.StringUtil;

public class ModemPppProfile extends InternetProfile
  {

    // country codes
    private static final String COUNTRY_CODE_US = "us";

        // versions
    private static final int VERSION_4 = 4;  // added Modem Init String

    /**
     * Version 0 selects the standalone dialing-choice layout in readFile and writeFile.
     */
    private static final int DC_VERSION = 0;
    private static final int LATEST_VERSION = 1;

    // fields stored in UNJ file
    private String modemCountryCode;
    /**
     * Country code string read and written only by the version 0 layout; the other layout uses
     * modemCountryCode, and neither layout converts one into the other.
     */
    private String v0CountryCode;
    private String modemInitStr;
    private boolean dialtoneDetectionDisabled;
    private boolean externalDial;
    private String callWaitingPrefix;
    /**
     * Elements are Strings; an empty element is kept as "" when read back, unlike the single
     * string fields, which turn empty into null.
     */
    private List pbxPrefixSequence;
    /**
     * Elements are boxed Bytes; the list size is written as a single count byte ahead of them, so
     * only up to 255 entries survive a write and read.
     */
    private List primaryDialingSequence;
    private String primaryNumber;
    private List secondaryDialingSequence;
    private String secondaryNumber;
    /**
     * Written and read as two bytes through ByteUtil in both layouts.
     */
    private int ispType;
    private String loginName;
    private String loginPassword;
    /**
     * Written and read as two bytes, and only by the non-zero-version layout; version 0 carries
     * neither mps nor the two flags below, nor modemCountryCode or modemInitStr.
     */
    private int mps;
    private boolean lqmEnabled;
    private boolean phcEnabled;

    public ModemPppProfile()
      {
        super();

        init();
      }

    public ModemPppProfile(String filename)
      {
        super(filename);

        init();
      }

    /**
     * Shared by both non-copying constructors after the superclass constructor has run, so each
     * new profile starts as MODEMPPP_TYPE with country code "us", a fixed default version 0
     * country code, empty sequences and null strings.
     */
    private void init()
      {
        setType(MODEMPPP_TYPE);
        modemCountryCode = COUNTRY_CODE_US;
        v0CountryCode = "+gci=B5";
        modemInitStr = null;
        dialtoneDetectionDisabled = false;
        externalDial = false;
        callWaitingPrefix = null;
        pbxPrefixSequence = new ArrayList();
        primaryDialingSequence = new ArrayList();
        primaryNumber = null;
        secondaryDialingSequence = new ArrayList();
        secondaryNumber = null;
        ispType = 0;
        loginName = null;
        loginPassword = null;
        mps = 0;
        lqmEnabled = false;
        phcEnabled = false;
      }

    /**
     * Strings are shared with the source because they are immutable, but each sequence is copied
     * into a new ArrayList, so adding to or clearing a list on one profile leaves the other
     * unchanged.
     */
    public ModemPppProfile(ModemPppProfile profile)
      {
        super(profile);

        setType(MODEMPPP_TYPE);
        modemCountryCode = profile.modemCountryCode;
        v0CountryCode = profile.v0CountryCode;
        modemInitStr = profile.modemInitStr;
        dialtoneDetectionDisabled = profile.dialtoneDetectionDisabled;
        externalDial = profile.externalDial;
        callWaitingPrefix = profile.callWaitingPrefix;
        pbxPrefixSequence = new ArrayList(profile.pbxPrefixSequence);
        primaryDialingSequence = new ArrayList(profile.primaryDialingSequence);
        primaryNumber = profile.primaryNumber;
        secondaryDialingSequence = new ArrayList(profile.secondaryDialingSequence);
        secondaryNumber = profile.secondaryNumber;
        ispType = profile.ispType;
        loginName = profile.loginName;
        loginPassword = profile.loginPassword;
        mps = profile.mps;
        lqmEnabled = profile.lqmEnabled;
        phcEnabled = profile.phcEnabled;
      }

        public String getModemCountryCode()
      {
        return modemCountryCode;
      }

    /**
     * Accepts null or exactly two characters and stores the code in lower case, so "US" is kept as
     * "us"; writeFile emits those two characters as raw bytes and readFile reads back exactly two.
     */
    public void setModemCountryCode(String input)
      {
        if (input != null && input.length() != 2)
            throw new IllegalArgumentException("The modem country code is the incorrect length.");

        if (input == null)
            modemCountryCode = input;
        else
            modemCountryCode = input.toLowerCase();
      }

      public String getInitStr()
        {
          return modemInitStr;
        }

      /**
       * Unlike the other string setters, this one checks no length; the value is written only when
       * writeFile gets a version of at least VERSION_4.
       */
      public void setModemInitStr(String initStr)
        {
          if (initStr == null)
              modemInitStr = null;
          else
              modemInitStr = initStr;
        }

    public boolean isDialtoneDetectionDisabled()
      {
        return dialtoneDetectionDisabled;
      }

    public void setDialtoneDetectionDisabled(boolean input)
      {
        dialtoneDetectionDisabled = input;
      }

    public boolean isExternalDial()
      {
        return externalDial;
      }

    public void setExternalDial(boolean input)
      {
        externalDial = input;
      }

    public String getCallWaitingPrefix()
      {
        return callWaitingPrefix;
      }

    public void setCallWaitingPrefix(String input)
      {
        // Same limit as the other single strings written through Util.writeString with a size of
        // 1; a longer value is refused here rather than at write time.
        if (input != null && input.length() > Util.MAX_ONE_BYTE_STRING_LENGTH)
            throw new IllegalArgumentException("The call waiting prefix is too long.");

        callWaitingPrefix = input;
      }

    public void addToPbxPrefixSequence(String input)
      {
        pbxPrefixSequence.add(input);
      }

    public void clearPbxPrefixSequence()
      {
        pbxPrefixSequence.clear();
      }

    public Iterator pbxPrefixSequenceIterator()
      {
        // Iterates over a snapshot, so callers may change the profile while iterating, and
        // remove() on the returned iterator does not touch the stored list.
        return (new ArrayList(pbxPrefixSequence)).iterator();
      }

    public void addToPrimaryDialingSequence(byte input)
      {
        // Stored boxed so the list can be compared with List.equals in equals and written back
        // byte for byte by writeDialingSequence.
        primaryDialingSequence.add(new Byte(input));
      }

    public void clearPrimaryDialingSequence()
      {
        primaryDialingSequence.clear();
      }

    public Iterator primaryDialingSequenceIterator()
      {
        return (new ArrayList(primaryDialingSequence)).iterator();
      }

    public String getPrimaryNumber()
      {
        return primaryNumber;
      }

    public void setPrimaryNumber(String input)
      {
        if (input != null && input.length() > Util.MAX_ONE_BYTE_STRING_LENGTH)
            throw new IllegalArgumentException("The primary number is too long.");

        primaryNumber = input;
      }

    public void addToSecondaryDialingSequence(byte input)
      {
        secondaryDialingSequence.add(new Byte(input));
      }

    public void clearSecondaryDialingSequence()
      {
        secondaryDialingSequence.clear();
      }

    public Iterator secondaryDialingSequenceIterator()
      {
        return (new ArrayList(secondaryDialingSequence)).iterator();
      }

    public String getSecondaryNumber()
      {
        return secondaryNumber;
      }

    public void setSecondaryNumber(String input)
      {
        if (input != null && input.length() > Util.MAX_ONE_BYTE_STRING_LENGTH)
            throw new IllegalArgumentException("The secondary number is too long.");

        secondaryNumber = input;
      }

    public int getIspType()
      {
        return ispType;
      }

    public void setIspType(int input)
      {
        ispType = input;
      }

    public String getLoginName()
      {
        return loginName;
      }

    public void setLoginName(String input)
      {
        if (input != null && input.length() > Util.MAX_ONE_BYTE_STRING_LENGTH)
            throw new IllegalArgumentException("The login name is too long.");

        this.loginName = input;
      }

    public String getLoginPassword()
      {
        return loginPassword;
      }

    public void setLoginPassword(String input)
      {
        if (input != null && input.length() > Util.MAX_ONE_BYTE_STRING_LENGTH)
            throw new IllegalArgumentException("The login password is too long.");

        this.loginPassword = input;
      }

    public void setMps(int input)
      {
        mps = input;
      }

    public int getMps()
      {
        return mps;
      }

    public void setLqmEnabled(boolean input)
      {
        lqmEnabled = input;
      }

    public boolean isLqmEnabled()
      {
        return lqmEnabled;
      }

    public void setPhcEnabled(boolean input)
      {
        phcEnabled = input;
      }

    public boolean isPhcEnabled()
      {
        return phcEnabled;
      }

    /**
     * Version DC_VERSION yields the standalone record of writeDialingChoice; any other version
     * yields the superclass bytes followed by the fields below, in the exact order readFile parses
     * them.
     */
    byte[] writeFile(int version)
       throws Exception
      {
        byte[] data;

        if (version == DC_VERSION)
            data = writeDialingChoice();
        else
          {
            ByteArrayOutputStream baos;

            baos = new ByteArrayOutputStream();

            // write super type data
            baos.write(super.writeFile(version));

            // write ModemPppProfileData; no country code is written as two zero bytes
            baos.write(modemCountryCode == null ? new byte[2] : modemCountryCode.getBytes());
            // For example, with version 3 the init string is left out entirely, so readFile must
            // be given the same version or every later field shifts.
            if (version >= VERSION_4)
              {
                Util.writeString(baos, 1, modemInitStr);
              }

            Util.writeBoolean(baos, dialtoneDetectionDisabled);
            Util.writeBoolean(baos, externalDial);
            Util.writeString(baos, 1, callWaitingPrefix);
            writePbxPrefixSequence(baos, pbxPrefixSequence);
            writeDialingSequence(baos, primaryDialingSequence);
            Util.writeString(baos, 1, primaryNumber);
            writeDialingSequence(baos, secondaryDialingSequence);
            Util.writeString(baos, 1, secondaryNumber);
            ByteUtil.writeMultiByte(baos, 2, ispType);

            // Length of the ISP-type-specific block, always zero here; readFile reads this length
            // and skips that many bytes.
            ByteUtil.writeMultiByte(baos, 2, 0); // no ISP type specific information

            Util.writeString(baos, 1, loginName);
            Util.writeString(baos, 1, loginPassword);
            ByteUtil.writeMultiByte(baos, 2, mps);
            Util.writeBoolean(baos, lqmEnabled);
            Util.writeBoolean(baos, phcEnabled);

            data = baos.toByteArray();
          }

        return data;
      }

    // Method: writeDialingChoice
    // Description: Write the Modem/PPP profile element according to DCFileVer 0 format
    byte[] writeDialingChoice()
       throws Exception
      {
        // Version 0 holds a single prefix plus a multiple-prefix flag instead of a list, so the
        // list is squeezed into this pair below.
        String v0PbxPrefix;  // pairwise with v0MultiplePrefixes
        boolean v0MultiplePrefixes;  // pairwise with v0PbxPrefix

        ByteArrayOutputStream baos;

        baos = new ByteArrayOutputStream();

        // write name
        Util.writeString(baos, 1, getName());

        // write v0CountryCode
        Util.writeString(baos, 1, v0CountryCode);

        // write dialtoneDetectionDisabled
        Util.writeBoolean(baos, dialtoneDetectionDisabled);

        // write externalDial
        Util.writeBoolean(baos, externalDial);

        // write callWaitingPrefix
        Util.writeString(baos, 1, callWaitingPrefix);

        // figure out [v0PbxPrefix] and [v0MultiplePrefixes]
        if (pbxPrefixSequence.isEmpty())
          {
            v0MultiplePrefixes = false;
            v0PbxPrefix = "";
          }
        else if (pbxPrefixSequence.size() == 1)
          {
            // Exactly one prefix travels in the string with the flag false, so ["9"] is read back
            // as ["9"].
            v0MultiplePrefixes = false;
            v0PbxPrefix = (String) pbxPrefixSequence.get(0);
          }
        else
          {
            // With two or more prefixes only the flag survives: for example ["7", "6"] is written
            // as true and "", and readDialingChoice rebuilds it as ["9", "8", ""].
            v0MultiplePrefixes = true;
            v0PbxPrefix = "";
          }

        // write v0MultiplePrefix
        Util.writeBoolean(baos, v0MultiplePrefixes);

        // write v0PbxPrefix
        Util.writeString(baos, 1, v0PbxPrefix);

        // write primary dialing sequence
        writeDialingSequence(baos, primaryDialingSequence);

        // write primary number
        Util.writeString(baos, 1, primaryNumber);

        // write secondary dialing sequence
        writeDialingSequence(baos, secondaryDialingSequence);

        // write secondary number
        Util.writeString(baos, 1, secondaryNumber);

        // write ispType
        ByteUtil.writeMultiByte(baos, 2, ispType);

        // write loginName
        Util.writeString(baos, 1, loginName);

        // write loginPassword
        Util.writeString(baos, 1, loginPassword);

        // now write v0IspProfile

        // write ISP profile name
        ByteUtil.writeMultiByte(baos, 2, 0);

        // write address
        Util.writeIPAddress(baos, getAddress());

        // write primary DNS
        Util.writeIPAddress(baos, getPrimaryDns());

        // write secondary DNS
        Util.writeIPAddress(baos, getSecondaryDns());

        return(baos.toByteArray());
      }

    /**
     * When isDynamicInfo() is false, both an address and a primary DNS are required on top of the
     * superclass checks; otherwise the exception names the profile.
     */
    public void verifySettings()
       throws Exception
      // Verify that the information contained in this ModemPppProfile
      // is suitable to be written to the UNJ files that will become
      // part of the device configuration.
      {
        super.verifySettings();

        if (this.isDynamicInfo() == false)
          {
            if (this.getAddress() == null || this.getPrimaryDns() == null)
                throw new Exception("The '" + this.getName() + "' Network Profile does not use IPCP. An IP Address and Primary DNS must be specified.");
          }
      }

    /**
     * Counterpart of writeFile; the same version must be passed, since it decides both which
     * layout is parsed and whether the init string is present.
     */
    void readFile(int version, byte[] bytes)
       throws Exception
      {
        if (version == DC_VERSION)
            readDialingChoice(bytes);
        else
          {
            ByteArrayInputStream bais;
            byte[] buf;

            // read super type's data
            super.readFile(version, bytes);

            // read ModemPppProfileData
            bais = new ByteArrayInputStream(bytes);
            // typeDataOffset is the inherited position where this class's fields start within
            // bytes, so the superclass portion read above is not parsed again.
            bais.skip(typeDataOffset);
            buf = new byte[2];
            bais.read(buf);
            // Exactly two bytes with no length prefix, the length setModemCountryCode enforces. Two
            // zero bytes stand for no country code.
            modemCountryCode = (buf[0] == 0) ? null : new String(buf);
            if (version >= VERSION_4)
              {
                modemInitStr = Util.readString(bais, 1);
                // An empty string read back is stored as null, matching the null default of
                // init(); the same rule is applied to each single string field below.
                if (modemInitStr.length() == 0)
                  modemInitStr = null;
              }
            dialtoneDetectionDisabled = Util.readBoolean(bais);
            externalDial = Util.readBoolean(bais);
            callWaitingPrefix = Util.readString(bais, 1);
            if (callWaitingPrefix.length() == 0)
                callWaitingPrefix = null;
            pbxPrefixSequence = readPbxPrefixSequence(bais);
            primaryDialingSequence = readDialingSequence(bais);
            primaryNumber = Util.readString(bais, 1);
            if (primaryNumber.length() == 0)
                primaryNumber = null;
            secondaryDialingSequence = readDialingSequence(bais);
            secondaryNumber = Util.readString(bais, 1);
            if (secondaryNumber.length() == 0)
                secondaryNumber = null;
            buf = new byte[2];
            bais.read(buf);
            ispType = ByteUtil.getMultiByte(buf, 0, 2);
            buf = new byte[2];
            bais.read(buf);
            // Reads the two-byte length of the ISP-type-specific block and skips it, so with a
            // 5-byte block loginName starts right after those 5 bytes.
            bais.skip(ByteUtil.getMultiByte(buf, 0, 2));
            loginName = Util.readString(bais, 1);
            if (loginName.length() == 0)
                loginName = null;
            loginPassword = Util.readString(bais, 1);
            if (loginPassword.length() == 0)
                loginPassword = null;
            buf = new byte[2];
            bais.read(buf);
            mps = ByteUtil.getMultiByte(buf, 0, 2);
            lqmEnabled = Util.readBoolean(bais);
            phcEnabled = Util.readBoolean(bais);
          }
      }

    // Method: readDialingChoice
    // Description: Read the Modem Ppp profile element according to DCFileVer 0 format
    private void readDialingChoice(byte[] bytes)
       throws Exception
      {
        ByteArrayInputStream bais;
        String v0PbxPrefix;
        boolean v0MultiplePrefixes;
        byte[] buf;

        // No superclass data is parsed here; the name, address and DNS values come from this
        // record and are set through the inherited setters.
        bais = new ByteArrayInputStream(bytes);

        // read name
        String profileName;

        // The name is adjusted before use: cut to MAX_NAME_LENGTH, then changed until it is not
        // already in profilePool.
        profileName = Util.readString(bais, 1);

        // Check for too long of a name.
        if (profileName.length() > MAX_NAME_LENGTH)
          {
            // Names longer than MAX_NAME_LENGTH characters are cut to it, the same limit passed to
            // StringUtil.uniqify below.
            profileName = profileName.substring(0, MAX_NAME_LENGTH);
          }

        // Check for uniqueness.
        if (profilePool != null)
          {
            // When profilePool is null the name is taken as read. Otherwise seen collects every
            // candidate tried so StringUtil.uniqify can avoid them, and the loop stops once
            // profilePool does not contain the candidate.
            Collection seen = new HashSet();
            while (profilePool.contains(profileName) == true)
                {
                  seen.add(profileName);
                  profileName = StringUtil.uniqify(profileName,
                                                   seen,
                                                   MAX_NAME_LENGTH);
                }
          }

        setName(profileName);

        // read countryCode
        v0CountryCode = Util.readString(bais, 1);

        // read dialtoneDetectionDisabled
        dialtoneDetectionDisabled = Util.readBoolean(bais);

        // read externalDial
        externalDial = Util.readBoolean(bais);

        // read callWaitingPrefix
        callWaitingPrefix = Util.readString(bais, 1);
        if (callWaitingPrefix.length() == 0)
            callWaitingPrefix = null;

        // read multiple prefix
        v0MultiplePrefixes = Util.readBoolean(bais);

        // read v0PbxPrefix
        v0PbxPrefix = Util.readString(bais, 1);

        // A set flag gives the three prefixes "9", "8" and "" whatever prefix string was read;
        // otherwise a non-empty prefix gives a one-element list and an empty one leaves the list
        // empty.
        clearPbxPrefixSequence();
        if (v0MultiplePrefixes == true)
          {
            addToPbxPrefixSequence("9");
            addToPbxPrefixSequence("8");
            addToPbxPrefixSequence("");
          }
        else if (v0PbxPrefix.length() != 0)
          {
            addToPbxPrefixSequence(v0PbxPrefix);
          }

        // read primary dialing sequence
        primaryDialingSequence = readDialingSequence(bais);

        // read primary number
        primaryNumber = Util.readString(bais, 1);
        if (primaryNumber.length() == 0)
            primaryNumber = null;

        // read secondary dialing sequence
        secondaryDialingSequence = readDialingSequence(bais);

        // read secondary number
        secondaryNumber = Util.readString(bais, 1);
        if (secondaryNumber.length() == 0)
            secondaryNumber = null;

        // read ispType
        buf = new byte[2];
        // Two bytes combined by ByteUtil.getMultiByte, the same width writeDialingChoice uses for
        // ispType.
        bais.read(buf);
        ispType = ByteUtil.getMultiByte(buf, 0, 2);

        // read login name
        loginName = Util.readString(bais, 1);
        if (loginName.length() == 0)
            loginName = null;

        // read login password
        loginPassword = Util.readString(bais, 1);
        if (loginPassword.length() == 0)
            loginPassword = null;

        // read v0IspProfile

        // skip the two ISP profile name bytes
        bais.read();
        bais.read();

        // read address
        setAddress(Util.readIPAddress(bais));

        // read primary DNS
        setPrimaryDns(Util.readIPAddress(bais));

        // read secondary DNS
        setSecondaryDns(Util.readIPAddress(bais));
      }

    private void writeDialingSequence(ByteArrayOutputStream baos, List dialingSequence)
       throws Exception
      // Write a dialing sequence into the byte array output stream.
      {
        // ByteArrayOutputStream.write(int) keeps only the low eight bits, so the count is the size
        // modulo 256: 3 entries write 3, while 256 entries would write 0.
        baos.write(dialingSequence.size());

        for (Iterator i = dialingSequence.iterator(); i.hasNext();)
          {
            baos.write(((Byte) i.next()).byteValue());
          }
      }

    private List readDialingSequence(ByteArrayInputStream bais)
       throws Exception
      // Read a dialing sequence from the byte array input stream.
      {
        List dialingSequence;
        int size;

        dialingSequence = new ArrayList();

        // read number of elements in dialing sequence
        size = bais.read();
        // -1 means the stream ended; throwing EOFException keeps a truncated record from being
        // taken as a shorter sequence.
        if (size == -1)
            throw new EOFException();

        for (int i = 0; i < size; i++)
          {
            int input;

            input = bais.read();
            if (input == -1)
                throw new EOFException();
            // read() returns 0 to 255 and the cast restores the signed byte that was written: 200
            // becomes -56, equal to the stored Byte.
            dialingSequence.add(new Byte((byte) input));
          }

        return(dialingSequence);
      }

    // Method: writePbxPrefixSequence
    // Description : Write the PBX prefix sequence out to the given stream
    private void writePbxPrefixSequence(ByteArrayOutputStream baos, List pbxPrefixSequence)
       throws Exception
      {
        // Write number of prefixes first
        baos.write(pbxPrefixSequence.size());

        for (Iterator i = pbxPrefixSequence.iterator(); i.hasNext();)
          {
            Util.writeString(baos, 1, (String) i.next());
          }
      }

    // Method: readPbxPrefixSequence
    // Description : Read the PBX prefix sequence from the given stream
    private List readPbxPrefixSequence(ByteArrayInputStream bais)
       throws Exception
      {
        List pbxPrefixSequence;
        int size;

        pbxPrefixSequence = new ArrayList();

        // read number of prefixes first
        size = bais.read();
        if (size == -1)
            throw new EOFException();

        for (int i = 0; i < size; i++)
          {
            // Strings are kept as read, empty ones included, so the "" entry built by
            // readDialingChoice survives a later write and read in the other layout.
            pbxPrefixSequence.add(Util.readString(bais, 1));
          }

        return(pbxPrefixSequence);
      }

    /**
     * Lists each field on its own line after the superclass text, login password included; null
     * strings print as "null", and dialing bytes print as signed decimals, so 0xC8 shows as -56.
     */
    public String toString()
      {
        StringBuilder sb;

        sb = new StringBuilder();

        sb.append(super.toString());

        sb.append("\n");
        sb.append("Modem country code:          ");
        sb.append(modemCountryCode);

        sb.append("\n");
        sb.append("Modem Initialization String: ");
        sb.append(modemInitStr);

        sb.append("\n");
        sb.append("Dialtone detection disabled: ");
        sb.append(dialtoneDetectionDisabled);

        sb.append("\n");
        sb.append("External dial:               ");
        sb.append(externalDial);

        sb.append("\n");
        sb.append("Call waiting prefix:         ");
        sb.append(callWaitingPrefix);

        sb.append("\n");
        sb.append("PBX prefix sequence:         ");
        for (Iterator i = pbxPrefixSequence.iterator(); i.hasNext();)
          {
            sb.append((String) i.next());
            if (i.hasNext())
                sb.append(", ");
          }
        // The period closes the list, so an empty sequence prints as a lone ".".
        sb.append(".");

        sb.append("\n");
        sb.append("Primary dialing sequence:    ");
        for (Iterator i = primaryDialingSequence.iterator(); i.hasNext();)
          {
            sb.append(((Byte) i.next()).byteValue());
            if (i.hasNext())
                sb.append(", ");
          }
        sb.append(".");

        sb.append("\n");
        sb.append("Primary number:              ");
        sb.append(primaryNumber);

        sb.append("\n");
        sb.append("Secondary dialing sequence:  ");
        for (Iterator i = secondaryDialingSequence.iterator(); i.hasNext();)
          {
            sb.append(((Byte) i.next()).byteValue());
            if (i.hasNext())
                sb.append(", ");
          }
        sb.append(".");

        sb.append("\n");
        sb.append("Secondary number:            ");
        sb.append(secondaryNumber);

        sb.append("\n");
        sb.append("ISP type:                    ");
        sb.append(ispType);

        sb.append("\n");
        // Always "none", matching the zero-length block writeFile emits; a block skipped by
        // readFile is not shown.
        sb.append("ISP type specific info:      " + "none");

        sb.append("\n");
        sb.append("Login name:                  ");
        sb.append(loginName);

        sb.append("\n");
        sb.append("Login password:              ");
        sb.append(loginPassword);

        sb.append("\n");
        sb.append("Maximum Packet Size:         ");
        sb.append(mps);

        sb.append("\n");
        sb.append("LQM enabled:                 ");
        sb.append(lqmEnabled);

        sb.append("\n");
        sb.append("PHC enabled:                 ");
        sb.append(phcEnabled);

        sb.append("\n");

        return(sb.toString());
      }

    /**
     * instanceof also rejects null; the superclass comparison runs first, then this class's fields
     * except v0CountryCode, with sequences compared element by element through List.equals.
     */
    public boolean equals(Object obj)
      {
        ModemPppProfile profile;

        if (!(obj instanceof ModemPppProfile))
            return(false);

        if (super.equals(obj) == false)
            return(false);

        profile = (ModemPppProfile) obj;

        if (TestUtil.refEquals(this.modemCountryCode, profile.modemCountryCode) == false)
            return(false);

        if (TestUtil.refEquals(this.modemInitStr, profile.modemInitStr) == false)
            return(false);

        if (this.dialtoneDetectionDisabled != profile.dialtoneDetectionDisabled)
            return(false);

        if (this.externalDial != profile.externalDial)
            return(false);

        if (TestUtil.refEquals(this.callWaitingPrefix, profile.callWaitingPrefix) == false)
            return(false);

        if (this.pbxPrefixSequence.equals(profile.pbxPrefixSequence) == false)
            return(false);

        if (this.primaryDialingSequence.equals(profile.primaryDialingSequence) == false)
            return(false);

        if (TestUtil.refEquals(this.primaryNumber, profile.primaryNumber) == false)
            return(false);

        if (this.secondaryDialingSequence.equals(profile.secondaryDialingSequence) == false)
            return(false);

        if (TestUtil.refEquals(this.secondaryNumber, profile.secondaryNumber) == false)
            return(false);

        if (this.ispType != profile.ispType)
            return(false);

        if (TestUtil.refEquals(this.loginName, profile.loginName) == false)
            return(false);

        if (TestUtil.refEquals(this.loginPassword, profile.loginPassword) == false)
            return(false);

        if (this.mps != profile.mps)
            return(false);

        if (this.lqmEnabled != profile.lqmEnabled)
            return(false);

        if (this.phcEnabled != profile.phcEnabled)
            return(false);

        return(true);
      }

  }
