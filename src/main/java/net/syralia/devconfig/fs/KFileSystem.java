/*
 * Keeps named byte blobs in memory and converts them to and from one flat image. The image holds a
 * 20-byte header, a power-of-two table of bucket offsets, chained entries, zero padding to a
 * 4-byte boundary and an XOR checksum over all words. getImage writes that layout. The byte[]
 * constructor validates the header and walks every chain back through putFile. getImageSize
 * predicts the image length, so putFile can refuse a file that would push the image past
 * maxImageSize; a maxImageSize of zero disables that limit.
 */
package net.syralia.devconfig.fs;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.syralia.util.lang.ByteUtil;

public class KFileSystem {
    private static final int MAGIC_NUMBER = 0xededdfda;
    private static final int VERSION = 0;

    private static final int MAGIC_NUMBER_SIZE = 4;
    private static final int CHECKSUM_SIZE = MAGIC_NUMBER_SIZE;
    private static final int VERSION_SIZE = 2;
    private static final int IMAGE_SIZE_SIZE = MAGIC_NUMBER_SIZE;
    private static final int TABLE_SIZE_SIZE = 2;
    private static final int OFFSET_SIZE = MAGIC_NUMBER_SIZE;

    /**
     * Widths of each entry's name-length and data-length fields; an entry is laid out as next
     * offset, name length, name, data length, data.
     */
    private static final int NAME_LENGTH_SIZE = 2;
    private static final int DATA_LENGTH_SIZE = 4;

    private static final int ANY_IMAGE_SIZE = 0;

    /**
     * Header layout: magic at 0, checksum at 4, version at 8, image size at 10, maximum image size
     * at 14 and table size at 18, so the offset table begins at byte 20.
     */
    private static final int MAGIC_NUMBER_START = 0;
    private static final int CHECKSUM_START = MAGIC_NUMBER_START + MAGIC_NUMBER_SIZE;
    private static final int VERSION_START = CHECKSUM_START + CHECKSUM_SIZE;
    private static final int IMAGE_SIZE_START = VERSION_START + VERSION_SIZE;
    private static final int MAX_IMAGE_SIZE_START = IMAGE_SIZE_START + IMAGE_SIZE_SIZE;
    private static final int TABLE_SIZE_START = MAX_IMAGE_SIZE_START + IMAGE_SIZE_SIZE;
    private static final int TABLE_START = TABLE_SIZE_START + TABLE_SIZE_SIZE;

    /**
     * Limit checked by putFile; it is also written into every image and read back by the loading
     * constructor.
     */
    private int maxImageSize;
    /**
     * Maps KFileName to KFileData; the key's content-based equals and hashCode make two arrays
     * with the same bytes count as one file.
     */
    private Map files;

    public KFileSystem() {
        maxImageSize = ANY_IMAGE_SIZE;
        files = new HashMap();
    }

    public KFileSystem( int maxImageSizeIn ) {
        maxImageSize = maxImageSizeIn;
        files = new HashMap();
    }

    /**
     * Any validation failure throws KFileSystemImageException. The checksum field of the caller's
     * array is zeroed while the checksum is recomputed and then restored.
     */
    public KFileSystem( byte[] image ) throws KFileSystemImageException {
        files = new HashMap();

        // Checked first so that every header read below stays inside the array.
        if ( image.length < TABLE_START ) {
            StringBuilder errorText = new StringBuilder();

            errorText.append("Image is too short: Received image is ");
            errorText.append(image.length);
            errorText.append(" bytes but the header needs ");
            errorText.append(TABLE_START);
            errorText.append(".");

            throw new KFileSystemImageException(errorText.toString());
        }

        int magic = ByteUtil.getMultiByteL(image,MAGIC_NUMBER_START,MAGIC_NUMBER_SIZE);

        if ( magic != MAGIC_NUMBER ) {
            StringBuilder errorText = new StringBuilder();

            errorText.append("Magic number did not match: Wanted ");
            errorText.append(Integer.toHexString(MAGIC_NUMBER));
            errorText.append(" but received ");
            errorText.append(Integer.toHexString(magic));
            errorText.append(".");

            throw new KFileSystemImageException(errorText.toString());
        }

        // The field must be zero during the calculation because getImage computed the stored
        // checksum while that field still held zero.
        int checksum = ByteUtil.getMultiByteL(image,CHECKSUM_START,CHECKSUM_SIZE);
        ByteUtil.setMultiByteL(image,CHECKSUM_START,CHECKSUM_SIZE,0);
        int verify = calculateChecksum(image);
        ByteUtil.setMultiByteL(image,CHECKSUM_START,CHECKSUM_SIZE,checksum);

        if ( verify != checksum) {
            StringBuilder errorText = new StringBuilder();

            errorText.append("Image has incorrect checksum: Received checksum is ");
            errorText.append(checksum);
            errorText.append(" but calculated checksum is ");
            errorText.append(verify);
            errorText.append(".");

            throw new KFileSystemImageException(errorText.toString());
        }

        int version = ByteUtil.getMultiByteL(image,VERSION_START,VERSION_SIZE);

        if ( version != VERSION ) {
            StringBuilder errorText = new StringBuilder();

            errorText.append("Image has incorrect version: Received version is ");
            errorText.append(version);
            errorText.append(" but we can only read ");
            errorText.append(VERSION);
            errorText.append(".");

            throw new KFileSystemImageException(errorText.toString());
        }

        // The stored size must equal the real length, so truncated or extended images are
        // rejected.
        int length = ByteUtil.getMultiByteL(image,IMAGE_SIZE_START,IMAGE_SIZE_SIZE);

        if ( length != image.length ) {
            StringBuilder errorText = new StringBuilder();

            errorText.append("Image is unexpected length: Received image is ");
            errorText.append(image.length);
            errorText.append(" but internally it says ");
            errorText.append(length);
            errorText.append(".");

            throw new KFileSystemImageException(errorText.toString());
        }

        // Set before any entries are added, so the loaded limit already applies to each putFile
        // call below, and an image whose files exceed it fails to load.
        maxImageSize = ByteUtil.getMultiByteL(image,MAX_IMAGE_SIZE_START,IMAGE_SIZE_SIZE);

        int tableLength = ByteUtil.getMultiByteL(image,TABLE_SIZE_START,TABLE_SIZE_SIZE);

        // Each table slot is 4 bytes, so the count may not exceed the slots that fit after the
        // header; for example, a 40-byte image allows (40-20)/4 = 5.
        if ( tableLength < 0 || tableLength > ( image.length - TABLE_START ) / OFFSET_SIZE ) {
            StringBuilder errorText = new StringBuilder();

            errorText.append("Image has invalid table size: ");
            errorText.append(tableLength);
            errorText.append(".");

            throw new KFileSystemImageException(errorText.toString());
        }

        // Empty buckets hold offset 0, which addFromImage treats as an empty chain. A name that
        // appears twice keeps the data of the later entry, because putFile replaces it.
        for ( int i = 0; i < tableLength; i++ ) {
            int offset = ByteUtil.getMultiByteL(image,TABLE_START + i * OFFSET_SIZE,OFFSET_SIZE);
            addFromImage(image,offset);
        }

    }

    /**
     * String names become bytes in the platform default charset, so non-ASCII names depend on that
     * charset.
     */
    public void putFile( String name, byte[] data )
                        throws KFileNameTooLongException, KFileSystemFullException {
        putFile(name.getBytes(),data);
    }

    public void putFile( byte[] namebytes, byte[] dataIn )
                        throws KFileNameTooLongException, KFileSystemFullException {
        if ( namebytes == null ) {
            throw new NullPointerException("Filename must not be null.");
        }

        if ( dataIn == null ) {
            String msg = "Data for file \"" + new String(namebytes) + "\" must not be null.";

            throw new NullPointerException(msg);
        }

        // Building the KFileName enforces the name length limit before anything is stored.
        // KFileData keeps the caller's array without copying, so later changes to that array alter
        // the stored file.
        KFileName name = new KFileName(namebytes);
        KFileData data = new KFileData(dataIn);

        // Passing the candidate to getImageSize measures the image as it would be after this put,
        // with any existing file of the same name replaced. The message reports the space left
        // under the current contents.
        if (( maxImageSize != ANY_IMAGE_SIZE ) &&
            ( getImageSize(name, data) > maxImageSize )) {
            StringBuilder errorText = new StringBuilder();

            errorText.append("Adding file would cause KFileSystem to exceed ");
            errorText.append(maxImageSize);
            errorText.append(" bytes.");
            errorText.append(" (");
            errorText.append(maxImageSize - getImageSize());
            errorText.append(" remaining.)");

            throw new KFileSystemFullException(errorText.toString());
        }
        
        files.put(name,data);
    }

    public byte[] getFile( String filename ) {
        return getFile( filename.getBytes() );
    }

    /**
     * A name over the length limit can never have been stored, so it yields null, as an unknown
     * name does. The returned array is the stored one, not a copy.
     */
    public byte[] getFile( byte[] namebytes ) {
        KFileName name;
        try {
            name = new KFileName(namebytes);
        } catch (KFileNameTooLongException e) {
            return null;
        }

        KFileData kfd = (KFileData)files.get(name);

        if ( kfd != null ) {
            return kfd.getBytes();
        }
        else {
            return null;
        }
    }

    public void removeFile( String filename ) {
        removeFile( filename.getBytes() );
    }

    /**
     * Over-long names are ignored for the same reason as in getFile, and removing an absent name
     * does nothing.
     */
    public void removeFile( byte[] namebytes ) {
        KFileName name;
        try {
            name = new KFileName(namebytes);
        } catch (KFileNameTooLongException e) {
            return;
        }

        files.remove(name);
    }

    public byte[] getImage() {
        byte image[];

        // Table size is the smallest power of two not below the file count, with a minimum of 1.
        // For example, 5 files become 4 after the decrement, then three shifts give 8 slots; 0 or
        // 1 file gives 1 slot.
        int filesEstimate = files.size();
        int buckets = 0;

        if ( filesEstimate != 0 ) {
            filesEstimate--;
        }

        while ( filesEstimate != 0 ) {
            filesEstimate = filesEstimate >>> 1;
            buckets++;
        }


        int tableSize = 1 << buckets;

        List offsetTable[] = new List[tableSize];

        for ( int i = 0; i < offsetTable.length; i++ ) {
            offsetTable[i] = new ArrayList();
        }

        Iterator keyIter = files.keySet().iterator();

        while ( keyIter.hasNext() ) {
            KFileName name = (KFileName)keyIter.next();
            // Names are grouped by getHash modulo the table size. The loader walks every chain, so
            // this only decides which chain holds a name.
            int bucket = name.getHash() % tableSize;
            // getHash() can be negative for names containing bytes above 0x7f
            if ( bucket < 0 ) {
                bucket += tableSize;
            }
            offsetTable[bucket].add(name);
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Checksum and image size are written as zero placeholders and patched once the whole
        // image exists. The checksum field must stay zero until calculateChecksum runs, which is
        // what the loader assumes.
        int checksum = 0;

        ByteUtil.writeMultiByteL(baos,MAGIC_NUMBER_SIZE,MAGIC_NUMBER);

        ByteUtil.writeMultiByteL(baos,CHECKSUM_SIZE,checksum);

        ByteUtil.writeMultiByteL(baos,VERSION_SIZE,VERSION);

        ByteUtil.writeMultiByteL(baos,IMAGE_SIZE_SIZE,0);

        ByteUtil.writeMultiByteL(baos,IMAGE_SIZE_SIZE,maxImageSize);

        ByteUtil.writeMultiByteL(baos,TABLE_SIZE_SIZE,tableSize);

        int offsetList[] = new int[offsetTable.length];

        // Zeroed placeholder for the offset table. The real offsets are known only after the
        // entries are written, and they are then stored from offsetList.
        byte[] offsetTableOffsets = new byte[OFFSET_SIZE * offsetTable.length];

        baos.write(offsetTableOffsets,0,offsetTableOffsets.length);

        for ( int i = 0; i < offsetTable.length; i++ ) {
            List bucket = offsetTable[i];
            Iterator bi = bucket.iterator();
            if ( bi.hasNext() ) {
                // A bucket's offset is the absolute position of its first entry. Empty buckets
                // keep 0, which can never be an entry position because the header occupies it.
                offsetList[i] = baos.size();
            }
            else {
                offsetList[i] = 0;
            }

            while ( bi.hasNext() ) {
                KFileName filename = (KFileName)bi.next();
                KFileData filedata = (KFileData)files.get(filename);

                byte name[] = filename.getName();
                byte dat[] = filedata.getBytes();

                int nextOffset = 0;

                // Each entry links to the next one in its bucket by the position just after
                // itself: the current size plus 4+2+name+4+data. The last entry in a bucket links
                // to 0, which ends the chain.
                if ( bi.hasNext() ) {
                    nextOffset = baos.size() + OFFSET_SIZE
                            + NAME_LENGTH_SIZE + name.length
                            + DATA_LENGTH_SIZE + dat.length;
                }

                ByteUtil.writeMultiByteL(baos,OFFSET_SIZE,nextOffset);

                ByteUtil.writeMultiByteL(baos,NAME_LENGTH_SIZE,name.length);
                baos.write(name,0,name.length);

                ByteUtil.writeMultiByteL(baos,DATA_LENGTH_SIZE,dat.length);
                baos.write(dat,0,dat.length);
            }
        }

        // Pads with 1 to 3 zero bytes so the length is a multiple of 4, as calculateChecksum
        // requires. A size of 38 gives a filler of 2, while a size of 40 gives 4, meaning no
        // padding.
        int filler = 4 - (baos.size() % 4);

        if ( filler != 4 ) {
            ByteUtil.writeMultiByteL(baos,filler,0);
        }

        image = baos.toByteArray();

        for ( int i = 0; i < offsetList.length; i++ ) {
            ByteUtil.setMultiByteL(image,TABLE_START + i * OFFSET_SIZE,OFFSET_SIZE,offsetList[i]);
        }

        ByteUtil.setMultiByteL(image,IMAGE_SIZE_START,IMAGE_SIZE_SIZE,image.length);

        // Padding guarantees the length check passes, so a failure here is unexpected and surfaces
        // as an unchecked exception.
        try {
            checksum = calculateChecksum(image);
        } catch (KFileSystemImageException e) {
            throw new RuntimeException(e.getMessage());
        }

        ByteUtil.setMultiByteL(image,CHECKSUM_START,CHECKSUM_SIZE,checksum);

        return image;
    }

    /**
     * Returns copies of every name in the HashMap's iteration order, which is unspecified.
     */
    public byte[][] getFileNames() {
        byte[][] list = new byte[files.size()][];

        Iterator keyIter = files.keySet().iterator();

        int i = 0;

        while ( keyIter.hasNext() ) {
            KFileName name = (KFileName)keyIter.next();
            list[i] = name.getName();
            i++;
        }

        return list;
    }

    private int getImageSize() {
        return getImageSize(null,null);
    }

    /**
     * Mirrors getImage's layout to predict its length without building the image. With a
     * candidate, an existing entry of the same name is skipped and the candidate's size is counted
     * instead. Example: an empty system plus name "a" with 3 data bytes gives 20 header + 4 for
     * one slot + 14 entry bytes = 38, padded to 40.
     */
    private int getImageSize( KFileName name, KFileData data ) {
        int total = MAGIC_NUMBER_SIZE + CHECKSUM_SIZE + VERSION_SIZE + IMAGE_SIZE_SIZE +
                    IMAGE_SIZE_SIZE + TABLE_SIZE_SIZE;

        int filesEstimate = files.size();
        int buckets = 0;

        // Only a new name raises the count, so replacing a file never grows the table.
        if ( name != null && data != null && !files.containsKey(name) ) {
            filesEstimate++;
        }

        if ( filesEstimate != 0 ) {
            filesEstimate--;
        }

        while ( filesEstimate != 0 ) {
            filesEstimate = filesEstimate >>> 1;
            buckets++;
        }
        
        total += (1 << buckets) * OFFSET_SIZE;

        Iterator keyIter = files.keySet().iterator();

        while ( keyIter.hasNext() ) {
            KFileName kfn = (KFileName)keyIter.next();

            if ((name != null) && kfn.equals(name) ) {
                continue;
            }

            byte[] dat = ((KFileData)files.get(kfn)).getBytes();

            total += OFFSET_SIZE + NAME_LENGTH_SIZE + kfn.getName().length +
                        DATA_LENGTH_SIZE + dat.length;
        }

        if ( name != null && data != null ) {
            byte[] namebytearray = name.getName();
            byte[] filedata = data.getBytes();
            total += OFFSET_SIZE + NAME_LENGTH_SIZE + namebytearray.length +
                        DATA_LENGTH_SIZE + filedata.length;
        }

        total += (4 - total % 4) % 4; // padding to a multiple of 4

        return total;
    }

    /**
     * Equal when both hold the same names mapped to byte-equal data; maxImageSize is not compared.
     */
    public boolean equals( Object o ) {
        if ( !(o instanceof KFileSystem) ) {
            return false;
        }
        else {
            KFileSystem kfs = (KFileSystem)o;

            return files.equals(kfs.files);
            
        }
    }

    /**
     * From the names only, which equal file systems share.
     */
    public int hashCode() {
        return files.keySet().hashCode();
    }

    /**
     * One line per file, tab-separated: the name decoded with the default charset, the data
     * length, and ByteUtil's dump of the data.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("Number of files: ");
        sb.append(files.size());
        sb.append("\n");

        Iterator keyIter = files.keySet().iterator();

        while ( keyIter.hasNext() ) {
            KFileName kfn = (KFileName)keyIter.next();

            sb.append(new String(kfn.getName()));
            sb.append("\t");

            byte[] dat = ((KFileData)files.get(kfn)).getBytes();

            sb.append(dat.length);
            sb.append("\t");
            sb.append(ByteUtil.dump(dat));
            sb.append("\n");
        }

        return sb.toString();
    }

    private void addFromImage( byte[] image, int offset )
            throws KFileSystemImageException {
        // Follows one bucket chain until a next offset of 0, range-checking each field before
        // reading it.
        while ( offset != 0 ) {
            checkRange(image,offset,OFFSET_SIZE);
            int nextOffset = ByteUtil.getMultiByteL(image,offset,OFFSET_SIZE);

            offset += OFFSET_SIZE;
            checkRange(image,offset,NAME_LENGTH_SIZE);
            int nameLength = ByteUtil.getMultiByteL(image,offset,NAME_LENGTH_SIZE);

            offset += NAME_LENGTH_SIZE;
            checkRange(image,offset,nameLength);
            byte[] namebytes = new byte[nameLength];
            System.arraycopy(image,offset,namebytes,0,nameLength);

            offset += nameLength;
            checkRange(image,offset,DATA_LENGTH_SIZE);
            int dataLength = ByteUtil.getMultiByteL(image,offset,DATA_LENGTH_SIZE);

            offset += DATA_LENGTH_SIZE;
            checkRange(image,offset,dataLength);
            byte[] filedata = new byte[dataLength];
            System.arraycopy(image,offset,filedata,0,dataLength);

            offset += dataLength;

            // A nonzero next offset that points back into or before this entry is rejected,
            // negative values included. The walk therefore only moves forward and cannot loop.
            if ( nextOffset != 0 && nextOffset < offset ) {
                throw new KFileSystemImageException("Image has invalid entry offset: " + nextOffset);
            }

            // Going through putFile applies the name length limit and maxImageSize; their errors
            // are rewrapped as image errors.
            try {
                putFile(namebytes,filedata);
            }
            catch (KFileSystemFullException e) {
                throw new KFileSystemImageException("File system full: " + e.getMessage());
            } catch (KFileNameTooLongException e) {
                throw new KFileSystemImageException("File name too long: " + e.getMessage());
            }

            offset = nextOffset;
        }

    }

    private static void checkRange( byte[] image, int offset, int size )
            throws KFileSystemImageException {
        // The comparison offset > length - size avoids the int overflow that offset + size could
        // cause. For example, offset 36 with size 8 in a 40-byte image fails because 36 > 32.
        if ( offset < 0 || size < 0 || offset > image.length - size ) {
            throw new KFileSystemImageException("Image entry at offset " + offset +
                    " with size " + size + " exceeds image length " + image.length + ".");
        }
    }

    /**
     * XOR of the image's 4-byte words read through ByteUtil. Lengths that are not a multiple of 4
     * are refused because the last word would be partial.
     */
    private static int calculateChecksum( byte[] image ) throws KFileSystemImageException {
        if ( image.length % 4 != 0 ) {
            throw new KFileSystemImageException("Image length should be a multiple of 4!");
        }

        int result = 0;

        for ( int i = 0; i < image.length; i = i+4 ) {
            int word = ByteUtil.getMultiByteL(image,i,4);
            
            result = result ^ word;
        }

        return result;
    }

    /**
     * Holds one file's contents; the class is non-static, so each instance belongs to a
     * KFileSystem. equals compares byte contents, which Map.equals relies on when two file systems
     * are compared.
     */
    class KFileData {

        public byte[] data;

        public KFileData( byte[] dataIn ) {
            data = dataIn;
        }

        public byte[] getBytes() {
            return data;
        }

        public boolean equals( Object o ) {
            if ( !(o instanceof KFileData) ) {
                return false;
            }
            else {
                KFileData kfd = (KFileData)o;

                if ( data.length != kfd.data.length ) {
                    return false;
                }
                else {
                    for (int i = 0; i < data.length; i++ ) {
                        if ( data[i] != kfd.data[i] ) {
                            return false;
                        }
                    }
                }
            }
            return true;
        }

    }
}
