/*
 * Plays whole missions on the shipped stage files through Battle, which wraps a GameHarness, and
 * checks how BattleScene's state moves: 5 while a radio sequence runs, 1 in play, 2 when paused, 3
 * after a game over and 4 at the result. Scores, times and flags are static fields of
 * GameProgress, read and set by name through GameHarness, so a value one test sets stays in place
 * for the tests that run after it. Each test builds its own Battle, and stopSound closes that game
 * afterward.
 */
package jp.co.renvolin.powerdollsTPS.actor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.renvolin.powerdollsTPS.GameHarness;
import jp.co.renvolin.powerdollsTPS.render.Vector3;
import jp.co.renvolin.powerdollsTPS.sound.ByteReader;
import jp.co.renvolin.powerdollsTPS.sound.Platform;
import jp.co.renvolin.powerdollsTPS.stage.BriefingScreen;
import jp.co.renvolin.powerdollsTPS.stage.GameProgress;
import jp.co.renvolin.powerdollsTPS.stage.MenuScene;
import jp.co.renvolin.powerdollsTPS.stage.ResultScreen;

/** The jobs of a mission, played through GameRenderer on the shipped stage files. */
@RunWith(RobolectricTestRunner.class)
public class MissionJobsTest {
	/**
	 * Every test must assign this first, since stopSound closes its game without checking for
	 * null.
	 */
	private Battle battle;

	@After
	public void stopSound() {
		battle.game.close();
	}

	private static int progress(final String name) {
		return (Integer) GameHarness.field(GameProgress.class, null, name);
	}

	@Test
	public void missionRunsFromTheIntroThroughTheRadioSequenceIntoPlay() throws Exception {
		battle = new Battle(0, 0);
		assertEquals(1, battle.scene.helpIndex);
		assertTrue(battle.game.played("se3"));
		assertEquals(1, battle.scene.state);
		assertTrue(battle.game.played("bgm2"));
		final int time = progress("missionTime");
		battle.game.frames(10);
		// Play counts missionTime up by one each frame: 10 frames add exactly 10.
		assertEquals(time + 10, progress("missionTime"));
	}

	@Test
	public void squadsComeInAsThePlayerReachesTheirSections() {
		battle = new Battle(1, 0);
		battle.game.frames(60);
		// After 60 frames at the start no unit is out, because squads wait until the player
		// reaches their section.
		assertEquals(0, battle.scene.pool.getActiveCount());
		battle.walkTo(1);
		battle.game.frames(10);
		assertEquals(3, battle.living(1));
		assertEquals(0, battle.living(2));
		battle.clear();
		// the shipped first squads leave a coin with their last unit
		assertTrue(((GameObject[]) GameHarness.field(ObjectPool.class, battle.scene.pool, "coins"))[0].isActive());
		battle.walkTo(2);
		battle.game.frames(10);
		assertEquals(2, battle.living(2));
	}

	@Test
	public void eachKindMovesFiresTakesHitsAndScoresWhenDestroyed() {
		battle = new Battle(0, 0);
		final ObjectPool pool = battle.scene.pool;
		final GameObject[] coins = (GameObject[]) GameHarness.field(ObjectPool.class, pool, "coins");
		for (final int kind : new int[] {0, 1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12}) {
			battle.scene.unit.resetState();
			final Enemy unit = pool.acquireEnemy();
			unit.reset();
			unit.setState(0);
			unit.copyPosition(new Vector3(12, 3, 3));
			unit.configure(0, kind, 0, 0);
			unit.setMarkerType(100);
			// move types 0, 6 (sniper) and 10 (turret) hold their ground
			final int move = Enemy.unitStats[kind][0];
			// Kinds that hold their ground start out as moved, so for them the loop waits only for
			// a shot.
			boolean moved = move == 0 || move == 6 || move == 10;
			boolean fired = false;
			for (int i = 0; i < 400 && !(fired && moved); i++) {
				battle.game.frames(1);
				moved |= Math.hypot(unit.getPosition().x - 12, unit.getPosition().z - 3) > 1;
				for (final GameObject shot : pool.getObjects()) {
					fired |= shot.isActive() && ((Enemy) shot).isShot();
				}
				// A hit on the player also counts as firing.
				fired |= battle.scene.unit.getHp() < battle.scene.unit.getMaxHp();
			}
			assertTrue("kind " + kind + " fires", fired);
			assertTrue("kind " + kind + " moves", moved);
			final int score = progress("missionScore");
			if (kind == 10) {
				// a rammer is spent on touch, for no points
				assertFalse(unit.isActive());
				assertEquals(score, progress("missionScore"));
				continue;
			}
			// A single point of damage first, to check health bookkeeping before the killing blow.
			unit.takeDamage(1);
			assertEquals(unit.getMaxHealth() - 1, unit.getHealth());
			unit.takeDamage(1000);
			for (int i = 0; i < 5 && unit.isActive(); i++) {
				battle.game.frames(1);
			}
			assertFalse(unit.isActive());
			// The points for a kind are column 11 of its unitStats row.
			assertEquals(score + Enemy.unitStats[kind][11], progress("missionScore"));
			assertTrue(coins[0].isActive());
			// The pool and the coin are emptied so the next kind starts alone, and the coin check
			// for it proves a new drop.
			for (final GameObject o : pool.getObjects()) {
				o.deactivate();
			}
			coins[0].deactivate();
		}
	}

	@Test
	public void theBossArrivesWithDialogueMusicAndGaugeAndItsDeathEndsTheStage() throws Exception {
		battle = new Battle(0, 0);
		battle.walkTo(1);
		battle.clear();
		// Clearing section 1 of stage 0 brings in the boss behind a radio sequence while the field
		// waits.
		assertEquals(5, battle.scene.state);
		assertTrue(battle.scene.world.isWaiting());
		battle.toPlay();
		assertEquals(1, battle.scene.state);
		assertTrue(battle.game.played("bgm6"));
		battle.game.frames(60);
		Enemy boss = null;
		for (final GameObject unit : battle.scene.pool.getObjects()) {
			if (unit.isSolid()) {
				boss = (Enemy) unit;
			}
		}
		assertNotNull(boss);
		// The gauge shows the boss's health right after it arrives.
		assertEquals(boss.getHealth(), GameHarness.field(GameField.class, battle.scene.world, "gaugeDisplay"));
		boss.takeDamage(1000);
		battle.game.frames(150);
		assertTrue(battle.game.played("se7"));
		assertEquals(1, battle.scene.state);
		battle.game.frames(40);
		// The stage is still in play 150 frames after the kill and reaches the result 40 frames
		// later.
		assertEquals(4, battle.scene.state);
	}

	@Test
	public void stageFiveEndsOnceEveryEnemyIsGone() {
		battle = new Battle(5, 0);
		for (int section = 1; section <= 3; section++) {
			battle.walkTo(section);
			battle.clear();
		}
		battle.game.frames(40);
		assertFalse(battle.scene.world.hasBoss());
		assertEquals(4, battle.scene.state);
	}

	@Test
	public void pauseMenuResumesOpensOptionsAndQuitsToTheTitle() throws Exception {
		battle = new Battle(0, 0);
		// The pause button opens the menu; its rows at y 173, 266 and 359 resume, open the options
		// and quit.
		battle.game.tap(528, 48);
		assertEquals(2, battle.scene.state);
		battle.game.tap(400, 173);
		battle.game.frames(12);
		assertEquals(1, battle.scene.state);
		battle.game.tap(528, 48);
		battle.game.tap(400, 266);
		battle.game.frames(12);
		// the options' HOME button saves them and closes
		battle.game.tap(70, 436);
		battle.game.frames(3);
		assertNotNull(Platform.readFile("option.sav"));
		assertEquals(2, battle.scene.state);
		battle.game.tap(400, 359);
		battle.game.frames(12);
		assertTrue(battle.game.scene() instanceof MenuScene);
	}

	@Test
	public void gameOverContinuesWithHpRefilledRankRaisedAndScoreResetOrQuits() {
		battle = new Battle(0, 0);
		final PlayerDoll unit = battle.scene.unit;
		// The score is raised first so that its reset to 0 on continue can be seen.
		GameProgress.addScore(500);
		while (!unit.isDead()) {
			unit.takeHit();
		}
		battle.game.frames(45);
		assertEquals(3, battle.scene.state);
		final int time = progress("missionTime");
		// The game-over menu continues at y 204 and quits at y 331.
		battle.game.tap(400, 204);
		battle.game.frames(12);
		assertEquals(1, battle.scene.state);
		assertEquals(unit.getMaxHp(), unit.getHp());
		assertEquals(1, battle.scene.rank);
		assertEquals(0, progress("missionScore"));
		// Continuing keeps the mission time running rather than restarting it.
		assertTrue(progress("missionTime") >= time);
		while (!unit.isDead()) {
			unit.takeHit();
		}
		battle.game.frames(45);
		battle.game.tap(400, 331);
		battle.game.frames(40);
		assertTrue(battle.game.scene() instanceof MenuScene);
	}

	@Test
	public void resultIsSavedAndLeadsToTheNextStagesBriefing() throws Exception {
		battle = new Battle(0, 0);
		GameProgress.reset();
		battle.scene.world.finish();
		battle.game.frames(1);
		assertEquals(4, battle.scene.state);
		assertTrue(battle.game.played("se4"));
		// Stage 0 finished at once, with no HP lost, gives the top mission score of 3000 and the
		// full bonus of 20000.
		assertEquals(3000, progress("missionScore"));
		assertEquals(20000, progress("bonus"));
		// Two taps leave the result screen.
		battle.game.tap(400, 240);
		battle.game.tap(400, 240);
		battle.game.frames(40);
		assertTrue(battle.game.scene() instanceof BriefingScreen);
		assertEquals(1, progress("stage"));
		// In the save, the second int holds the next stage (1), the third is 0, and the sixth
		// matches the 3000 mission score.
		final ByteReader save = new ByteReader(Platform.readFile("save.sav"));
		save.readInt();
		assertEquals(1, save.readInt());
		assertEquals(0, save.readInt());
		save.readInt();
		save.readInt();
		assertEquals(3000, save.readInt());
	}

	@Test
	public void replayReturnsToTheTitleAndKeepsTheSavedStage() {
		battle = new Battle(3, 0);
		// As a retry, the result leads back to the title and the save keeps stage 2 instead of
		// moving on from stage 3.
		GameHarness.setStatic(GameProgress.class, "isRetry", true);
		GameHarness.setStatic(GameProgress.class, "savedStage", 2);
		battle.scene.world.finish();
		battle.game.frames(1);
		battle.game.tap(400, 240);
		battle.game.tap(400, 240);
		battle.game.frames(40);
		// The static flag is cleared before the asserts, so a failure can't carry it into later
		// tests.
		GameHarness.setStatic(GameProgress.class, "isRetry", false);
		assertTrue(battle.game.scene() instanceof MenuScene);
		final ByteReader save = new ByteReader(Platform.readFile("save.sav"));
		save.readInt();
		assertEquals(2, save.readInt());
	}

	@Test
	public void lastStageLeadsToTheEndingSequenceAndTheEndingScreen() throws Exception {
		battle = new Battle(7, 0);
		battle.scene.world.finish();
		battle.game.frames(1);
		// Finishing stage 7 opens a closing radio sequence, at help index 11, rather than going
		// straight to the result.
		assertEquals(5, battle.scene.state);
		assertEquals(11, battle.scene.helpIndex);
		// Each tap waits for queued sounds first, because a radio entry waits until its sound has
		// played; it stops once the scene has been replaced, or after 400 taps.
		for (int i = 0; i < 400 && battle.game.scene() == battle.scene; i++) {
			battle.awaitSounds();
			battle.game.tap(400, 240);
			battle.game.frames(3);
		}
		assertTrue(battle.game.played("se7"));
		assertTrue(battle.game.scene() instanceof ResultScreen);
	}
}
