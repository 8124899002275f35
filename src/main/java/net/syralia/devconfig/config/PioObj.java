/*
 * Describes one programmable I/O record (a name, a bit mask of pins, a direction code and a list
 * of event indexes) and converts arrays of such records to and from a single byte block.
 * getPioObjs reads a header of a count and per-record offset/length pairs, then builds each record
 * through the byte-parsing constructor. buildPioData sizes every record with getObjSize, writes
 * the header and then calls getBytes for each record, so those two methods must describe the same
 * layout. The pin and event string methods turn text lists such as "0-2,5" into the pin mask or
 * the event array.
 */
package net.syralia.devconfig.config;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import net.syralia.util.lang.ByteUtil;

public class PioObj {
    /**
     * Byte widths of each record field and of the block header; an event entry is a single index,
     * so EVENT_REC_SZ equals EVENT_INDEX_SZ.
     */
    private final static int ENTRY_CNT_SZ = 2;
    private final static int EVENT_OFF_SZ = 2;
    private final static int EVENT_CNT_SZ = 2;
    private final static int EVENT_INDEX_SZ = 2;
    private final static int EVENT_REC_SZ = EVENT_INDEX_SZ;
    private final static int BITS_SIZE = 4;
    private final static int DIR_SIZE = 1;
    private final static int HDR_CNT_SZ = 2;
    private final static int HDR_OFF_SZ = 4;
    private final static int HDR_LEN_SZ = 2;
    private final static int DIR_IN = 1;
    private final static int DIR_OUT = 2;
    private final static int DIR_BOTH = 3;
    
    private String recName = "";
    private int recPinPattern = 0;
    private int recPinDir = DIR_IN;
    /**
     * null means no events; getBytes and getObjSize count a null array as zero entries.
     */
    private int[] recEvents = null;

    /**
     * Record layout from offset: a two-byte event offset measured from the record start, a
     * four-byte pin mask, a one-byte direction, a NUL-terminated name, then a two-byte event count
     * followed by two-byte indexes.
     */
    public PioObj(byte[] data, int offset) {
        int myOffset = offset;
        int eventOffset = myOffset + ByteUtil.getMultiByteL(data, myOffset, EVENT_OFF_SZ);
        myOffset += EVENT_OFF_SZ;
        recPinPattern = ByteUtil.getMultiByteL(data, myOffset, BITS_SIZE);
        myOffset += BITS_SIZE;
        recPinDir = ByteUtil.getMultiByteL(data, myOffset, DIR_SIZE);
        myOffset += DIR_SIZE;
        // Looks for the terminating NUL within the first 100 name bytes; if none is found, recName
        // keeps its initial "".
        for (int i = 0; i < 100; i++)
            if (data[i + myOffset] == 0) {
                recName = new String(data, myOffset, i);
                break;
            }
        int eventSize = ByteUtil.getMultiByteL(data, eventOffset, EVENT_CNT_SZ);
        eventOffset += EVENT_CNT_SZ;
        recEvents = new int[eventSize];
        for (int i = 0; i < eventSize; i++) {
            recEvents[i] = ByteUtil.getMultiByteL(data, eventOffset, EVENT_INDEX_SZ);
            eventOffset += EVENT_INDEX_SZ;
        }
    }
    
    public PioObj() {
    }
    
    /**
     * The header's first two bytes hold the record count, followed by six bytes per record: a
     * four-byte offset from the start of data and a two-byte length that parsing skips.
     */
    public static PioObj[] getPioObjs(byte[] data) {
        PioObj[] pioObjs = null;
        int offset = 0;
        int numOfPios = ByteUtil.getMultiByteL(data, offset, HDR_CNT_SZ);
        offset += HDR_CNT_SZ;
        pioObjs = new PioObj[numOfPios];
        for (int i = 0; i < numOfPios; i++) {
            int pioOffset = ByteUtil.getMultiByteL(data, offset, HDR_OFF_SZ);
            offset += HDR_OFF_SZ;
            pioObjs[i] = new PioObj(data, pioOffset);
            // skip objSize
            offset += HDR_LEN_SZ;
        }
        return pioObjs;
    }
    
    /**
     * Example: two records of sizes 12 and 14 give a header of 2 + 6 * 2 = 14 bytes, header
     * offsets 14 and 26, and a 40-byte result.
     */
    public static byte[] buildPioData(PioObj[] pioObjs) {
        byte[] data = null;
        // first we need a byte array with all the pio data
        // and then another to hold the pio data plus header
        int offset = 0;
        int objOffset = 0;
        int totalObjSize = 0;
        // build a header with enough room to hold the count and each objects's
        // size and offset into the data
        offset = HDR_CNT_SZ + (HDR_OFF_SZ + HDR_LEN_SZ) * pioObjs.length;
        byte[] header = new byte[offset];
        // clear the offset and add the header cnt
        offset = 0;
        // The first record starts directly after the header, and each later offset adds the sizes
        // of the earlier records.
        objOffset = header.length;
        ByteUtil.setMultiByteL(header, offset, HDR_CNT_SZ, pioObjs.length);
        offset += HDR_CNT_SZ;
        // for each pio object get a header entry and add to total size
        for (int i = 0; i < pioObjs.length; i++) {
            ByteUtil.setMultiByteL(header, offset, HDR_OFF_SZ, objOffset);
            offset += HDR_OFF_SZ;
            int objSize = pioObjs[i].getObjSize();
            ByteUtil.setMultiByteL(header, offset, HDR_LEN_SZ, objSize);
            totalObjSize += objSize;
            objOffset += objSize;
            offset += HDR_LEN_SZ;
        }
        // now we have the offset and length of each pio
        data = new byte[totalObjSize + header.length];
        int pioOffset = 0;
        // so let's now create a buffer and put them all in it
        System.arraycopy(header, 0, data, pioOffset, header.length);
        pioOffset += header.length;
        for (int i = 0; i < pioObjs.length; i++) {
            int myObjSize = pioObjs[i].getObjSize();
            pioObjs[i].getBytes(data, pioOffset);
            pioOffset += myObjSize;
        }
        return data;
    }
    
    /**
     * Writes this record at offset; buf must have room for getObjSize() bytes there, since the
     * name and event counts are not checked against its length.
     */
    public void getBytes(byte[] buf, int offset) {
        byte[] nameBytes = recName.getBytes();
        // offset from the start of the object to its event count
        int objSize = EVENT_OFF_SZ; // the event offset field itself
        objSize += (BITS_SIZE + DIR_SIZE);
        objSize += (nameBytes.length + 1);
        // With name "ab" this stores 2 + 4 + 1 + 3 = 10, the position of the event count from the
        // record start, which the constructor adds to the record offset.
        ByteUtil.setMultiByteL(buf, offset, EVENT_OFF_SZ, objSize);
        offset += EVENT_OFF_SZ;
        ByteUtil.setMultiByteL(buf, offset, BITS_SIZE, recPinPattern);
        offset += BITS_SIZE;
        ByteUtil.setMultiByteL(buf, offset, DIR_SIZE, recPinDir);
        offset += DIR_SIZE;
        int strLen = nameBytes.length;
        System.arraycopy(nameBytes, 0, buf, offset, strLen);
        offset += strLen;
        ByteUtil.setMultiByteL(buf, offset, 1, 0);
        offset++;
        int len = ((recEvents == null) ? 0 : recEvents.length);
        ByteUtil.setMultiByteL(buf, offset, EVENT_CNT_SZ, len);
        offset += EVENT_CNT_SZ;
        for (int i = 0; i < len; i++) {
            ByteUtil.setMultiByteL(buf, offset, EVENT_INDEX_SZ, recEvents[i]);
            offset += EVENT_INDEX_SZ;
        }
    }
    
    public String getNameString() {
        return recName;
    }
    
    public void setNameString(String s) {
        recName = s;
    }
    
    public int getPinDirection() {
        return recPinDir;
    }

    public void setPinDirection(int i) {
        recPinDir = i;
    }

    public int getPinPattern() {
        return recPinPattern;
    }

    public void setPinPattern(int i) {
        recPinPattern = i;
    }

    public int[] getEmailIndex() {
        return recEvents;
    }

    /**
     * map is indexed by stored event index and must cover each one, and -1 marks a removed event.
     * The list is rebuilt without those and with each kept index replaced by its map value. For
     * example, events {0,2} with map {-1,0,1} give {1}, and events {2} with map {0,-1,1} give {1}.
     */
    public void adjustEmailIndex(int[] map) {
        if (recEvents != null) {
            int cnt = 0;
            for (int i = 0; i < recEvents.length; i++)
                if (map[recEvents[i]] == -1)
                    cnt++;
            int[] newRecEvt = new int[recEvents.length - cnt];
            cnt = 0;
            for (int i = 0; i < recEvents.length; i++) {
                if (map[recEvents[i]] != -1)
                    newRecEvt[cnt++] = map[recEvents[i]];
            }
            recEvents = newRecEvt;
        }
    }
    
    /**
     * Returns true when any stored event equals any value in index, and false when there are no
     * events.
     */
    public boolean testEmailIndex(int[] index) {
        boolean test = false;
        if (recEvents != null) {
            for (int i = 0; i < recEvents.length; i++) {
                for (int j = 0; j < index.length; j++) {
                    if (recEvents[i] == index[j]) {
                        test = true;
                        break;
                    }
                }
            }
        }
        return test;
    }
    
    public void setEmailIndex(int[] i) {
        recEvents = i;
    }
    
    /**
     * Builds a comma list of single bits and runs of set bits, lowest bit first: 0b1011 gives
     * "0-1,3". The pattern must be nonzero, because with 0 the loop adds nothing and the final
     * substring gets an end index of -1.
     */
    public String getPinPatternString() {
        int bitMask;
        int endIndex;
        int patvar = recPinPattern;
        int bitNum = 0;
        bitMask = 1;
        endIndex = 0;
        String pat = "";

        while (patvar != 0) {
            if ((patvar & bitMask) != 0) {
                bitNum = findBitRange(patvar, bitMask);
                if (bitNum > 1) {
                    pat += endIndex;
                    pat += "-";
                    pat += (endIndex + bitNum - 1);
                    pat += ",";
                    patvar = clearBitRange(patvar, bitMask, bitNum);
                    endIndex += bitNum;
                    // Together with the shift at the end of the loop this moves past the bit that
                    // follows the run, a bit findBitRange has already found clear.
                    bitMask <<= bitNum;
                } else {
                    pat += endIndex;
                    pat += ",";
                    patvar ^= bitMask;
                }
            }
            endIndex++;
            bitMask <<= 1;
        }
        return pat.substring(0, pat.length() - 1); // cuts off last ','
    }
    
    /**
     * Each number n sets bit n and each "a-b" sets bits a through b, so "1-3,5" gives 0b101110 =
     * 46; the previous pattern is replaced, not merged.
     */
    public void setPinPatternString(String pinStrs) {
        int pattern = 0;
        StringTokenizer strTok = new StringTokenizer(pinStrs, ",");
        int cnt = strTok.countTokens();
        if (cnt != 0) {
            for (int i = 0; i < cnt; i++) {
                String str = strTok.nextToken();
                int index = str.indexOf('-');
                if (index == -1) {
                    int n = Integer.parseInt(str);
                    pattern |= (1 << n);
                } else {
                    String beginStr = str.substring(0, index);
                    String endStr = str.substring(index + 1, str.length());
                    int begin = Integer.parseInt(beginStr);
                    int end = Integer.parseInt(endStr);
                    for (int s = begin; s <= end; s++)
                        pattern |= (1 << s);
                }
            }
        } else {
            int n = Integer.parseInt(pinStrs);
            pattern |= (1 << n);
        }
        recPinPattern = pattern;
    }

    /**
     * Expands the list the same way as setPinPatternString: "1,3-5" gives {1, 3, 4, 5}, in written
     * order with duplicates kept.
     */
    public void setEventString(String eventStrs) {
        List events = new ArrayList();
        StringTokenizer strTok = new StringTokenizer(eventStrs, ",");
        int cnt = strTok.countTokens();
        if (cnt != 0) {
            for (int i = 0; i < cnt; i++) {
                String str = strTok.nextToken();
                int index = str.indexOf('-');
                if (index == -1)
                    events.add(str);
                else {
                    String beginStr = str.substring(0, index);
                    String endStr = str.substring(index + 1, str.length());
                    int begin = Integer.parseInt(beginStr);
                    int end = Integer.parseInt(endStr);
                    for (int s = begin; s <= end; s++)
                        events.add(new Integer(s).toString());
                }
            }
        } else if (eventStrs.length() != 0) {
            events.add(eventStrs);
        }
        // An empty string clears the list.
        if (events.size() > 0) {
            recEvents = new int[events.size()];
            for (int i = 0; i < events.size(); i++) {
                String s = (String) events.get(i);
                recEvents[i] = Integer.parseInt(s);
            }
        } else {
            recEvents = null;
        }
    }
    
    /**
     * Must match what getBytes writes: name "ab" with two events gives 2 + 5 + 3 + 2 + 4 = 16
     * bytes.
     */
    public int getObjSize() {
        int size = 0;
        size += EVENT_OFF_SZ;
        size += (BITS_SIZE + DIR_SIZE);
        size += (recName.getBytes().length + 1); // + 1 for null
        size += EVENT_CNT_SZ;
        size += (EVENT_REC_SZ * ((recEvents == null) ? 0 : recEvents.length));
        return size;
    }
    
    // returns number of consecutive set bits in patvar starting at bitMask
    public int findBitRange(int patvar, int bitMask) {
        int bitRng = 0;
        while (((patvar & bitMask) != 0) && (patvar != 0)) {
            bitRng++;
            patvar ^= bitMask;
            bitMask <<= 1;
        }
        return bitRng;
    }

    // clears bitRng bits in patvar starting at bitMask and
    // incrementing by 1 bit to the left
    public int clearBitRange(int patvar, int bitMask, int bitRng) {
        for (int i = 0; i < bitRng; i++) {
            patvar ^= bitMask;
            bitMask <<= 1;
        }
        return patvar;
    }
}
