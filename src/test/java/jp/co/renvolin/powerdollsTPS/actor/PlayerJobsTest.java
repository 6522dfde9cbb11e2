package jp.co.renvolin.powerdollsTPS.actor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import java.util.List;

import org.junit.Test;

import jp.co.renvolin.powerdollsTPS.GameHarness;
import jp.co.renvolin.powerdollsTPS.sound.Config;
import jp.co.renvolin.powerdollsTPS.stage.GameProgress;

/**
 * The player's jobs in mission 2 as GameRenderer drives it, with touches through the renderer on
 * the 800x480 layout that BattleScene sets up for play: stick around (150, 369) with its halves 36
 * (x 62-150) and 37 (x 150-238), jump and special button 0 around (729, 200), reload skill button
 * 2 around (729, 104), fire area 1 around (708, 384), and drag anywhere else.
 */
public class PlayerJobsTest extends PlayerMission {
	@Test
	public void stickMovesAlongTheViewAndSideways() {
		swipe(150, 369, 0, -60, 20);
		assertEquals(6, unit.position.x, 0.01);
		assertEquals(0, unit.position.z, 0.01);
		swipe(150, 369, 60, 0, 12);
		assertEquals(3.6, unit.position.z, 0.01);
	}

	@Test
	public void dragTurnsAndPitchesByTheOptionsSensitivityAndInvert() {
		swipe(400, 240, 40, 40, 1);
		battle.game.frames(120);
		final float yaw = unit.yaw;
		final float pitch = unit.pitch;
		assertTrue(yaw > 0.1 && pitch < -0.05);
		// Second page of the options: sensitivity 4 of 0-4 (default 2), invert on.
		GameHarness.setStatic(Config.class, "settingBytes", new byte[] {0, 1, 2, 2, 3, 4, 1, 1});
		swipe(400, 240, 40, 40, 1);
		battle.game.frames(120);
		assertEquals(yaw * 5 / 3, unit.yaw - yaw, 1e-4);
		assertEquals(-pitch * 5 / 3, unit.pitch - pitch, 1e-4);
	}

	@Test
	public void jumpButtonAtAJumpPointJumpsAlongTheArc() {
		// The stage's jump point is 4 ahead of the start and lands 10 further on: 3 ahead is
		// within its reach, and the jump leads from there to the landing point.
		swipe(150, 369, 0, -60, 10);
		assertEquals(3, unit.position.x, 0.01);
		// Half way through its 60 frames the jump is 10 above the line to the end.
		battle.game.tap(729, 200);
		battle.game.frames(28);
		assertEquals(8.5, unit.position.x, 0.5);
		assertEquals(11.8, unit.position.y, 0.1);
		battle.game.frames(30);
		assertEquals(14, unit.position.x, 0.01);
		assertEquals(1.8, unit.position.y, 0.01);
		battle.game.tap(729, 200);
		battle.game.frames(10);
		assertEquals(14, unit.position.x, 0.01);
		assertEquals(1.8, unit.position.y, 0.01);
	}

	@Test
	public void shortPressOnASideHalfDashesThatWay() throws InterruptedException {
		// Nine steps of 1.44 to the right, with a dash voice.
		battle.game.tap(200, 369);
		assertTrue(battle.voiced(7));
		battle.game.frames(10);
		assertEquals(12.96, unit.position.z, 0.01);
		battle.game.frames(50);
		battle.game.tap(100, 369);
		battle.game.frames(10);
		assertEquals(0, unit.position.z, 0.01);
		// A long press is no dash.
		battle.game.frames(50);
		swipe(200, 369, 0, 0, 25);
		battle.game.frames(10);
		assertEquals(0, unit.position.z, 0.01);
	}

	@Test
	public void eachEquippedMainWeaponFiresItsShotWithSparksAndSound() throws InterruptedException {
		final String[] sounds = {"se5", "se6", "se7", "se8"};
		// Muzzle flash and spark textures; the launcher's blast (20) takes all 12 health.
		final int[] muzzles = {40, 78, 80, 139};
		final int[] sparks = {27, 27, 27, 31};
		final int[] damage = {3, 2, 10, 12};
		final int[] cost = {45, 70, 250, 550};
		for (int weapon = 0; weapon < 4; weapon++) {
			battle.equip(weapon, (weapon + 1) % 4);
			unit = battle.scene.unit;
			final Enemy enemy = battle.enemyAt(12, 1.3f, 0);
			lockOn(enemy);
			battle.game.tap(708, 384);
			assertTrue(battle.game.played(sounds[weapon]));
			assertEquals(1000 - cost[weapon] + 5, unit.mainWeapon.getStep());
			final int gauge = (1000 - cost[weapon] + 5) * 162 / 1000;
			final List<String> frame = battle.drawn();
			assertTrue(frame.contains("3d " + muzzles[weapon]));
			assertFalse(frame.contains("pop without push"));
			assertTrue(frame.contains("2d 126 at 12," + (263 - gauge) + " 16x" + gauge + " alpha 1.0"));
			boolean spark = false;
			for (int i = 0; i < 20 && !spark; i++) {
				battle.game.frames(1);
				spark = battle.drawn().contains("3d " + sparks[weapon]);
			}
			assertTrue(spark);
			assertEquals(12 - damage[weapon], enemy.getHealth());
		}
	}

	@Test
	public void aCancelledTouchLetsGoOfTheStick() {
		battle.game.touch(MotionEvent.ACTION_DOWN, 150, 369);
		battle.game.frames(1);
		battle.game.touch(MotionEvent.ACTION_MOVE, 150, 309);
		battle.game.frames(5);
		battle.game.touch(MotionEvent.ACTION_CANCEL, 150, 309);
		battle.game.frames(1);
		final float x = unit.position.x;
		battle.game.frames(5);
		assertEquals(x, unit.position.x, 0.01);
	}

	@Test
	public void horizontalSwipeOnTheFireAreaSwitchesWeapons() throws InterruptedException {
		final Character pistol = unit.mainWeapon;
		final Character rifle = unit.subWeapon;
		swipe(708, 384, 0, -40, 1);
		assertSame(pistol, unit.mainWeapon);
		swipe(708, 384, 40, 0, 1);
		assertSame(rifle, unit.mainWeapon);
		assertSame(pistol, unit.subWeapon);
		assertTrue(battle.game.played("se1"));
		battle.game.frames(10);
		// The bright weapon icon moves from the main weapon's place to the sub weapon's.
		assertTrue(battle.drawn().contains("2d 126 at 680,345 108x108 alpha 1.0"));
		swipe(708, 384, -40, 0, 1);
		assertSame(pistol, unit.mainWeapon);
		battle.game.frames(10);
		assertTrue(battle.drawn().contains("2d 126 at 608,311 108x108 alpha 1.0"));
		// A second finger that drags the view while the first holds the fire area still is no swipe.
		battle.game.touch(MotionEvent.ACTION_DOWN, 708, 384);
		battle.game.frames(1);
		touch2(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 400, 384);
		battle.game.frames(1);
		touch2(MotionEvent.ACTION_MOVE, 300, 384);
		battle.game.frames(1);
		touch2(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 300, 384);
		battle.game.touch(MotionEvent.ACTION_UP, 708, 384);
		battle.game.frames(1);
		assertSame(pistol, unit.mainWeapon);
	}

	@Test
	public void reloadSkillSpendsAUseBoughtInTheShopAndBlastsEnemies() throws InterruptedException {
		GameProgress.reloadUses = 1;
		battle.equip(0, 1);
		unit = battle.scene.unit;
		final Enemy enemy = battle.enemyAt(14, 1.3f, 0);
		battle.game.tap(729, 104);
		assertTrue(battle.voiced(10));
		assertEquals(0, unit.reloadSkill.getStep());
		// The cut-in slides over the darkened screen while everything else waits.
		assertTrue(battle.drawn().stream().anyMatch(q -> q.startsWith("2d 32 ")));
		battle.game.frames(48);
		assertTrue(battle.game.played("se9"));
		// The blast's trail and sparks are drawn in world space, each group in its own matrix.
		assertFalse(battle.drawn().contains("pop without push"));
		battle.game.frames(20);
		assertTrue(battle.game.played("se11"));
		assertEquals(0, enemy.getHealth());
		while (unit.reloadSkill.isAttacking()) {
			battle.game.frames(1);
		}
		battle.game.tap(729, 104);
		assertFalse(unit.reloadSkill.isAttacking());
	}

	@Test
	public void holdingTheJumpButtonFillsTheSpecialGaugeAndReleasingSwings() throws InterruptedException {
		// 20 a frame held: released at 600 the gauge only drains.
		final Enemy enemy = battle.enemyAt(9, 1.3f, 0);
		swipe(729, 200, 0, 0, 30);
		battle.game.frames(1);
		assertFalse(unit.specialSkill.isCharged());
		battle.game.frames(30);
		battle.game.touch(MotionEvent.ACTION_DOWN, 729, 200);
		battle.game.frames(50);
		assertEquals(1000, unit.specialSkill.getChargeMeter());
		battle.game.touch(MotionEvent.ACTION_UP, 729, 200);
		battle.game.frames(1);
		assertTrue(unit.specialSkill.isCharged());
		assertTrue(battle.game.played("se10"));
		battle.game.frames(12);
		assertTrue(battle.game.played("se13"));
		assertTrue(unit.position.x > 4);
		assertEquals(0, enemy.getHealth());
	}

	@Test
	public void enemyInRangeIsLockedOnWithARedCursorAndTheViewTurnsToIt() {
		final Enemy enemy = battle.enemyAt(14, 1.3f, 4);
		lockOn(enemy);
		assertTrue(unit.yaw > 0.2);
		assertTrue(battle.drawn().contains("2d 126 at 364,204 72x72 color 1.0,0.0,0.0 alpha 1.0"));
	}

	@Test
	public void enemyShotCostsHpWithFlashVoiceAndSideMarkers() throws InterruptedException {
		// Within 8 behind and to the right, and a shot on the player.
		battle.enemyAt(-7, 1.3f, 1);
		battle.enemyAt(1, 1.3f, 6);
		final Enemy shot = battle.enemyAt(0, 1.8f, 0);
		shot.configure(0, 0, 2, 0);
		battle.game.frames(1);
		assertEquals(9, unit.hp);
		assertTrue(battle.voiced(13));
		List<String> frame = battle.drawn();
		assertTrue(frame.contains("2d untex at 0,0 800x480 color 1.0,0.0,0.0 alpha 0.5"));
		// The markers blink: shown in the first four of every eight frames.
		while (unit.frameIndex >= 4) {
			battle.game.frames(1);
		}
		frame = battle.drawn();
		assertTrue(frame.contains("2d 126 at 467,175 42x130 alpha 1.0"));
		assertTrue(frame.contains("2d 126 at 335,307 130x42 alpha 1.0"));
		assertFalse(frame.contains("2d 126 at 291,175 42x130 alpha 1.0"));
	}

	@Test
	public void hudShowsHpGaugesWeaponIconsAndCursor() {
		// A dash empties the dash gauge, which refills 22 of 1000 a frame; a hit costs 1 of 10 hp.
		battle.game.tap(200, 369);
		battle.game.frames(2);
		unit.takeHit();
		final List<String> frame = battle.drawn();
		assertTrue(frame.contains("2d 126 at 179,19 264x14 alpha 1.0"));
		assertTrue(frame.contains("2d 126 at 316,439 15x16 alpha 1.0"));
		assertTrue(frame.contains("2d 126 at 33,101 8x108 alpha 1.0"));
		assertTrue(frame.contains("2d 126 at 608,311 108x108 alpha 1.0"));
		assertTrue(frame.contains("2d 126 at 680,345 108x108 alpha 0.4"));
		assertTrue(frame.contains("2d 126 at 364,204 72x72 alpha 0.5"));
	}

	/** Down at (x, y), one frame, moved by (dx, dy), the given frames, up, one frame. */
	private void swipe(final float x, final float y, final float dx, final float dy, final int frames) {
		battle.game.touch(MotionEvent.ACTION_DOWN, x, y);
		battle.game.frames(1);
		battle.game.touch(MotionEvent.ACTION_MOVE, x + dx, y + dy);
		battle.game.frames(frames);
		battle.game.touch(MotionEvent.ACTION_UP, x + dx, y + dy);
		battle.game.frames(1);
	}

	/** A two-finger event: pointer 0 still on the fire area, pointer 1 at (x, y). */
	private void touch2(final int action, final float x, final float y) {
		final MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		final MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		ids[0].id = 0;
		ids[1].id = 1;
		at[0].x = 708;
		at[0].y = 384;
		at[1].x = x;
		at[1].y = y;
		final MotionEvent e = MotionEvent.obtain(0, 0, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
		battle.game.renderer.handleTouch(e);
		e.recycle();
	}

	private void lockOn(final Enemy enemy) {
		for (int i = 0; i < 60 && !(unit.target == enemy && unit.targetInRange); i++) {
			battle.game.frames(1);
		}
		assertTrue(unit.target == enemy && unit.targetInRange);
	}
}
