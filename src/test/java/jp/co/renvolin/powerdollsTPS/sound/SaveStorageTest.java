/*
 * Writes four ints through ByteWriter, saves them with Platform as save.sav, then reads the file
 * back to check its size, its byte order and that ByteReader returns the same ints in the same
 * order.
 */
package jp.co.renvolin.powerdollsTPS.sound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SaveStorageTest {

	@Test
	public void littleEndianIntsRoundTripThroughAppPrivateFile() {
		Platform.setContext(RuntimeEnvironment.getApplication());
		final ByteWriter writer = new ByteWriter((byte)0);
		writer.writeInt(0);
		writer.writeInt(3);
		writer.writeInt(-1);
		writer.writeInt(999999999);
		assertTrue(Platform.saveFile("save.sav", writer.getData()));

		final byte[] data = Platform.readFile("save.sav");
		// Only sixteen bytes were written, yet the file reads back as 512 bytes.
		assertEquals(512, data.length);
		// The second int, 3, sits in bytes 4 to 7 with its low byte first, so ints are stored
		// little-endian.
		assertArrayEquals(new byte[] {3, 0, 0, 0}, java.util.Arrays.copyOfRange(data, 4, 8));
		final ByteReader reader = new ByteReader(data);
		assertEquals(0, reader.readInt());
		assertEquals(3, reader.readInt());
		assertEquals(-1, reader.readInt());
		assertEquals(999999999, reader.readInt());
	}
}
