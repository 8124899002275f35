/*
 * Tests for KFileSystem. The first test puts, replaces and removes files, rebuilds the file system
 * from getImage(), and compares the result. The second checks that a size limit refuses a file
 * that would push the image past it. The third checks that damaged images are refused with
 * specific messages. reseal recomputes the XOR checksum after an edit, so an image with a damaged
 * entry still reaches the checks that come after the checksum.
 */
package net.syralia.devconfig.fs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

public class KFileSystemTest {

    /**
     * A file name given as raw bytes with the high bit set, so names stored and looked up as bytes
     * are covered.
     */
    private static final byte[] HIGH_NAME = {(byte) 0xc3, (byte) 0xa9, (byte) 0xff};

    /**
     * Reading the bytes must throw KFileSystemImageException with a message that starts with the
     * given text; the assertion prints the actual message.
     */
    private static void assertRefused(byte[] image, String message) {
        try {
            new KFileSystem(image);
            fail("read a damaged image");
        } catch (KFileSystemImageException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(message));
        }
    }

    /** Sets the checksum field to the XOR of the image's words, taken with the field at zero. */
    private static void reseal(byte[] image) {
        // The field at offsets 4..7 is zeroed first. Each 4-byte word is then XORed into it,
        // skipping the word at offset 4, so a word 01 02 03 04 at offset 0 and 01 00 00 00 at
        // offset 8 give 00 02 03 04. The image length must be a multiple of 4.
        Arrays.fill(image, 4, 8, (byte) 0);
        for (int i = 0; i < image.length; i += 4) {
            for (int j = 0; j < 4; j++) {
                image[4 + j] ^= (i == 4) ? 0 : image[i + j];
            }
        }
    }

    @Test
    public void filesComeBackFromTheImage() throws Exception {
        KFileSystem fileSystem = new KFileSystem();
        // Five files plus the byte-named empty one, with file1 replaced and file4 removed, leave
        // five names: file0 to file3 and the byte name.
        for (int i = 0; i < 5; i++) {
            fileSystem.putFile("file" + i, new byte[] {(byte) i, 1, 2});
        }
        fileSystem.putFile(HIGH_NAME, new byte[0]);
        fileSystem.putFile("file1", "replaced".getBytes());
        fileSystem.removeFile("file4");

        KFileSystem readBack = new KFileSystem(fileSystem.getImage());

        assertEquals(fileSystem, readBack);
        assertEquals(5, readBack.getFileNames().length);
        assertArrayEquals("replaced".getBytes(), readBack.getFile("file1"));
        // An empty file reads back as an empty array, while the removed file reads back as null.
        assertArrayEquals(new byte[0], readBack.getFile(HIGH_NAME));
        assertNull(readBack.getFile("file4"));
    }

    @Test
    public void sizeLimitRefusesAFileThatWouldExceedIt() {
        // Header 20, one bucket 4, entry for "a" with 5 bytes 4 + 2 + 1 + 4 + 5 = 16: 40 bytes.
        KFileSystem fileSystem = new KFileSystem(40);
        // Replacing "a" with 5 bytes still fits the 40-byte limit. 6 bytes would need 41, so the
        // put must throw KFileSystemFullException.
        fileSystem.putFile("a", new byte[3]);
        fileSystem.putFile("a", new byte[5]);
        try {
            fileSystem.putFile("a", new byte[6]);
            fail("grew the image past 40 bytes");
        } catch (KFileSystemFullException expected) {
        }
        // The refused put leaves the earlier 5-byte contents in place.
        assertEquals(5, fileSystem.getFile("a").length);
    }

    @Test
    public void damagedImagesAreRefused() throws Exception {
        KFileSystem fileSystem = new KFileSystem();
        fileSystem.putFile("name", new byte[] {1, 2, 3, 4});
        byte[] image = fileSystem.getImage();

        // Twelve bytes are shorter than the 20-byte header.
        assertRefused(new byte[12], "Image is too short");

        byte[] flipped = image.clone();
        // Flipping one bit of the last byte changes the XOR of the words, so the checksum check
        // fails.
        flipped[image.length - 1] ^= 1;
        assertRefused(flipped, "Image has incorrect checksum");

        // Appending a zero word leaves the XOR unchanged, so the checksum passes and only the
        // length check catches the image.
        byte[] longer = Arrays.copyOf(image, image.length + 4);
        assertRefused(longer, "Image is unexpected length");

        byte[] badEntry = image.clone();
        // The data length of the only entry, which starts after the 20-byte header and 1 bucket.
        badEntry[34] = 100;
        // The entry now claims 100 data bytes where 4 follow. reseal makes the checksum valid
        // again, so the failure comes from the entry check.
        reseal(badEntry);
        assertRefused(badEntry, "Image entry at offset");
    }
}
