package jp.co.renvolin.powerdollsTPS.actor;

import android.view.MotionEvent;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import jp.co.renvolin.powerdollsTPS.GameHarness;
import jp.co.renvolin.powerdollsTPS.StubGL;
import jp.co.renvolin.powerdollsTPS.render.TextureHelper;
import jp.co.renvolin.powerdollsTPS.render.Vector3;
import jp.co.renvolin.powerdollsTPS.sound.Config;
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
		// The taps that lead from the title to a mission play their sound on channel 1 first, so
		// that the radio lines find a player there.
		Config.soundPlayer.queuePlay(1, 0);
		for (int i = 0; i < 200 && !game.sounds.contains("se0"); i++) {
			pause();
		}
		GameHarness.setStatic(GameProgress.class, "stage", stage);
		GameHarness.setStatic(GameProgress.class, "difficulty", difficulty);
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
			pause();
		}
		// The sequence ends with a voice: the sound thread clears a channel's request after loading,
		// so a voice queued while it loads would be lost.
		awaitSounds();
	}

	/**
	 * Equips main and sub weapon (0 pistol, 1 rifle, 2 shotgun, 3 launcher) and starts the mission
	 * again as the briefing starts it, so that the shop's uses (GameProgress.reloadUses) are read
	 * again too.
	 */
	void equip(final int main, final int sub) {
		GameHarness.setStatic(GameProgress.class, "equippedWeapons", new int[] {main, sub});
		GameProgress.setScreen(1);
		game.frames(2);
		toPlay();
	}

	/** A standing enemy (kind 4: 12 health, radius 1.25) placed on the floor as a squad places it. */
	Enemy enemyAt(final float x, final float y, final float z) {
		final Enemy enemy = scene.pool.acquireEnemy();
		enemy.reset();
		enemy.setState(scene.world.getCurrentRegion());
		enemy.resetCooldown();
		enemy.copyPosition(new Vector3(x, y, z));
		enemy.configure(0, 4, 0, 0);
		return enemy;
	}

	/** Whether one of the three voices from isis{first} on is loaded within five seconds. */
	boolean voiced(final int first) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			for (int id = first; id < first + 3; id++) {
				if (game.sounds.contains("isis" + id)) {
					return true;
				}
			}
			Thread.sleep(50);
		}
		return false;
	}

	/**
	 * Draws one frame and lists its draws: "3d SLOT" for each quad in the world, "2d SLOT at X,Y
	 * WxH alpha A" for each screen quad (slot "untex" without a texture), with " color R,G,B" before
	 * the alpha where the tint is not white, and "pop without push" for each glPopMatrix that finds
	 * its stack at the depth the frame began with.
	 */
	List<String> drawn() {
		final List<String> draws = new ArrayList<>();
		final StubGL.Handler stub = new StubGL.Handler();
		final float[] color = {1, 1, 1, 1};
		final int[] state = new int[3];
		final int[] depth = new int[2];
		final FloatBuffer[] quad = new FloatBuffer[1];
		game.renderer.onDrawFrame(StubGL.create((proxy, method, args) -> {
			switch (method.getName()) {
			case "glColor4f":
				for (int i = 0; i < 4; i++) {
					color[i] = (Float) args[i];
				}
				break;
			case "glBindTexture":
				state[0] = (Integer) args[1];
				break;
			case "glEnable":
			case "glDisable":
				if ((Integer) args[0] == GL10.GL_TEXTURE_2D) {
					state[1] = method.getName().equals("glEnable") ? 1 : 0;
				}
				break;
			case "glMatrixMode":
				state[2] = (Integer) args[0] == GL10.GL_PROJECTION ? 1 : 0;
				break;
			case "glPushMatrix":
				depth[state[2]]++;
				break;
			case "glPopMatrix":
				if (--depth[state[2]] < 0) {
					draws.add("pop without push");
				}
				break;
			case "glVertexPointer":
				quad[0] = (Integer) args[0] == 2 ? (FloatBuffer) args[3] : null;
				break;
			case "glDrawArrays":
				int slot = 0;
				while (slot < 140 && TextureHelper.getTextureId(slot) != state[0]) {
					slot++;
				}
				final String tint = color[0] + color[1] + color[2] == 3 ? "" : " color " + color[0] + "," + color[1] + "," + color[2];
				final FloatBuffer q = quad[0];
				draws.add(q == null ? "3d " + slot : "2d " + (state[1] == 1 ? slot : "untex") + " at " + (int) q.get(0) + "," + (int) q.get(1)
						+ " " + (int) (q.get(4) - q.get(0)) + "x" + (int) (q.get(3) - q.get(1)) + tint + " alpha " + color[3]);
				break;
			default:
			}
			return stub.invoke(proxy, method, args);
		}));
		return draws;
	}

	/** Lets the sound thread, which loads in real time, catch up: the radio lines wait for it. */
	private static void pause() {
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The sound thread starts queued sounds every 50 ms, and these frames run faster than a device's:
	 * waits for it to start those queued, since a radio entry waits until its sound has played.
	 */
	void awaitSounds() {
		final int[] pending = (int[]) GameHarness.get(Config.soundPlayer, "pendingIds");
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
		for (int i = 0; i < 3000 && scene.state == 1 && scene.world.getCurrentRegion() < section; i++) {
			final Vector3 to = scene.world.getRegionCenter(scene.world.getCurrentRegion());
			final Vector3 at = scene.unit.getPosition();
			final float yaw = scene.unit.getYaw();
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
		for (int i = 0; i < 60 && scene.state == 1 && !scene.world.hasBoss(); i++) {
			for (final GameObject unit : scene.pool.getObjects()) {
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
		for (final GameObject unit : scene.pool.getObjects()) {
			if (unit.isSolid() && unit.getState() == section) {
				n++;
			}
		}
		return n;
	}
}
