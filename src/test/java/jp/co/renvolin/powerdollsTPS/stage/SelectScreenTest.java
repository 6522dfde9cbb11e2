/*
 * Checks that bytes 1 to 4 of the saved option file set the four channel volumes at game start,
 * and that a file shorter than eight bytes is ignored.
 */
package jp.co.renvolin.powerdollsTPS.stage;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.renvolin.powerdollsTPS.GameHarness;
import jp.co.renvolin.powerdollsTPS.sound.Platform;

@RunWith(RobolectricTestRunner.class)
public class SelectScreenTest {

	/**
	 * Each call writes the bytes to "option.sav" before building the harness, so the volumes it
	 * reads are those that startup loaded.
	 */
	private static float[] volumesAtStartWith(final byte[] options) {
		Platform.setContext(RuntimeEnvironment.getApplication());
		Platform.saveFile("option.sav", options);
		final GameHarness h = new GameHarness();
		final float[] volumes = {h.volume(0), h.volume(1), h.volume(2), h.volume(3)};
		h.close();
		return volumes;
	}

	@Test
	public void optionBytesOneToFourSetTheChannelVolumesAndAShortFileIsIgnored() {
		float[] v = volumesAtStartWith(new byte[] {0, 1, 3, 1, 0, 0, 0, 0});
		assertEquals(1f, v[0], 1e-6f);
		assertEquals(1 / 3f, v[1], 1e-6f);
		assertEquals(1 / 3f, v[2], 1e-6f);
		assertEquals(0f, v[3], 1e-6f);
		v = volumesAtStartWith(new byte[] {0, 0, 3, 3, 3, 0, 0, 0});
		assertEquals(0f, v[0] + v[1] + v[2] + v[3], 0f);
		// Seven bytes are too short, so the volumes keep their startup values, 2/3 and 1.
		v = volumesAtStartWith(new byte[] {0, 1, 0, 0, 0, 0, 0});
		assertEquals(2 / 3f, v[0], 1e-6f);
		assertEquals(1f, v[3], 1e-6f);
	}
}
