/*
 * Adds writing to the reader: the byte constructor allocates a 512-byte buffer, and writeInt
 * stores ints in the same little-endian order that readInt decodes.
 */
package jp.co.renvolin.powerdollsTPS.sound;

public final class ByteWriter extends ByteReader {
    /**
     * Leaves data null, so writeInt needs an instance made with the byte constructor.
     */
    public ByteWriter() {/* nop. */}
    public ByteWriter(final byte dummy) {
        super();
        this.data = new byte[512];
        this.pos    = 0;
    }
    public final void writeInt(final int num) {
        this.data[this.pos + 3] =(byte)((num >> 24) & 0xFF);
        this.data[this.pos + 2] =(byte)((num >> 16) & 0xFF);
        this.data[this.pos + 1] =(byte)((num >> 8) & 0xFF);
        this.data[this.pos + 0] =(byte)(num & 0xFF);
        this.pos += 4;
    }
    public final byte[] getData() { return this.data; }
}
