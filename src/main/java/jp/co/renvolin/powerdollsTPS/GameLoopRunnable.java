/*
 * Runs the game loop on its own thread. About every 33 ms it updates the renderer and requests a
 * draw; otherwise it sleeps 1 ms and checks again. After each pass it reacts to flags in Platform
 * and the activity. A pending link opens it and ends the loop, a pending wallpaper prompt is
 * posted once to the UI thread, an exit request finishes the activity, and a confirmed wallpaper
 * request posts the wallpaper work to the UI thread.
 */
package jp.co.renvolin.powerdollsTPS;

import jp.co.renvolin.powerdollsTPS.sound.Platform;

// ゲームループ
public final class GameLoopRunnable implements Runnable {
	final AppliActivity activity;

	public GameLoopRunnable(AppliActivity instance) {
		this.activity = instance;
	}

	@Override
	public final void run() {
		// A loop that was stopped and replaced by a newer thread leaves, even if the flag is
		// already cleared again.
		while (!activity.stopRequested && activity.gameThread == Thread.currentThread()) {
			// 次の描画時間になっているかチェック
			final long nowTime = System.currentTimeMillis();
			// For example, with lastFrameTime 1000, a pass at 1032 sleeps and a pass at 1033 runs
			// a frame.
			if (nowTime - activity.lastFrameTime >= 33) {
				// 次のフレームへ移行
				activity.lastFrameTime = nowTime;
				try{
				// 各種更新処理
				activity.renderer.update();
				// 描画処理を依頼
				if(activity.glView!=null){
					activity.glView.requestRender();
				}
				}catch(Exception ex){
					final String str = "run " + ex.toString();
					Platform.reset();
				}
			} else {
				// スレッドを待機（ミリ秒単位）
				try {
					Thread.sleep(1);
				} catch (final Exception ex) {
				}
			}
			if (Platform.isLinkPending()) {
				Platform.openLink(activity);
				break;
			}
			if (Platform.isWallpaperPending()) {
				// 壁紙設定の確認ダイアログを表示
				activity.runOnUiThread(
						new WallpaperPromptRunnable(this)
				);
				Platform.clearWallpaperPending();
			}
			if (Platform.exitRequested) {
				Platform.reset();
				activity.finish();
				break;
			}
			if(activity.wallpaperRequested){
				activity.wallpaperRequested=false;
				try {
					// This pause blocks the loop thread, so game updates stop for half a second.
					Thread.sleep(500);
				} catch (final Exception ex) {
				}
				// メインスレッドに処理を委譲して呼ぶ  
				activity.runOnUiThread(
						new WallpaperSetRunnable(this)
				);
			}
		}
	}
}
