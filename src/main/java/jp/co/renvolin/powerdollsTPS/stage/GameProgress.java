package jp.co.renvolin.powerdollsTPS.stage;

import javax.microedition.khronos.opengles.GL10;

import jp.co.renvolin.powerdollsTPS.render.TextureHelper;
import jp.co.renvolin.powerdollsTPS.sound.ByteReader;
import jp.co.renvolin.powerdollsTPS.sound.ByteWriter;
import jp.co.renvolin.powerdollsTPS.sound.Config;
import jp.co.renvolin.powerdollsTPS.sound.Platform;

/**
 * ゲーム進行管理クラス. セーブデータの読み書き、画面間共通の状態管理、イントロシーケンス制御を担う.
 */
public class GameProgress extends Config {
	// ========================================================================
	// Static State -- ゲーム進行に関する共通変数
	// ========================================================================

	/** 現在のステージ番号 */
	protected static int stage;

	/** リトライフラグ */
	protected static boolean isRetry;

	/** 難易度 (0または1) */
	protected static int difficulty;

	/** 遷移先の画面ID (-1=未設定) */
	private static int nextScreen;

	/** セーブ済みステージ */
	protected static int savedStage;

	/** セーブ済み難易度 */
	protected static int savedDifficulty;

	/** セーブ済みデータ */
	protected static int savedTime;

	/** セーブ済み追加データ */
	protected static int savedExtra;

	/** リロードの使用回数 (ショップで増やす) */
	public static int reloadUses;

	/** 点滅アニメーション用 (-1.0 ~ 1.0) */
	protected static float pulse;

	/** フェードイン透明度 */
	protected static float fadeAlpha;

	/** 今回の前にクリア済みだったか */
	protected static boolean wasCleared;

	/** ステージ別ベストスコア [2][8] (0=未クリア) */
	protected static int[][] bestScores = new int[2][8];

	/** ステージ別ベストタイム [2][8] */
	protected static int[][] bestTimes = new int[2][8];

	/** ステージ別ベスト評価 [2][8] */
	protected static int[][] bestGrades = new int[2][8];

	/** 武器ごとの状態 [4] (0=未所持, 1=所持, 2=強化済み) */
	protected static int[] weaponLevels = new int[4];

	/** 装備中の武器番号 [2] */
	protected static int[] equippedWeapons = new int[2];

	/** ミッションのスコア */
	protected static int missionScore;

	/** ミッションのボーナス */
	protected static int bonus;

	/** ミッションのタイム */
	protected static int missionTime;

	/** ミッションの評価 (0〜3, 0が最良) */
	protected static int grade;

	/** スコアがベスト記録と同じか */
	protected static boolean isBestScore;

	/** タイムがベスト記録と同じか */
	protected static boolean isBestTime;

	/** 評価がベスト記録と同じか */
	protected static boolean isBestGrade;

	/** セーブ対象の値 (最後に書き込まれる) */
	protected static int score;

	// ========================================================================
	// Intro Animation State -- イントロシーケンス管理
	// ========================================================================

	/** 現在のフェーズ (0=なし, 6→1→4=パネルを開く, 2→3→5=パネルを閉じる) */
	private static int phase;

	/** 未使用 */
	private static int spareCounter;

	/** 上パネルY座標 */
	private static int topPanelY;

	/** 下パネルY座標 */
	private static int bottomPanelY;

	/** アニメーションフレームカウンタ (-1=非表示) */
	private static int frame;

	/**
	 * Maps a design-space coordinate to view pixels, truncating toward zero; for example 400 with
	 * a design width of 800 on a 1280-pixel view gives 640.
	 */
	private static int scaleX(int value) {
		return (int) ((float) value / Platform.designWidth * Platform.getViewWidth());
	}

	private static int scaleY(int value) {
		return (int) ((float) value / Platform.designHeight * Platform.getViewHeight());
	}

	/**
	 * ゲーム進行状態の初期化. すべてのフィールドをデフォルト値にリセットする.
	 *
	 */
	public static void reset() {
		nextScreen = -1;
		stage = 0;
		isRetry = false;
		difficulty = 0;
		savedStage = 0;
		savedDifficulty = 0;
		savedTime = 0;
		savedExtra = 0;
		phase = 0;
		spareCounter = 0;
		bottomPanelY = 0;
		topPanelY = 0;
		frame = 0;
		wasCleared = false;

		// ステージ別の状態を初期化
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 8; j++) {
				bestScores[i][j] = 0;
				// The stage tables are 2 by 8, and these defaults go into the save file until
				// load() or play replaces them.
				bestTimes[i][j] = 180000;
				bestGrades[i][j] = 4;
			}
		}

		// 武器の状態を初期化
		for (int i = 0; i < 4; i++) {
			weaponLevels[i] = 0;
		}
		// Weapons 0 and 1 always start at level 1, the same floor that load() enforces.
		weaponLevels[0] = 1;
		weaponLevels[1] = 1;
		equippedWeapons[0] = 0;
		// The two equipped weapons start distinct, and load() keeps them distinct too.
		equippedWeapons[1] = 1;

		reloadUses = 2;
	}

	/**
	 * 遷移先の画面IDを取得する.
	 *
	 @return 画面ID (-1=未設定)
	 */
	public static int getNextScreen() {
		return nextScreen;
	}

	/**
	 * セーブデータを読み込む.
	 *
	 @return 読み込み成功ならtrue
	 */
	public static boolean load() {
		boolean result = false;
		// When no file is read, nothing is changed and false is returned, so the values from
		// reset() remain.
		byte[] data = Platform.readFile("save.sav");

		if (data != null) {
			ByteReader reader = new ByteReader(data);
			// 先頭の値は読み捨てる
			reader.readInt();

			// Reads must follow save() field for field; changing either order shifts every later
			// value in existing files.
			savedStage = reader.readInt();
			savedDifficulty = reader.readInt();
			savedTime = reader.readInt();
			savedExtra = reader.readInt();

			for (int i = 0; i < 2; i++) {
				for (int j = 0; j < 8; j++) {
					bestScores[i][j] = reader.readInt();
					bestTimes[i][j] = reader.readInt();
					bestGrades[i][j] = reader.readInt();
				}
			}

			for (int i = 0; i < 4; i++) {
				weaponLevels[i] = 0;
			}
			for (int i = 0; i < 4; i++) {
				weaponLevels[i] = reader.readInt();
				// Levels outside 0 to 2 fall back to 0.
				if (weaponLevels[i] > 2 || weaponLevels[i] < 0) {
					weaponLevels[i] = 0;
				}
			}
			// Weapons 0 and 1 are never left at level 0 after loading.
			if (weaponLevels[0] == 0) {
				weaponLevels[0] = 1;
			}
			if (weaponLevels[1] == 0) {
				weaponLevels[1] = 1;
			}

			if (equippedWeapons[0] == equippedWeapons[1]) {
				equippedWeapons[1] = equippedWeapons[0] + 1;
				if (equippedWeapons[1] >= 2) {
					equippedWeapons[1] = 0;
				}
			}

			equippedWeapons[0] = reader.readInt();
			equippedWeapons[1] = reader.readInt();

			// Equal selections are split: the second becomes the first plus one, wrapping to 0 at
			// 2 or more, so both 1 gives 1 and 0, and both 0 gives 0 and 1.
			if (equippedWeapons[0] == equippedWeapons[1]) {
				equippedWeapons[1] = equippedWeapons[0] + 1;
				if (equippedWeapons[1] >= 2) {
					equippedWeapons[1] = 0;
				}
			}

			reloadUses = reader.readInt();
			score = reader.readInt();

			reader.clear();
			result = true;
		}

		return result;
	}

	/**
	 * セーブデータを書き込む.
	 *
	 @return 保存成功ならtrue
	 */
	public static boolean save() {
		ByteWriter writer = new ByteWriter((byte) 0);

		writer.writeInt(0); // 先頭の値 (読み込み時は読み捨て)
		writer.writeInt(savedStage);
		writer.writeInt(savedDifficulty);
		writer.writeInt(savedTime);
		writer.writeInt(savedExtra);

		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 8; j++) {
				writer.writeInt(bestScores[i][j]);
				writer.writeInt(bestTimes[i][j]);
				writer.writeInt(bestGrades[i][j]);
			}
		}

		for (int i = 0; i < 4; i++) {
			writer.writeInt(weaponLevels[i]);
		}

		writer.writeInt(equippedWeapons[0]);
		writer.writeInt(equippedWeapons[1]);
		writer.writeInt(reloadUses);
		writer.writeInt(score);

		// The writer is closed only after its bytes are passed to saveFile, whose result is
		// returned as is.
		boolean saved = Platform.saveFile("save.sav", writer.getData());
		writer.clear();
		return saved;
	}

	// ========================================================================
	// Intro Animation Logic -- イントロアニメーションのフェーズ制御
	// ========================================================================

	/**
	 * フェーズ6を開始する. パネルが閉じた状態で18フレームのアニメーションを再生する.
	 */
	public static void startIntro() {
		// Panels start closed, with the top at 0 and the bottom at 196; frame -1 makes the first
		// update show frame 0.
		phase = 6;
		topPanelY = 0;
		bottomPanelY = 196;
		frame = -1;
	}

	/**
	 * イントロアニメーションを1フレーム進める. フェーズ6(18フレーム) → フェーズ1(パネルを開く) → フェーズ4.
	 *
	 @return フェーズ4に到達している場合true
	 */
	public static boolean updateIntro() {
		boolean done = false;

		if (phase == 6) {
			// アニメーション再生
			frame++;
			// Frames run 0 to 17, one per row of the table in drawPanels; a frame past 17 would
			// index outside it.
			if (frame > 17) {
				frame = -1;
				phase = 1;
			}
		} else if (phase == 1) {
			// 上パネルを上へ、下パネルを下へ移動
			if (bottomPanelY == 196) {
				// bottomPanelY is 196 only before the first step, so this sound plays once per opening.
				soundPlayer.queuePlay(1, 6);
			}
			topPanelY -= 20;
			bottomPanelY += 20;
			// At 20 per update the top panel passes -284 on the 15th step, ending at -300 with the
			// bottom panel at 496.
			if (topPanelY <= -284) {
				frame = -1;
				phase = 4;
			}
		} else if (phase == 4) {
			// Phase 4 persists, so this keeps returning true until clearPhase() or a new start.
			done = true;
		}

		return done;
	}

	/**
	 * フェーズ2 (パネルを閉じる) を開始する.
	 */
	public static void startSlideIn() {
		phase = 2;
		topPanelY = -284;
		// Design units, as drawPanels scales them: the bottom panel starts at the design height and
		// closes by the same 284 as the top one, to 196.
		bottomPanelY = Platform.designHeight;
		frame = -1;
	}

	/**
	 * パネルを閉じるアニメーションを1フレーム進める. フェーズ2(パネルを閉じる) → フェーズ3(18フレームアニメーション) → フェーズ5.
	 *
	 @return フェーズ5に到達している場合true
	 */
	public static boolean updateSlideIn() {
		boolean done = false;

		if (phase == 2) {
			// 上パネルを下へ、下パネルを上へ移動
			if (topPanelY == -284) {
				// The first step adds an extra 4, so -284 becomes -240, then 0 after six more
				// 40-pixel steps, seven updates in all.
				topPanelY += 4;
				bottomPanelY -= 4;
			}
			topPanelY += 40;
			bottomPanelY -= 40;

			if (topPanelY >= 0) {
				// パネルが閉じきった
				topPanelY = 0;
				// Snaps both panels to the closed positions; frame starts at 0 rather than -1 so
				// the animation shows on the closing update itself.
				bottomPanelY = 196;
				frame = 0;
				phase = 3;
				soundPlayer.queuePlay(1, 5);
			}
		} else if (phase == 3) {
			// アニメーション再生
			frame++;
			if (frame > 17) {
				frame = -1;
				phase = 5;
			}
		} else if (phase == 5) {
			// Phase 5 persists, so every later call returns true.
			done = true;
		}

		return done;
	}

	/**
	 * フェーズをクリアする.
	 */
	public static void clearPhase() {
		phase = 0;
	}

	/**
	 * 現在のフェーズを取得する.
	 *
	 @return 現在のフェーズ番号
	 */
	public static int getPhase() {
		return phase;
	}

	// ========================================================================
	// Screen Management -- 画面遷移管理
	// ========================================================================

	/**
	 * 次の画面IDを設定する.
	 *
	 @param screenId 画面ID
	 */
	public static void setScreen(int screenId) {
		nextScreen = screenId;
	}

	/**
	 * 指定の武器が強化済み (weaponLevels==2) かチェックする.
	 *
	 @param weapon 武器番号
	 @return 強化済みならtrue
	 */
	public static boolean isWeaponUpgraded(int weapon) {
		// weapon must be 0 to 3.
		return weaponLevels[weapon] == 2;
	}

	public void onEnter() {
	}

	public void loadTextures(GL10 gl) {
	}

	public void onStart() {
	}

	// ========================================================================
	// Rendering -- 描画処理
	// ========================================================================

	public void drawFrame(GL10 gl) {
	}

	/**
	 * パネルとアニメーションスプライトを描画する.
	 *
	 @param gl    GL10コンテキスト
	 @param panelTexture パネル用テクスチャ番号
	 @param stripTexture アニメーション用テクスチャ番号
	 */
	public static void drawPanels(GL10 gl, int panelTexture, int stripTexture) {
		// Opaque white so the panel textures are drawn unmodulated.
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

		// アニメーション座標テーブル -- 18フレーム x {X座標(切り出しX), 幅}
		int[][] anim = {
			{1, 24}, {1, 88}, {1, 109}, {1, 145}, {1, 244}, {1, 268},
			{5, 363}, {70, 400}, {147, 392}, {253, 373}, {310, 370},
			{446, 326}, {546, 256}, {576, 226}, {626, 176}, {666, 136},
			{738, 64}, {782, 20}
		};

		// 上パネルを描画
		TextureHelper.drawTextureRegion(gl,panelTexture, scaleX(0), scaleY(topPanelY), 112, 228, scaleX(800), scaleY(283), 800, 283);		
		// 下パネルを描画
		TextureHelper.drawTextureRegion(gl,panelTexture, scaleX(0), scaleY(bottomPanelY), 112, 513, scaleX(800), scaleY(285), 800, 283);

		// Drawn after the panels so the strip sits on top. Frame -1 hides it; any other value must
		// be 0 to 17. Each table row is a source X that is also the screen X, then a width; the
		// strip is 128 high at design y 188.
		if (frame >= 0) {
			TextureHelper.drawTextureRegion(gl,stripTexture, scaleX(anim[frame][0]), scaleY(188), anim[frame][0], 0, scaleX(anim[frame][1]), scaleY(128), anim[frame][1], 128);
		}
	}

	public void update() {
	}

	public void onPause() {
	}

	public void onExit() {
	}

	/**
	 * ミッションのスコアに加算する.
	 *
	 @param value 加算する値
	 */
	public static void addScore(int value) {
		// Adds to missionScore only; score is not touched.
		missionScore += value;
	}
	
}
