/*
 * Reads little-endian ints and floats and Shift JIS strings from a byte array through one cursor
 * that every read advances, so calls must follow the data's byte layout in order; clear drops the
 * array and resets the cursor.
 */
package jp.co.renvolin.powerdollsTPS.sound;

public class ByteReader {
    protected byte[] data = null;
    protected int pos    = 0;
    protected ByteReader() {/* nop. */}
    public ByteReader(final byte[] data) {
        this.data = data;
        this.pos    = 0;
    }
    public final String readString(final int length) {
        String str;
        try {
            str = new String(this.data, this.pos, length, "SJIS");
            this.pos += length;
        } catch(final Exception e) {
            // When decoding throws, the cursor still moves by length, so later reads stay in step,
            // and an empty string is returned.
            this.pos += length;
            str = "";
        }
        return str;
    }
    public final void clear() {
        this.data = null;
        this.pos    = 0;
        System.gc();
    }
    public final int readInt() {
        // Byte 0 is the least significant, so bytes 01 02 00 00 give 0x0201, which is 513.
        final int num = (this.data[this.pos + 0] & 0xFF)
            | (this.data[this.pos + 1] & 0xFF) << 8
            | (this.data[this.pos + 2] & 0xFF) << 16
            | (this.data[this.pos + 3] & 0xFF) << 24;
        this.pos += 4;
        return num;
    }
    public final float readFloat() {
        return Float.intBitsToFloat(this.readInt());
    }
}
