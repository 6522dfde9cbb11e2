package jp.co.renvolin.powerdollsTPS.actor;

import jp.co.renvolin.powerdollsTPS.GameHarness;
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
			game.tap(400, 240);
			game.frames(3);
		}
	}
}
