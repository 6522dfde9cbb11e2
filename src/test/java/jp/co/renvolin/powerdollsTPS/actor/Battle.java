package jp.co.renvolin.powerdollsTPS.actor;

import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.util.Arrays;

import jp.co.renvolin.powerdollsTPS.GameHarness;
import jp.co.renvolin.powerdollsTPS.render.Vector3;
import jp.co.renvolin.powerdollsTPS.sound.Config;
import jp.co.renvolin.powerdollsTPS.sound.SoundPlayer;
import jp.co.renvolin.powerdollsTPS.stage.GameProgress;

/**
 * A mission as GameRenderer drives it: started from the title as the briefing starts it, then run
 * through its intro panels and tapped through its radio sequence until play.
 */
class Battle {
	final GameHarness game = new GameHarness();
	final BattleScene scene;

	Battle(final int stage, final int difficulty) {
		game.frames(2);
		GameHarness.setStatic(GameProgress.class, "stage", stage);
		GameHarness.setStatic(GameProgress.class, "nextStage", difficulty);
		GameProgress.setScreen(1);
		game.frames(2);
		scene = (BattleScene) game.scene();
		toPlay();
	}

	/** Runs until a radio sequence starts, then taps through it until play resumes. */
	void toPlay() {
		for (int i = 0; i < 200 && scene.state != 5; i++) {
			game.frames(1);
		}
		for (int i = 0; i < 400 && scene.state == 5; i++) {
			awaitSounds();
			game.tap(400, 240);
			game.frames(3);
		}
	}

	/**
	 * The sound thread starts queued sounds every 50 ms, and these frames run faster than a device's:
	 * waits for it to start those queued, since a radio entry waits until its sound has played.
	 */
	void awaitSounds() {
		final int[] pending = (int[]) field(SoundPlayer.class, Config.gameView, "pendingIds");
		try {
			for (int i = 0; i < 100 && Arrays.stream(pending).anyMatch(id -> id != -1); i++) {
				Thread.sleep(10);
			}
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Holds the stick toward the route point of the player's section until it stands in the given one. */
	void walkTo(final int section) {
		game.touch(MotionEvent.ACTION_DOWN, 150, 369);
		for (int i = 0; i < 3000 && scene.state == 1 && scene.enemies.getCurrentRegion() < section; i++) {
			final Vector3 to = scene.enemies.getRegionCenter(scene.enemies.getCurrentRegion());
			final Vector3 at = scene.unit.getPosition();
			final float yaw = scene.unit.getSpeed();
			final float dx = to.x - at.x;
			final float dz = to.z - at.z;
			final float d = (float) Math.hypot(dx, dz);
			// At yaw 0 the stick's x moves the player along +z and its y along -x.
			game.touch(MotionEvent.ACTION_MOVE, 150 + 60 * (float) (dz * Math.cos(yaw) - dx * Math.sin(yaw)) / d,
					369 - 60 * (float) (dx * Math.cos(yaw) + dz * Math.sin(yaw)) / d);
			game.frames(1);
		}
		game.touch(MotionEvent.ACTION_UP, 150, 369);
	}

	/** Shoots down every unit that squads bring in for 60 frames, or until the boss arrives. */
	void clear() {
		for (int i = 0; i < 60 && scene.state == 1 && !scene.enemies.hasCurrentAttack(); i++) {
			for (final GameObject unit : scene.effects.getObjects()) {
				if (unit.isSolid()) {
					((Enemy) unit).takeDamage(1000);
				}
			}
			game.frames(1);
		}
	}

	/** The units standing that the squads of the given section brought in. */
	int living(final int section) {
		int n = 0;
		for (final GameObject unit : scene.effects.getObjects()) {
			if (unit.isSolid() && unit.getState() == section) {
				n++;
			}
		}
		return n;
	}

	/** Reads a field the tests can't reach otherwise, such as GameProgress.valueA (owner null). */
	static Object field(final Class<?> type, final Object owner, final String name) {
		try {
			final Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
