/*
 * Builds save.sav from a reset GameProgress plus chosen fields. It then checks that each field
 * lands at a fixed int index and that load corrects bad weapon values. The other stage tests use
 * seed to start the game on a prepared save.
 */
package jp.co.renvolin.powerdollsTPS.stage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.renvolin.powerdollsTPS.sound.ByteReader;
import jp.co.renvolin.powerdollsTPS.sound.Platform;

@RunWith(RobolectricTestRunner.class)
public class GameProgressTest {

	/** Writes save.sav from a reset GameProgress with the given fields set. */
	static void seed(final Runnable fields) {
		Platform.setContext(RuntimeEnvironment.getApplication());
		GameProgress.reset();
		fields.run();
		GameProgress.save();
	}

	@Test
	public void saveFileKeepsEachFieldAtItsOffsetAndLoadRepairsTheWeapons() {
		seed(() -> {
			GameProgress.savedStage = 5;
			GameProgress.savedDifficulty = 1;
			GameProgress.bestScores[1][3] = 1700;
			GameProgress.bestTimes[1][3] = 4500;
			GameProgress.bestGrades[1][3] = 2;
			GameProgress.weaponLevels[1] = 2;
			GameProgress.weaponLevels[3] = 1;
			GameProgress.equippedWeapons[0] = 3;
			GameProgress.reloadUses = 4;
			GameProgress.score = 123456;
		});
		final byte[] data = Platform.readFile("save.sav");
		assertEquals(512, data.length);
		final ByteReader reader = new ByteReader(data);
		final int[] ints = new int[61];
		for (int i = 0; i < ints.length; i++) {
			ints[i] = reader.readInt();
		}
		assertArrayEquals(new int[] {0, 5, 1, 0, 0, 0, 180000, 4}, Arrays.copyOf(ints, 8));
		// Index 38, which is 5 + 11 * 3, begins the score, time and grade of bestScores[1][3].
		assertArrayEquals(new int[] {1700, 4500, 2}, Arrays.copyOfRange(ints, 5 + 11 * 3, 8 + 11 * 3));
		// Indexes 53 to 60 hold the four weapon levels, the two equipped slots, reloadUses and
		// score.
		assertArrayEquals(new int[] {1, 2, 0, 1, 3, 1, 4, 123456}, Arrays.copyOfRange(ints, 53, 61));
		// Each byte offset is an int index times four. Byte 212 sets weaponLevels[0] to 0, byte
		// 220 sets weaponLevels[2] to 3, and byte 232 puts weapon 3 in both slots.
		data[212] = 0;
		data[220] = 3;
		data[232] = 3;
		Platform.saveFile("save.sav", data);
		GameProgress.reset();
		assertTrue(GameProgress.load());
		// After load, those levels read 1 and 0 again and the duplicate slot becomes 0.
		assertArrayEquals(new int[] {1, 2, 0, 1}, GameProgress.weaponLevels);
		assertArrayEquals(new int[] {3, 0}, GameProgress.equippedWeapons);
		assertEquals(1700, GameProgress.bestScores[1][3]);
		assertEquals(123456, GameProgress.score);
	}
}
