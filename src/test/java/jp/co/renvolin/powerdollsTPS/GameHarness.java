package jp.co.renvolin.powerdollsTPS;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import jp.co.renvolin.powerdollsTPS.sound.Config;
import jp.co.renvolin.powerdollsTPS.sound.Platform;
import jp.co.renvolin.powerdollsTPS.sound.SpriteManager;
import jp.co.renvolin.powerdollsTPS.stage.GameProgress;

/**
 * Drives GameRenderer as the device does: the application context set as AppliActivity sets it, an
 * 800x480 surface on the GL10 stand-in, then one update and one draw a frame, and touches through
 * the renderer. Records the name of each sound loaded.
 */
public class GameHarness {
	public final GL10 gl;
	public final GameRenderer renderer;
	public final List<String> sounds = Collections.synchronizedList(new ArrayList<>());

	public GameHarness() {
		this(StubGL.create());
	}

	public GameHarness(final GL10 gl) {
		this.gl = gl;
		Platform.setContext(RuntimeEnvironment.getApplication());
		registerMedia(sounds::add);
		renderer = new GameRenderer();
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, 800, 480);
	}

	/**
	 * Registers every raw resource with the media shadow, so that MediaPlayer.create plays it, and
	 * hands each name on as it is loaded (SoundPlayer starts each sound right after loading it).
	 * Returns the resources' names by data source.
	 */
	public static Map<DataSource, String> registerMedia(final Consumer<String> onLoad) {
		final Map<DataSource, String> names = new HashMap<>();
		try {
			for (Field f : R.raw.class.getFields()) {
				names.put(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
						Uri.parse("android.resource://jp.co.renvolin.powerdollsTPS/" + f.getInt(null))), f.getName());
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			final String name = names.get(source);
			onLoad.accept(name);
			return new ShadowMediaPlayer.MediaInfo(name.startsWith("bgm") ? 60000 : 300, 0);
		});
		return names;
	}

	/** A GL10 stand-in that also adds the name of each texture bound to the list. */
	public static GL10 recordingBinds(final List<Integer> bound) {
		final StubGL.Handler stub = new StubGL.Handler();
		return StubGL.create((gl, call, args) -> {
			if (call.getName().equals("glBindTexture")) {
				bound.add((Integer) args[1]);
			}
			return stub.invoke(gl, call, args);
		});
	}

	/** Frames of 33 ms: the main looper's clock moves on with them, so sounds play and end. */
	public void frames(final int n) {
		for (int i = 0; i < n; i++) {
			renderer.update();
			renderer.onDrawFrame(gl);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
		}
	}

	/** Runs frames until the condition holds; false if it does not within max frames. */
	public boolean until(final BooleanSupplier condition, final int max) {
		for (int i = 0; i < max; i++) {
			if (condition.getAsBoolean()) {
				return true;
			}
			frames(1);
		}
		return condition.getAsBoolean();
	}

	public void touch(final int action, final float x, final float y) {
		final long now = SystemClock.uptimeMillis();
		final MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		renderer.handleTouch(e);
		e.recycle();
	}

	/** Down, one frame, up, one frame: a press that the scenes see as one tap. */
	public void tap(final float x, final float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		frames(1);
		touch(MotionEvent.ACTION_UP, x, y);
		frames(1);
	}

	/** Press, move to the second point, release there, a frame after each. */
	public void drag(final float x1, final float y1, final float x2, final float y2) {
		touch(MotionEvent.ACTION_DOWN, x1, y1);
		frames(1);
		touch(MotionEvent.ACTION_MOVE, x2, y2);
		frames(1);
		touch(MotionEvent.ACTION_UP, x2, y2);
		frames(1);
	}

	public GameProgress scene() {
		return (GameProgress) get(renderer, "currentScene");
	}

	/** The touch slots the scenes lay out. */
	public SpriteManager input() {
		return (SpriteManager) get(renderer, "inputManager");
	}

	/** The volume SoundPlayer holds for a channel, 0 to 1. */
	public float volume(final int channel) {
		return ((float[]) get(Config.soundPlayer, "volumes"))[channel];
	}

	/** Reads a private field, for state the game keeps to itself. */
	public static Object get(final Object owner, final String name) {
		return field(owner.getClass(), owner, name);
	}

	/** Reads a field that the type declares, such as GameProgress.missionScore (owner null). */
	public static Object field(final Class<?> type, final Object owner, final String name) {
		try {
			final Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Sets a static field that the tests can't reach otherwise, such as GameProgress.stage. */
	public static void setStatic(final Class<?> type, final String name, final Object value) {
		try {
			final Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Waits up to five seconds for the sound thread to load the named sound. */
	public boolean played(final String name) throws InterruptedException {
		for (int i = 0; i < 100 && !sounds.contains(name); i++) {
			Thread.sleep(50);
		}
		return sounds.contains(name);
	}

	/** Stops the sound thread. */
	public void close() {
		renderer.release();
	}
}
