/*
 * Wraps a file name as a byte array of at most 65536 bytes, copying it on the way in and on the
 * way out, so it can serve as a map key compared by content. equals and hashCode both work on the
 * bytes, while getHash gives a separate value that KFileSystem uses to choose buckets when it
 * builds an image.
 */
package net.syralia.devconfig.fs;

class KFileName {
    private byte[] name;

    private static final int MAX_LENGTH = 65536;

    public KFileName(byte[] nameIn) throws KFileNameTooLongException {
        if ( nameIn.length > MAX_LENGTH ) {
            StringBuilder errorText = new StringBuilder();
            errorText.append("name \"");
            errorText.append(new String(nameIn));
            errorText.append("\" is > ");
            errorText.append(MAX_LENGTH);
            errorText.append( " bytes.");

            throw new KFileNameTooLongException(errorText.toString());
        }

        name = new byte[nameIn.length];
        System.arraycopy(nameIn,0,name,0,name.length);
    }

    public byte[] getName() {
        byte[] copy = new byte[name.length];
        System.arraycopy(name,0,copy,0,name.length);
        return copy;
    }

    /* Deterministic hash algorithm. */
    public int hashCode() {
        int result = 0;

        for ( int i = 0; i < name.length; i++ ) {
            // Byte i lands at bit offset 0, 8, 16 or 24, chosen by i mod 4. Bytes are
            // sign-extended, so a negative byte sets all the higher bits before the XOR.
            int shift = i % 4 << 3;
            result = result ^ ( name[i] << shift );
        }

        return result;
    }

    /* Multiplicative hash with factor 33, reduced modulo MAX_LENGTH at each step. */
    public int getHash() {
        int hash = 0;

        for ( int i = 0; i < name.length; i++ ) {
            // Example for "AB": 65 first, then 65*33 = 2145 plus 66 gives 2211. A negative byte
            // can drive the result below zero, and getImage corrects for that.
            hash = ( ( hash * 33 ) % MAX_LENGTH ) + name[i];
            hash = hash % MAX_LENGTH;
        }

        return hash;
    }

    public boolean equals(Object o) {
        if ( !(o instanceof KFileName) ) {
            return false;
        }
        else {
            KFileName kfn = (KFileName)o;

            if ( name.length != kfn.name.length ) {
                return false;
            }
            else {
                for (int i = 0; i < name.length; i++ ) {
                    if ( name[i] != kfn.name[i] ) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

}
