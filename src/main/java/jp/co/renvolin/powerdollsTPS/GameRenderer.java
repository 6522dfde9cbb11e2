/*
 * Owns the scenes and draws them on the GL thread, while the game-loop thread drives their logic
 * through update. The constructor sets up input, sound and shared helpers, builds five scenes
 * indexed by screen number and queues screen 0. update switches scenes when GameProgress holds a
 * next screen, and otherwise updates the current scene. onDrawFrame loads the new scene's textures
 * on the first frame after a switch, then draws. Both methods synchronize on the renderer, so a
 * switch never overlaps a draw, and both do nothing until onSurfaceChanged marks the surface
 * ready.
 */
package jp.co.renvolin.powerdollsTPS;

import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.co.renvolin.powerdollsTPS.actor.BattleScene;
import jp.co.renvolin.powerdollsTPS.actor.GameField;
import jp.co.renvolin.powerdollsTPS.render.TextureHelper;
import jp.co.renvolin.powerdollsTPS.render.Vector3;
import jp.co.renvolin.powerdollsTPS.sound.Config;
import jp.co.renvolin.powerdollsTPS.sound.Platform;
import jp.co.renvolin.powerdollsTPS.sound.SoundPlayer;
import jp.co.renvolin.powerdollsTPS.sound.SpriteManager;
import jp.co.renvolin.powerdollsTPS.stage.BriefingScreen;
import jp.co.renvolin.powerdollsTPS.stage.GameProgress;
import jp.co.renvolin.powerdollsTPS.stage.MenuScene;
import jp.co.renvolin.powerdollsTPS.stage.ResultScene;
import jp.co.renvolin.powerdollsTPS.stage.ResultScreen;
import jp.co.renvolin.powerdollsTPS.stage.SelectScreen;

public final class GameRenderer implements GLSurfaceView.Renderer {

	private SpriteManager inputManager = null;
	private SoundPlayer audioManager = null;
	private GameProgress currentScene = null;
	/**
	 * Indexed by the screen numbers GameProgress uses, so a next screen must be 0 to 4.
	 */
	private GameProgress[] scenes = null;
	/**
	 * Set by update after a switch. While it is set, update skips scene updates until onDrawFrame
	 * has loaded the new textures and cleared it.
	 */
	private boolean sceneChanged;
	/**
	 * Becomes true at the first onSurfaceChanged; until then update and onDrawFrame return at
	 * once.
	 */
	private boolean surfaceReady;

	public GameRenderer() {
		super();
		// 入力関連初期化
		inputManager = new SpriteManager();
		inputManager.reset();
		audioManager = new SoundPlayer();
		audioManager.start();
		Platform.initRandom();
		Config.resetSettings();		
		Config.setSpriteManager(inputManager);
		Config.setSoundPlayer(audioManager);
		Vector3.initPool();
		GameField.initScratchVectors();
		TextureHelper.clearTextures();
		TextureHelper.initBuffers();
		GameProgress.reset();
		// 画面を生成
		scenes = new GameProgress[5];
		scenes[0] = new MenuScene();
		scenes[1] = new BattleScene();
		scenes[2] = new ResultScene();
        scenes[3] = new BriefingScreen();
		scenes[4] = new ResultScreen();

		// Each scene gets onEnter once, here; onStart runs each time that scene becomes current.
		for (int i = 0; i < scenes.length; i++) {
			if (scenes[i] != null) {
				scenes[i].onEnter();
			}
		}
		sceneChanged = false;
		surfaceReady = false;
		SelectScreen.loadOptions();
		SelectScreen.applyOptions();
		GameProgress.load();
		// Queues screen 0, so the first update after the surface is ready starts the menu scene.
		GameProgress.setScreen(0);
	}

	public synchronized void update() {
		if (surfaceReady==false) {
			return;
		}
		// 入力に関する更新処理
		inputManager.update();
		// 画面遷移チェック（-1 は遷移なし）
		if (GameProgress.getNextScreen() != -1) {
			final String message = "SceneChange "
					+ GameProgress.getNextScreen();
			Platform.reset();
			if (currentScene != null) {
				currentScene.onExit();
				currentScene = null;
			}

			currentScene = scenes[GameProgress.getNextScreen()];
			currentScene.onStart();

			GameProgress.setScreen(-1);
			sceneChanged = true;
			Platform.reset();
		} else if (currentScene != null && !sceneChanged) {
			// 各画面の更新処理
			currentScene.update();
		}
	}

	public void handleKey(final KeyEvent event) {
		if (inputManager != null) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				event.getKeyCode();
			} else if (event.getAction() == KeyEvent.ACTION_UP) {
				event.getKeyCode();
			}
		}
	}

	public void handleTouch(final MotionEvent event) {
		if (inputManager != null) {
			inputManager.onTouchEvent(event);
		}
	}

	// アプリ他画面サスペンド時
	public void pause() {
		if (currentScene != null) {
			currentScene.onPause();
		}
		if (audioManager != null) {
			audioManager.pause();
		}
	}

	// アプリバックグラウンドからの復帰
	public void resume() {
		if (audioManager != null) {
			audioManager.resume();
		}
	}

	// アプリ終了時
	public void release() {
		if (audioManager != null) {
			audioManager.stopAll();
		}
		if (currentScene != null) {
			currentScene.onExit();
		}
	}

	// 描画処理　大体update()と同時に呼び出される。
	@Override
	synchronized public void onDrawFrame(final GL10 gl) {
		try {
			if (surfaceReady == false) {
				return;
			}
			// On the first frame after a switch, the buffers are cleared, the old textures are
			// deleted and the new scene's textures are loaded before drawing.
			if (sceneChanged) {
				gl.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
				gl.glClearDepthf(1.0F);
				gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
				if (currentScene != null) {
					Platform.reset();
					TextureHelper.deleteTextures(gl);
					Platform.getContext().getResources();
					currentScene.loadTextures(gl);
					Platform.reset();
					currentScene.drawFrame(gl);
				}
				sceneChanged = false;
			} else {
				if (currentScene != null) {
					currentScene.drawFrame(gl);
				}
			}
		} catch (final Exception e) {
			// An exception is logged and the frame is skipped. If it happens during a switch,
			// sceneChanged stays set, so the texture load is retried on the next frame.
			Log.e("draw ", e.toString());
		}
        Thread.yield();

	}

	@Override
	public void onSurfaceChanged(final GL10 gl, final int width, final int height) {
		final String widthMessage = "onSurfaceChanged  width :"+ width;
		Platform.reset();
		final String heightMessage = "onSurfaceChanged  height:"+ height;
		Platform.reset();
		final String viewHeightMessage = "onSurfaceChanged  width :"+ Platform.getViewHeight();
		Platform.reset();
		final String viewWidthMessage = "onSurfaceChanged  height:"+ Platform.getViewWidth();
		Platform.reset();
		// Only the first call stores the size and sets the viewport, whose y offset is the surface
		// height minus the stored view height. Later size changes leave both unchanged.
		if (surfaceReady == false) {
			// 初回同期
			Platform.reset();
			Platform.setViewWidth(width);
			Platform.setViewHeight(height);
			gl.glViewport(0, height - Platform.getViewHeight(), Platform.getViewWidth(),
					Platform.getViewHeight());
		}
		surfaceReady = true;
	}

	@Override
	public void onSurfaceCreated(final GL10 gl, final EGLConfig config) {
		// 何もしない
	}
}
