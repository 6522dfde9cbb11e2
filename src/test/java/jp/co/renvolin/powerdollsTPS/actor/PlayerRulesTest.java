package jp.co.renvolin.powerdollsTPS.actor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import java.util.List;

import org.junit.Test;

import jp.co.renvolin.powerdollsTPS.GameHarness;
import jp.co.renvolin.powerdollsTPS.render.Vector3;
import jp.co.renvolin.powerdollsTPS.sound.Config;
import jp.co.renvolin.powerdollsTPS.stage.GameProgress;

/**
 * The rules beneath the player's jobs, in mission 2 at its start (pistol main, rifle sub, easy):
 * hp and hits, the weapon, dash and special gauges, reload uses, and lock-on range and angle.
 */
public class PlayerRulesTest extends PlayerMission {
	@Test
	public void eachHitCostsOneHpThenGuardsAndTheLastOpensTheContinueMenu() throws InterruptedException {
		assertEquals(10, unit.hp);
		unit.takeHit();
		assertEquals(9, unit.hp);
		assertFalse(unit.isReadyToAttack());
		battle.game.frames(30);
		assertTrue(unit.isReadyToAttack());
		battle.game.tap(200, 369);
		assertFalse(unit.isReadyToAttack());
		battle.game.frames(9);
		assertTrue(unit.isReadyToAttack());
		// The hit down to 30% plays a voice of its own, the last hit another.
		battle.awaitSounds();
		unit.hp = 4;
		unit.takeHit();
		assertTrue(battle.voiced(16));
		battle.game.frames(30);
		battle.awaitSounds();
		unit.hp = 1;
		unit.takeHit();
		assertTrue(battle.voiced(19));
		battle.game.frames(1);
		assertEquals(3, battle.scene.state);
		// Continue, once the menu has faded in and the button has grown.
		battle.game.frames(40);
		battle.game.tap(400, 204);
		battle.game.frames(10);
		assertEquals(1, battle.scene.state);
		assertEquals(10, unit.hp);
	}

	@Test
	public void launcherGaugeRunsDryOnTheThirdQuickShotAndRefillsWhole() {
		battle.equip(3, 0);
		unit = battle.scene.unit;
		final Character launcher = unit.mainWeapon;
		battle.game.tap(708, 384);
		assertEquals(1000 - 550 + 5, launcher.getStep());
		// The second blade's glow grows from 0.1 after the shot.
		assertTrue((Float) GameHarness.get(launcher, "glowScale") > 0.1f);
		battle.game.frames(30);
		battle.game.tap(708, 384);
		battle.game.frames(30);
		battle.game.tap(708, 384);
		assertEquals(5, launcher.getStep() + launcher.gaugeFrame);
		assertTrue(launcher.showGauge);
		battle.game.frames(30);
		battle.game.tap(708, 384);
		assertEquals(0, launcher.getStep());
		// Whole again 200 frames after running dry.
		battle.game.frames(166);
		assertTrue(launcher.showGauge);
		battle.game.frames(1);
		assertEquals(1000, launcher.getStep());
		assertFalse(launcher.showGauge);
	}

	@Test
	public void dashGaugeRefills22AFrameBeforeTheNextDashAndGatesTheSpecial() {
		battle.game.tap(200, 369);
		assertEquals(22, unit.dashGauge);
		battle.game.frames(20);
		battle.game.tap(200, 369);
		battle.game.frames(10);
		assertEquals(12.96, unit.position.z, 0.01);
		battle.game.frames(13);
		assertEquals(1000, unit.dashGauge);
		battle.game.tap(200, 369);
		battle.game.frames(10);
		assertEquals(25.92, unit.position.z, 0.01);
		// A full special gauge waits for a full dash gauge.
		battle.game.touch(MotionEvent.ACTION_DOWN, 729, 200);
		battle.game.frames(50);
		unit.dashGauge = 0;
		battle.game.touch(MotionEvent.ACTION_UP, 729, 200);
		battle.game.frames(1);
		assertFalse(unit.specialSkill.isCharged());
		assertEquals(980, unit.specialSkill.getChargeMeter());
	}

	@Test
	public void cutInEndsAtTheTargetOfItsLastMoveKeyframe() {
		final Animation cutIn = new Animation();
		cutIn.reset();
		cutIn.phase = 1;
		cutIn.addKeyframe(100, 50, 4);
		for (int i = 0; i < 4; i++) {
			cutIn.update();
		}
		assertEquals(100, cutIn.frame.x, 0);
		assertEquals(50, cutIn.frame.y, 0);
	}

	@Test
	public void hudShowsAtMostFiveReloadUses() {
		GameProgress.reloadUses = 7;
		battle.equip(0, 1);
		assertEquals(7, battle.scene.unit.reloadSkill.getStep());
		final List<String> frame = battle.drawn();
		assertEquals(5, frame.stream().filter(q -> q.startsWith("2d 126 ") && q.contains(" 22x22 ")).count());
		assertTrue(frame.contains("2d 126 at 608,311 108x108 alpha 1.0"));
	}

	@Test
	public void lockOnNeedsTheWeaponsRangeAndTheOptionsConeAndAimingAtTheEnemyForRange() {
		final Enemy far = enemy(19, 0);
		unit.scanTargets();
		assertNull(unit.target);
		// The rifle reaches 30 where the pistol reaches 18.
		unit.switchWeapons();
		unit.scanTargets();
		assertSame(far, unit.target);
		assertTrue(unit.targetInRange);
		far.deactivate();
		final Enemy wide = enemy(10, 35);
		unit.scanTargets();
		assertNull(unit.target);
		// The options' aim assist 3 of 0-3 widens the cone from 10 + 20 to 10 + 80 degrees.
		GameHarness.setStatic(Config.class, "settingBytes", new byte[] {0, 1, 2, 2, 3, 2, 0, 3});
		unit.scanTargets();
		assertSame(wide, unit.target);
		assertFalse(unit.targetInRange);
	}

	@Test
	public void offAimEnemiesRateTheSideMarkersByDistance() {
		enemy(6, 180);
		enemy(6, 90);
		enemy(12, -90);
		enemy(20, 135);
		enemy(6, 40);
		unit.scanTargets();
		assertEquals(2, unit.farHitLevel);
		assertEquals(2, unit.hitRight);
		assertEquals(1, unit.hitLeft);
	}

	/** An enemy at the given distance and angle (degrees, to the right) from the eye. */
	private Enemy enemy(final float distance, final double degrees) {
		final Vector3 eye = unit.aimPosition;
		return battle.enemyAt(eye.x + distance * (float) Math.cos(Math.toRadians(degrees)), eye.y,
				eye.z + distance * (float) Math.sin(Math.toRadians(degrees)));
	}
}
