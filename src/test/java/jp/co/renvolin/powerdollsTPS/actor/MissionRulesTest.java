package jp.co.renvolin.powerdollsTPS.actor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.renvolin.powerdollsTPS.GameHarness;
import jp.co.renvolin.powerdollsTPS.stage.GameProgress;

/** The rules beneath a mission: squads, the two wins and the result, on the shipped stage files. */
@RunWith(RobolectricTestRunner.class)
public class MissionRulesTest {
	private Battle battle;

	@After
	public void stopSound() {
		battle.game.close();
	}

	/** Field updates with the player counted in the given section, the pool first as in play. */
	private void update(final int section, final int n) {
		for (int i = 0; i < n; i++) {
			battle.scene.pool.update();
			battle.scene.world.setCurrentRegion(section);
			battle.scene.world.update();
		}
	}

	private void shootDown(final int spare) {
		int spared = 0;
		for (final GameObject unit : battle.scene.pool.getObjects()) {
			if (unit.isSolid() && spared++ >= spare) {
				((Enemy) unit).takeDamage(1000);
			}
		}
	}

	@Test
	public void aRadioSequenceMayOpenWithALineThatHasNoSound() {
		battle = new Battle(1, 0);
		final SequenceScene radio = new SequenceScene();
		radio.enqueue(0, -1, -1, 1);
		radio.begin();
		radio.update();
		radio.update();
		assertTrue(radio.isFinished());
	}

	@Test
	public void squadsWaitForTheirSectionAndBringTheirKindsOneAnUpdate() {
		battle = new Battle(1, 0);
		update(0, 30);
		assertEquals(0, battle.living(1));
		update(1, 1);
		for (int n = 0; n <= 3; n++) {
			assertEquals(n, battle.living(1));
			update(1, 1);
		}
		// stage 1's first squad is kinds 0, 0, 1
		final GameObject[] units = battle.scene.pool.getObjects();
		assertArrayEquals(new int[] {3, 3, 4}, new int[] {((Enemy) units[0]).getMaxHealth(),
				((Enemy) units[1]).getMaxHealth(), ((Enemy) units[2]).getMaxHealth()});
	}

	@Test
	public void squadsOfAPassedSectionAreSkippedAndOneWaitsWhileMoreThanItsParentCountStand() {
		battle = new Battle(1, 0);
		update(2, 20);
		assertEquals(0, battle.living(1));
		// the second squad of section 2 has parent 1
		assertEquals(2, battle.living(2));
		shootDown(1);
		update(2, 10);
		assertEquals(3, battle.living(2));
	}

	@Test
	public void theBossComesWhenItsGateSeesNoUnitAndEndsTheStageOnceItsWreckIsGone() throws Exception {
		battle = new Battle(1, 0);
		update(4, 20);
		assertEquals(2, battle.living(4));
		assertFalse(battle.scene.world.hasBoss());
		shootDown(0);
		update(4, 5);
		assertTrue(battle.scene.world.hasBoss());
		assertTrue(battle.game.played("bgm6"));
		// only the bosses of stages 0 and 4 hold the field for their dialogue
		assertFalse(battle.scene.world.isWaiting());
		shootDown(0);
		update(4, 170);
		assertFalse(battle.scene.world.isFinished());
		update(4, 20);
		assertTrue(battle.scene.world.isFinished());
	}

	@Test
	public void stageFiveEndsThirtyOneUpdatesAfterItsLastSquadIsInAndNoUnitStands() {
		battle = new Battle(5, 0);
		// the last squad has parent 1 and waits behind the two units of the one before
		update(3, 200);
		assertEquals(2, battle.living(3));
		assertFalse(battle.scene.world.isFinished());
		shootDown(0);
		update(3, 10);
		assertEquals(3, battle.living(3));
		shootDown(0);
		update(3, 30);
		assertFalse(battle.scene.world.isFinished());
		update(3, 1);
		assertTrue(battle.scene.world.isFinished());
	}

	/** Ends the stage again through BattleScene, with the given time and HP lost. */
	private void result(final int time, final int hpLost) {
		battle.scene.unit.resetState();
		for (int i = 0; i < hpLost; i++) {
			battle.scene.unit.takeHit();
		}
		GameHarness.setStatic(GameProgress.class, "missionScore", 0);
		// play counts the update that ends it
		GameHarness.setStatic(GameProgress.class, "missionTime", time - 1);
		battle.scene.state = 1;
		battle.game.frames(1);
		assertEquals(4, battle.scene.state);
	}

	private static void assertResult(final int score, final int grade, final int bonus, final int total,
			final boolean newRecords) {
		final String[] names = {"missionScore", "grade", "bonus", "score"};
		final int[] values = new int[4];
		for (int i = 0; i < 4; i++) {
			values[i] = (Integer) GameHarness.field(GameProgress.class, null, names[i]);
		}
		assertArrayEquals(new int[] {score, grade, bonus, total}, values);
		for (final String flag : new String[] {"isBestScore", "isBestTime", "isBestGrade"}) {
			assertEquals(newRecords, GameHarness.field(GameProgress.class, null, flag));
		}
	}

	private static void assertRecords(final int difficulty, final int score, final int time, final int grade) {
		final String[] names = {"bestScores", "bestTimes", "bestGrades"};
		final int[] values = new int[3];
		for (int i = 0; i < 3; i++) {
			values[i] = ((int[][]) GameHarness.field(GameProgress.class, null, names[i]))[difficulty][0];
		}
		assertArrayEquals(new int[] {score, time, grade}, values);
	}

	@Test
	public void theResultGradesAgainstTheParPaysTheBonusShareAndKeepsTheBestPerDifficulty() {
		battle = new Battle(0, 0);
		GameProgress.reset();
		GameHarness.setStatic(GameProgress.class, "score", 0);
		battle.scene.world.finish();
		// stage 0: par 3000, grade 0 from 3000 and one grade lower every 500, bonus 20000
		result(4800, 0);
		assertResult(1000 + 1000, 2, 14000, 14000, true);
		assertRecords(0, 2000, 4800, 2);
		result(600, 1);
		assertResult(2000 + 900, 1, 16000, 30000, true);
		assertRecords(0, 2900, 600, 1);
		result(9000, 9);
		assertResult(0 + 100, 3, 12000, 42000, false);
		assertRecords(0, 2900, 600, 1);
		// the harder difficulty: par 3600 longer, bonus 30000, records of its own
		GameHarness.setStatic(GameProgress.class, "difficulty", 1);
		result(6600, 0);
		assertResult(2000 + 1000, 0, 30000, 72000, true);
		assertRecords(1, 3000, 6600, 0);
		assertRecords(0, 2900, 600, 1);
	}
}
