package jp.co.renvolin.powerdollsTPS;

import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.renvolin.powerdollsTPS.stage.ResultScene;

@RunWith(RobolectricTestRunner.class)
public class SceneTextureTest {
	private final Set<Integer> uploaded = new HashSet<>();
	private final Set<Integer> drawn = new HashSet<>();
	private final Set<Integer> stale = new HashSet<>();
	private int bound;
	private boolean textured;

	/**
	 * Records the names bound for an upload (a bind followed by the upload's texture parameters)
	 * and the name bound at each textured draw, on top of the stand-in.
	 */
	private GL10 recordingGL() {
		final StubGL.Handler stub = new StubGL.Handler();
		return StubGL.create((proxy, method, args) -> {
			switch (method.getName()) {
			case "glBindTexture":
				bound = (Integer) args[1];
				break;
			case "glTexParameterf":
				uploaded.add(bound);
				break;
			case "glEnable":
			case "glDisable":
				if ((Integer) args[0] == GL10.GL_TEXTURE_2D) {
					textured = method.getName().equals("glEnable");
				}
				break;
			case "glDeleteTextures":
				for (int i = 0; i < (Integer) args[0]; i++) {
					stale.add(((int[]) args[1])[i]);
				}
				uploaded.removeAll(stale);
				drawn.clear();
				break;
			case "glDrawArrays":
				if (textured) {
					drawn.add(bound);
				}
				break;
			default:
			}
			return stub.invoke(proxy, method, args);
		});
	}

	@Test
	public void eachDrawBindsATextureUploadedByTheCurrentScene() {
		final GameHarness game = new GameHarness(recordingGL());
		game.frames(5);
		assertTrue(drawn.size() > 1);
		assertTrue(uploaded.containsAll(drawn));
		// Title, new game, first difficulty: the manual pages are the next scene.
		game.tap(400, 240);
		game.tap(400, 180);
		game.tap(400, 184);
		game.frames(40);
		assertTrue(game.scene() instanceof ResultScene);
		assertTrue(!stale.isEmpty() && drawn.size() > 1);
		assertTrue(uploaded.containsAll(drawn));
		game.close();
	}
}
