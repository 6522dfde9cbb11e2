/*
 * Runs one battle stage as a small state machine whose code lives in the state field: 0 resets and
 * enters play, 1 is play, 2 is the pause menu, 3 is the menu shown after the unit dies, 4 is the
 * result screen and 5 plays a help sequence. setState does the entry work for each state, such as
 * touch regions, music and, for the result state, scoring. update advances a shared transition
 * timer and then the current state once per tick, and drawFrame draws a 3D pass followed by a 2D
 * overlay chosen by state. onEnter must come first because it creates world and pool, then onStart
 * creates unit and help, and loadTextures uses both world and unit. Score, records, stage and
 * difficulty are fields inherited from GameProgress, so results written here outlive this scene.
 */
package jp.co.renvolin.powerdollsTPS.actor;

import android.graphics.RectF;
import android.opengl.GLU;
import android.util.FloatMath;

import javax.microedition.khronos.opengles.GL10;

import jp.co.renvolin.powerdollsTPS.render.TextureHelper;
import jp.co.renvolin.powerdollsTPS.render.Vector3;
import jp.co.renvolin.powerdollsTPS.sound.Callback;
import jp.co.renvolin.powerdollsTPS.sound.Platform;
import jp.co.renvolin.powerdollsTPS.stage.GameProgress;
import jp.co.renvolin.powerdollsTPS.stage.SelectScreen;

/**
 * The state codes are 0 to 5 as used by setState, update and drawFrame. Any other value gets no
 * entry work, no update branch and only the 3D clear and the 2D projection in drawFrame.
 */
public final class BattleScene extends GameProgress {
   int state;
   int stateTime;
   /**
    * The whole view in pixels, with its top left corner at 0,0. onStart rebuilds it, so it follows
    * the current view size.
    */
   RectF screenBounds;
   /**
    * transitionTimer moves by transitionStep on each update while the transition phase is 4. A
    * negative step counts down, and the timer is also read as an angle for the camera sway.
    * drawFrame draws the transition panels while the timer is above zero.
    */
   int transitionTimer;
   int transitionStep;
   /**
    * transitionDuration is the length used as the divisor in the sway angle. State 0 sets it to 30
    * and the slide-out transitions set it to 60.
    */
   int transitionDuration;
   int fadeColor;
   /**
    * The tables are indexed by stage 0..7. The two rows of THRESHOLDS and BONUS_SCORES are chosen
    * by difficulty (0 or 1).
    */
   private static final int[] STAGE_TIME_BASE = new int[]{3000, 3200, 4200, 5300, 4800, 1800, 6000, 3000};
   /**
    * The row value is the missionScore needed for grade 0, and each grade below that asks 500
    * less. The two rows differ only at stage 5, which needs 4000 on difficulty 0 and 4700 on
    * difficulty 1.
    */
   private static final int[][] STAGE_TIME_THRESHOLDS = new int[][]{{3000, 3500, 4000, 4300, 4300, 4000, 5000, 3500}, {3000, 3500, 4000, 4300, 4300, 4700, 5000, 3500}};
   /**
    * Grade 0 earns the full value, and grades 1, 2 and 3 earn 80, 70 and 60 percent of it,
    * truncated to int. For example, stage 1 on difficulty 0 at grade 1 gives 25000 * 0.8 = 20000.
    */
   private static final int[][] BONUS_SCORES = new int[][]{{20000, 25000, 30000, 35000, 40000, 45000, 50000, 55000}, {30000, 38000, 46000, 54000, 62000, 70000, 78000, 85000}};
   /**
    * onStart and state 0 set rank to zero. Each retry from the death menu raises it by one, to at
    * most 9.
    */
   int rank;
   PlayerDoll unit;
   GameField world;
   ObjectPool pool;
   /**
    * setState(3) sets menuFade to 1, and update lowers it to 0. drawFrame fades the banner in with
    * alpha 1 - menuFade, and the menu reads no input until menuFade reaches 0.
    */
   float menuFade;
   int drawOrder;
   int drawIndex;
   /**
    * This is the index given to the last startHelp call, and -1 until one runs. The value 11 marks
    * the sequence that ends the final stage: when it finishes it leads to setScreen(4), and it
    * skips the closing voice.
    */
   int helpIndex;
   SequenceScene help;
   float scrollOffset = 0.0F;
   int lastSelected = -1;
   /**
    * The pause menu opens this dialog with region 1. While it is active it gets the update and
    * draw calls, and drawFrame hides the sprite buttons.
    */
   private SelectScreen dialog = new SelectScreen();
   /**
    * setState passes this to the sprite manager as its listener when it enters state 2 or state 3.
    */
   private Callback touchListener = new TimerCallback(this);
   /**
    * This vector is reused every frame. drawFrame copies the aim position into it, adds shake, and
    * passes it to world.setOffset.
    */
   Vector3 camera;

   public BattleScene() {
      this.camera = new Vector3();
   }

   /**
    * Sets the new state, zeroes stateTime, and runs that state's entry work. For the menu and play
    * states, the entry work clears every touch region and then declares new ones. State 0 has no
    * entry work here.
    */
   private void setState(int newState) {
      this.state = newState;
      this.stateTime = 0;
      if (this.state == 3) {
         this.menuFade = 1.0F;
         this.scrollOffset = 0.0F;
         this.soundPlayer.stopChannel(0);
         this.spriteManager.clearInputs();
         // Both sizes and positions are in design units and are scaled per axis. Region 0 is the
         // retry option and region 2 is the give-up option, as update tests them in state 3.
         this.spriteManager.setSpriteRects(0, 34, toScreenX(265), toScreenY(165), toScreenX(270), toScreenY(78), 1, 1, 270, 78);
         this.spriteManager.setSpriteRects(2, 34, toScreenX(265), toScreenY(292), toScreenX(270), toScreenY(78), 1, 1, 270, 78);
         this.spriteManager.setListener(this.touchListener);
      } else if (this.state == 1) {
         // The checks run in order: stage 7 first, then any boss, then stage pairs. A boss on
         // stage 7 therefore keeps track 7, and an index outside 0 to 7 with no boss queues no new
         // track.
         if (this.world.getStageIndex() == 7) {
            this.soundPlayer.queueBgm(7, true);
         } else if (this.world.hasBoss()) {
            this.soundPlayer.queueBgm(6, true);
         } else if (this.world.getStageIndex() == 0) {
            this.soundPlayer.queueBgm(2, true);
         } else if (this.world.getStageIndex() == 1 || this.world.getStageIndex() == 2) {
            this.soundPlayer.queueBgm(3, true);
         } else if (this.world.getStageIndex() == 3 || this.world.getStageIndex() == 4) {
            this.soundPlayer.queueBgm(4, true);
         } else if (this.world.getStageIndex() == 5 || this.world.getStageIndex() == 6) {
            this.soundPlayer.queueBgm(5, true);
         }

         // Clearing first ensures no menu region from state 2 or 3 stays active during play,
         // before the stick and drag input are switched on.
         this.spriteManager.clearInputs();
         this.spriteManager.enableStick();
         this.spriteManager.enableDrag();
         Platform.getViewHeight();
         // Regions 0 and 2 use toScreenX for both width and height, so these buttons stay square
         // whatever the aspect ratio. Region 5 is the pause button that update checks with
         // justDown(5).
         this.spriteManager.setSpriteRects(0, 126, toScreenX(689), toScreenY(160), toScreenX(80), toScreenX(80), 261, 145, 80, 80);
         // Unlike toScreenX and toScreenY, scaleToView applies one factor to both axes. The stick
         // halves and region 1 therefore keep their shape.
         int buttonHeight = Platform.scaleToView(88);
         int buttonWidth = Platform.scaleToView(88);
         int stickX = Platform.scaleToView(62);
         int stickY = Platform.scaleToView(281);
         // Regions 36 and 37 are the left and right halves of the stick area, side by side.
         // onStart centres the stick on the edge they share, using the same constants.
         this.spriteManager.setSpriteRects(36, -1, stickX, stickY, buttonWidth, buttonHeight * 2, 0, 192, 64, 64);
         this.spriteManager.setSpriteRects(37, -1, stickX + buttonWidth, stickY, buttonWidth, buttonHeight * 2, 0, 192, 64, 64);
         this.spriteManager.setSpriteRects(1, -1, Platform.scaleToView(608), Platform.scaleToView(330), Platform.scaleToView(200), Platform.scaleToView(108), 0, 128, 64, 64);
         this.spriteManager.setSpriteRects(2, 126, toScreenX(689), toScreenY(64), toScreenX(80), toScreenX(80), 343, 145, 80, 80);
         this.spriteManager.setSpriteRects(5, 126, toScreenX(505), toScreenY(25), toScreenX(46), toScreenY(46), 52, 317, 46, 46);
      } else if (this.state == 2) {
         // The three pause options sit at y 134, 227 and 320. update treats region 0 as resume,
         // region 1 as open the dialog, and region 2 as leave through setScreen(0). drawFrame
         // draws their labels 17 units lower, at 151, 244 and 337.
         this.soundPlayer.stopChannel(0);
         this.spriteManager.clearInputs();
         this.spriteManager.setSpriteRects(0, 34, toScreenX(265), toScreenY(134), toScreenX(270), toScreenY(78), 1, 1, 270, 78);
         this.spriteManager.setSpriteRects(1, 34, toScreenX(265), toScreenY(227), toScreenX(270), toScreenY(78), 1, 1, 270, 78);
         this.spriteManager.setSpriteRects(2, 34, toScreenX(265), toScreenY(320), toScreenX(270), toScreenY(78), 1, 1, 270, 78);
         this.spriteManager.setListener(this.touchListener);
      } else if (this.state == 4) {
         // Scoring, grading, the bonus and the records are all worked out once, on entry to the
         // result state. The result screen in drawFrame then only reads the stored values.
         this.soundPlayer.queuePlay(1, 4);
         this.spriteManager.clearInputs();
         // STAGE_TIME_BASE is indexed by stage, so stage must be 0 to 7. Difficulty 1 adds 3600
         // updates to par. For example, stage 5 has a base of 1800 and a par of 5400 on difficulty
         // 1.
         int baseTime = STAGE_TIME_BASE[this.stage];
         int parTime = this.difficulty == 1 ? baseTime + 3600 : baseTime;
         // missionScore gains a time part and an hp part. The overtime past parTime is clamped to
         // 0..3600, so the time part falls from 2000 to 0. The hp part is getHp()
         // as a share of 1000. Multiplying before dividing keeps integer precision. Example:
         // parTime 3000, missionTime 4800 and hp 30 of 60 give (3600 - 1800) * 2000 / 3600 + 500
         // = 1500. getMaxHp() must not return zero. This adds to missionScore rather than
         // setting it, so it includes whatever missionScore already held.
         this.missionScore += (3600 - Math.max(0, Math.min(this.missionTime - parTime, 3600))) * 2000 / 3600 + this.unit.getHp() * 1000 / this.unit.getMaxHp();
         // This is the grade 0 threshold from the table row chosen by difficulty. The loop below
         // lowers it by 500 for each grade it drops.
         int threshold = STAGE_TIME_THRESHOLDS[this.difficulty][this.stage];

         // each missed threshold lowers the result by one grade, the threshold dropping by 500
         this.grade = 0;
         // The grade never goes past 3, however low missionScore is. Example: with threshold 3000 and
         // missionScore 2200, the checks fail at 3000 and 2500 and pass at 2000, so the grade is 2 and
         // the bonus is 70%.
         while (this.grade < 3 && this.missionScore < threshold) {
            threshold -= 500;
            ++this.grade;
         }

         // The bonus table is indexed by world.getStageIndex(), while the threshold above uses
         // stage. Grades outside 0 to 3 cannot occur because the loop stops at 3.
         switch(this.grade) {
         case 0:
            this.bonus = BONUS_SCORES[this.difficulty][this.world.getStageIndex()];
            break;
         case 1:
            this.bonus = (int)(BONUS_SCORES[this.difficulty][this.world.getStageIndex()] * 0.8F);
            break;
         case 2:
            this.bonus = (int)(BONUS_SCORES[this.difficulty][this.world.getStageIndex()] * 0.7F);
            break;
         case 3:
            this.bonus = (int)(BONUS_SCORES[this.difficulty][this.world.getStageIndex()] * 0.6F);
         }

         // The bonus adds to the running score, which is clamped to 999999999.
         if ((this.score += this.bonus) > 999999999) {
            this.score = 999999999;
         }

         this.soundPlayer.stopChannel(3);
         int voice = Platform.randomInRange(25, 27);
         this.soundPlayer.queuePlay(3, voice);
         // Records keep the best of each value: the highest missionScore, the lowest missionTime, and the
         // lowest grade, since grade 0 is the best.
         this.bestScores[this.difficulty][this.stage] = Math.max(this.bestScores[this.difficulty][this.stage], this.missionScore);
         this.bestTimes[this.difficulty][this.stage] = Math.min(this.bestTimes[this.difficulty][this.stage], this.missionTime);
         this.bestGrades[this.difficulty][this.stage] = Math.min(this.bestGrades[this.difficulty][this.stage], this.grade);
         // Setting pulse to 0 restarts the blink that drawFrame uses for the best-record markers.
         this.pulse = 0.0F;
         // Each flag compares the record after it has been updated, so equalling an old record
         // also counts as a best. For example, an old best of 2000 and a new missionScore of 2000
         // set isBestScore. A lower score against a best of 2500 leaves it false.
         this.isBestScore = this.bestScores[this.difficulty][this.stage] == this.missionScore;
         this.isBestTime = this.bestTimes[this.difficulty][this.stage] == this.missionTime;
         this.isBestGrade = this.bestGrades[this.difficulty][this.stage] == this.grade;
      } else if (this.state == 5) {
         // The help sequence draws its own content, so this only clears the touch regions left
         // from play.
         this.spriteManager.clearInputs();
      }

   }

   /**
    * Maps a design x coordinate to pixels as value / designWidth * viewWidth, truncated toward
    * zero. For example, half the design width maps to half the view width. The float cast keeps
    * the division from truncating first.
    */
   private static int toScreenX(int value) {
      return (int)((float)value / Platform.designWidth * Platform.getViewWidth());
   }

   /**
    * This is the vertical counterpart of toScreenX and uses designHeight and the view height.
    */
   private static int toScreenY(int value) {
      return (int)((float)value / Platform.designHeight * Platform.getViewHeight());
   }

   @Override
   public final void onEnter() {
      // Creates a new world and pool each time the scene is entered. onStart wires them into the
      // static hooks, and loadTextures loads the stage into world.
      this.world = new GameField();
      this.pool = new ObjectPool();
   }

   /**
    * Queues the steps for help sequence index, starts it, and enters state 5. Indices 0 to 11 have
    * steps. Any other index queues nothing but still calls begin and switches state. update picks
    * the stage's index when the opening transition ends, and index 11 after the last stage.
    */
   public final void startHelp(int index) {
      this.helpIndex = index;
      Platform.getViewWidth();
      Platform.getViewHeight();
      if (index == 0) {
         this.help.enqueue(3, 0, -1, 0);
         this.help.enqueue(3, 1, -1, 0);
         this.help.enqueue(3, 2, -1, 0);
      } else if (index == 1) {
         this.help.enqueue(0, 3, -1, 1);
         this.help.enqueue(1, 0, 0, 1);
         this.help.enqueue(1, 1, 0, -1);
         this.help.enqueue(1, 2, 0, -1);
         this.help.enqueue(1, 3, 0, -1);
         this.help.enqueue(1, 4, 0, -1);
         this.help.enqueue(1, 4, 1, -1);
         this.help.enqueue(1, 5, 0, -1);
         this.help.enqueue(1, 6, 0, -1);
         this.help.enqueue(0, 3, -1, -1);
      } else if (index == 2) {
         this.help.enqueue(0, 3, -1, 3);
         this.help.enqueue(1, 7, 0, 3);
         this.help.enqueue(1, 8, 0, -1);
         this.help.enqueue(1, 9, 0, -1);
         this.help.enqueue(1, 10, 0, -1);
         this.help.enqueue(1, 11, 0, -1);
         this.help.enqueue(1, 12, 0, 6);
         this.help.enqueue(0, 3, -1, -1);
      } else if (index == 3) {
         this.help.enqueue(0, 3, -1, 1);
         this.help.enqueue(1, 13, 0, 1);
         this.help.enqueue(1, 14, 0, -1);
         this.help.enqueue(1, 15, 0, -1);
         this.help.enqueue(1, 16, 0, -1);
         this.help.enqueue(1, 17, 0, -1);
         this.help.enqueue(1, 18, 0, -1);
         this.help.enqueue(0, 3, -1, -1);
      } else if (index == 4) {
         this.help.enqueue(0, 3, -1, 1);
         this.help.enqueue(1, 19, 0, 1);
         this.help.enqueue(1, 20, 0, -1);
         this.help.enqueue(1, 21, 0, -1);
         this.help.enqueue(1, 22, 0, -1);
         this.help.enqueue(1, 23, 0, -1);
         this.help.enqueue(0, 3, -1, -1);
      } else if (index == 5) {
         this.help.enqueue(0, 3, -1, 1);
         this.help.enqueue(1, 24, 0, 1);
         this.help.enqueue(1, 25, 0, -1);
         this.help.enqueue(1, 26, 0, -1);
         this.help.enqueue(1, 27, 0, -1);
         this.help.enqueue(1, 28, 0, -1);
         this.help.enqueue(1, 29, 0, -1);
         this.help.enqueue(0, 3, -1, -1);
      } else if (index == 6) {
         this.help.enqueue(0, 3, -1, 1);
         this.help.enqueue(1, 30, 0, 1);
         this.help.enqueue(1, 31, 0, -1);
         this.help.enqueue(1, 32, 0, -1);
         this.help.enqueue(1, 33, 0, -1);
         this.help.enqueue(1, 34, 0, -1);
         this.help.enqueue(0, 3, -1, 6);
         this.help.enqueue(1, 35, 0, 6);
      } else if (index == 7) {
         this.help.enqueue(1, 36, 0, 6);
         this.help.enqueue(0, 3, -1, 6);
         this.help.enqueue(1, 37, 0, -1);
         this.help.enqueue(1, 38, 0, -1);
         this.help.enqueue(1, 39, 0, -1);
         this.help.enqueue(0, 3, -1, -1);
      } else if (index == 8) {
         this.help.enqueue(1, 40, 0, 6);
         this.help.enqueue(1, 41, 0, -1);
         this.help.enqueue(1, 42, 0, -1);
      } else if (index == 9) {
         this.help.enqueue(0, 3, -1, 3);
         this.help.enqueue(1, 43, 0, 3);
         this.help.enqueue(1, 44, 0, -1);
         this.help.enqueue(1, 45, 0, -1);
         this.help.enqueue(1, 46, 0, -1);
         this.help.enqueue(1, 47, 0, -1);
         this.help.enqueue(1, 48, 0, -1);
         this.help.enqueue(0, 3, -1, -1);
      } else if (index == 10) {
         this.help.enqueue(0, 3, -1, 3);
         this.help.enqueue(1, 49, 0, 3);
         this.help.enqueue(1, 50, 0, -1);
         this.help.enqueue(1, 51, 0, -1);
         this.help.enqueue(1, 52, 0, -1);
         this.help.enqueue(1, 53, 0, -1);
         this.help.enqueue(1, 54, 0, -1);
         this.help.enqueue(1, 55, 0, -1);
         this.help.enqueue(1, 56, 0, -1);
         this.help.enqueue(1, 57, 0, -1);
         this.help.enqueue(1, 58, 0, -1);
         this.help.enqueue(0, 3, -1, -1);
      } else if (index == 11) {
         this.help.enqueue(0, 3, -1, 5);
         this.help.enqueue(1, 59, 0, 5);
         this.help.enqueue(1, 60, 0, -1);
         this.help.enqueue(1, 61, 0, -1);
         this.help.enqueue(1, 62, 0, -1);
         this.help.enqueue(1, 63, 0, -1);
         this.help.enqueue(1, 64, 0, -1);
         this.help.enqueue(0, 7, 2, -1);
      }

      // begin is called only after every step is queued. setState(5) then clears the touch regions
      // left from play.
      this.help.begin();
      this.setState(5);
   }

   @Override
   public final void loadTextures(GL10 gl) {
      // Reserves 140 texture ids. The ids used below go up to 139, so adding a texture with a
      // higher id needs a larger count here.
      TextureHelper.generateTextures(gl, 140);
      TextureHelper.uploadBitmap(gl, 17, Platform.loadImageResource("missile00"));
      TextureHelper.uploadBitmap(gl, 18, Platform.loadImageResource("missile01"));
      TextureHelper.uploadBitmap(gl, 19, Platform.loadImageResource("smoke01"));
      TextureHelper.uploadBitmap(gl, 20, Platform.loadImageResource("smoke02"));
      TextureHelper.uploadBitmap(gl, 21, Platform.loadImageResource("brake00"));
      TextureHelper.uploadBitmap(gl, 22, Platform.loadImageResource("brake01"));
      TextureHelper.uploadBitmap(gl, 23, Platform.loadImageResource("brake02"));
      TextureHelper.uploadBitmap(gl, 24, Platform.loadImageResource("brake03"));
      TextureHelper.uploadBitmap(gl, 25, Platform.loadImageResource("sniper00"));
      TextureHelper.uploadBitmap(gl, 26, Platform.loadImageResource("sniper01"));
      TextureHelper.uploadBitmap(gl, 27, Platform.loadImageResource("ef"));
      TextureHelper.uploadBitmap(gl, 28, Platform.loadImageResource("ef2"));
      TextureHelper.uploadBitmap(gl, 29, Platform.loadImageResource("ef3"));
      TextureHelper.uploadBitmap(gl, 30, Platform.loadImageResource("light00"));
      TextureHelper.uploadBitmap(gl, 139, Platform.loadImageResource("light01"));
      TextureHelper.uploadBitmap(gl, 31, Platform.loadImageResource("ef5"));
      TextureHelper.uploadBitmap(gl, 135, Platform.loadImageResource("pd_ui_14"));
      TextureHelper.uploadBitmap(gl, 126, Platform.loadImageResource("pd_ui_01"));
      TextureHelper.uploadBitmap(gl, 127, Platform.loadImageResource("pd_ui_02"));
      TextureHelper.uploadBitmap(gl, 128, Platform.loadImageResource("pd_ui_03"));
      TextureHelper.uploadBitmap(gl, 129, Platform.loadImageResource("pd_ui_04"));
      TextureHelper.uploadBitmap(gl, 33, Platform.loadImageResource("pd_ui_05"));
      TextureHelper.uploadBitmap(gl, 34, Platform.loadImageResource("pd_ui_06"));
      TextureHelper.uploadBitmap(gl, 35, Platform.loadImageResource("pd_ui_07"));
      TextureHelper.uploadBitmap(gl, 36, Platform.loadImageResource("pd_ui_29"));
      TextureHelper.uploadBitmap(gl, 37, Platform.loadImageResource("pd_ui_30"));
      TextureHelper.uploadBitmap(gl, 38, Platform.loadImageResource("pd_ui_31"));
      TextureHelper.uploadBitmap(gl, 39, Platform.loadImageResource("pd_ui_32"));
      TextureHelper.uploadBitmap(gl, 40, Platform.loadImageResource("handgun00"));
      TextureHelper.uploadBitmap(gl, 41, Platform.loadImageResource("handgun01"));
      TextureHelper.uploadBitmap(gl, 78, Platform.loadImageResource("assault00"));
      TextureHelper.uploadBitmap(gl, 79, Platform.loadImageResource("assault01"));
      TextureHelper.uploadBitmap(gl, 80, Platform.loadImageResource("sniper00"));
      TextureHelper.uploadBitmap(gl, 81, Platform.loadImageResource("sniper01"));
      TextureHelper.uploadBitmap(gl, 82, Platform.loadImageResource("smoke00"));
      TextureHelper.uploadBitmap(gl, 89, Platform.loadImageResource("pd_ui_16"));
      TextureHelper.uploadBitmap(gl, 90, Platform.loadImageResource("pd_ui_17"));
      TextureHelper.uploadBitmap(gl, 138, Platform.loadImageResource("pd_ui_24"));

      // Loads the body and gun images only for equipped weapon codes. Codes 1 and 2 share body_1
      // in id 43, code 3 loads two body images and no gun, and an unknown code loads nothing.
      for(int slot = 0; slot < equippedWeapons.length; ++slot) {
         switch(equippedWeapons[slot]) {
         case 0:
            TextureHelper.uploadBitmap(gl, 42, Platform.loadImageResource("body_0"));
            TextureHelper.uploadBitmap(gl, 60, Platform.loadImageResource("gun_0"));
            break;
         case 1:
            TextureHelper.uploadBitmap(gl, 43, Platform.loadImageResource("body_1"));
            TextureHelper.uploadBitmap(gl, 61, Platform.loadImageResource("gun_1"));
            break;
         case 2:
            TextureHelper.uploadBitmap(gl, 43, Platform.loadImageResource("body_1"));
            TextureHelper.uploadBitmap(gl, 62, Platform.loadImageResource("gun_2"));
            break;
         case 3:
            TextureHelper.uploadBitmap(gl, 44, Platform.loadImageResource("body_2a"));
            TextureHelper.uploadBitmap(gl, 45, Platform.loadImageResource("body_2b"));
         }
      }

      // The remaining body, effect and enemy images load whatever weapons are equipped.
      TextureHelper.uploadBitmap(gl, 46, Platform.loadImageResource("body_3a"));
      TextureHelper.uploadBitmap(gl, 47, Platform.loadImageResource("body_3b"));
      TextureHelper.uploadBitmap(gl, 48, Platform.loadImageResource("body_3c"));
      TextureHelper.uploadBitmap(gl, 49, Platform.loadImageResource("body_3d"));
      TextureHelper.uploadBitmap(gl, 50, Platform.loadImageResource("body_3e"));
      TextureHelper.uploadBitmap(gl, 51, Platform.loadImageResource("body_4a"));
      TextureHelper.uploadBitmap(gl, 52, Platform.loadImageResource("body_4b"));
      TextureHelper.uploadBitmap(gl, 53, Platform.loadImageResource("body_4c"));
      TextureHelper.uploadBitmap(gl, 54, Platform.loadImageResource("body_4d"));
      TextureHelper.uploadBitmap(gl, 55, Platform.loadImageResource("body_4e"));
      TextureHelper.uploadBitmap(gl, 56, Platform.loadImageResource("body_4f"));
      TextureHelper.uploadBitmap(gl, 57, Platform.loadImageResource("body_4g"));
      TextureHelper.uploadBitmap(gl, 58, Platform.loadImageResource("body_5"));
      TextureHelper.uploadBitmap(gl, 59, Platform.loadImageResource("body_6"));
      TextureHelper.uploadBitmap(gl, 63, Platform.loadImageResource("attack00"));
      TextureHelper.uploadBitmap(gl, 64, Platform.loadImageResource("attack01"));
      TextureHelper.uploadBitmap(gl, 65, Platform.loadImageResource("attack02"));
      TextureHelper.uploadBitmap(gl, 66, Platform.loadImageResource("circle00"));
      TextureHelper.uploadBitmap(gl, 67, Platform.loadImageResource("circle01"));
      TextureHelper.uploadBitmap(gl, 68, Platform.loadImageResource("circle02"));
      TextureHelper.uploadBitmap(gl, 69, Platform.loadImageResource("circle03"));
      TextureHelper.uploadBitmap(gl, 70, Platform.loadImageResource("scope00"));
      TextureHelper.uploadBitmap(gl, 71, Platform.loadImageResource("attackeff00"));
      TextureHelper.uploadBitmap(gl, 72, Platform.loadImageResource("attackeff01"));
      TextureHelper.uploadBitmap(gl, 73, Platform.loadImageResource("attackeff02"));
      TextureHelper.uploadBitmap(gl, 74, Platform.loadImageResource("plasma00"));
      TextureHelper.uploadBitmap(gl, 75, Platform.loadImageResource("plasma01"));
      TextureHelper.uploadBitmap(gl, 76, Platform.loadImageResource("plasma02"));
      TextureHelper.uploadBitmap(gl, 77, Platform.loadImageResource("plasma03"));
      TextureHelper.uploadBitmap(gl, 91, Platform.loadImageResource("en0a_01"));
      TextureHelper.uploadBitmap(gl, 92, Platform.loadImageResource("en0a_02"));
      TextureHelper.uploadBitmap(gl, 93, Platform.loadImageResource("en0a_03"));
      TextureHelper.uploadBitmap(gl, 94, Platform.loadImageResource("en0a_04"));
      TextureHelper.uploadBitmap(gl, 95, Platform.loadImageResource("en0a_05"));
      TextureHelper.uploadBitmap(gl, 96, Platform.loadImageResource("en0a_06"));
      TextureHelper.uploadBitmap(gl, 97, Platform.loadImageResource("en0b_01"));
      TextureHelper.uploadBitmap(gl, 98, Platform.loadImageResource("en0b_02"));
      TextureHelper.uploadBitmap(gl, 99, Platform.loadImageResource("en0b_03"));
      TextureHelper.uploadBitmap(gl, 100, Platform.loadImageResource("en0b_04"));
      TextureHelper.uploadBitmap(gl, 101, Platform.loadImageResource("en0c_01"));
      TextureHelper.uploadBitmap(gl, 102, Platform.loadImageResource("en0c_02"));
      TextureHelper.uploadBitmap(gl, 103, Platform.loadImageResource("en0c_03"));
      TextureHelper.uploadBitmap(gl, 104, Platform.loadImageResource("en0c_04"));
      TextureHelper.uploadBitmap(gl, 105, Platform.loadImageResource("en0c_05"));
      TextureHelper.uploadBitmap(gl, 106, Platform.loadImageResource("en0d"));
      TextureHelper.uploadBitmap(gl, 107, Platform.loadImageResource("en0e_01"));
      TextureHelper.uploadBitmap(gl, 108, Platform.loadImageResource("en0e_02"));
      TextureHelper.uploadBitmap(gl, 109, Platform.loadImageResource("en0f_01"));
      TextureHelper.uploadBitmap(gl, 110, Platform.loadImageResource("en0f_02"));
      TextureHelper.uploadBitmap(gl, 111, Platform.loadImageResource("en0f_03"));
      TextureHelper.uploadBitmap(gl, 112, Platform.loadImageResource("en0g_01"));
      TextureHelper.uploadBitmap(gl, 113, Platform.loadImageResource("en0g_02"));
      TextureHelper.uploadBitmap(gl, 114, Platform.loadImageResource("en0g_03"));
      TextureHelper.uploadBitmap(gl, 115, Platform.loadImageResource("en0g_04"));
      TextureHelper.uploadBitmap(gl, 116, Platform.loadImageResource("en0g_05"));
      TextureHelper.uploadBitmap(gl, 117, Platform.loadImageResource("en0g_06"));
      TextureHelper.uploadBitmap(gl, 118, Platform.loadImageResource("en0h_01"));
      TextureHelper.uploadBitmap(gl, 119, Platform.loadImageResource("en0h_02"));
      TextureHelper.uploadBitmap(gl, 120, Platform.loadImageResource("en0h_03"));
      TextureHelper.uploadBitmap(gl, 121, Platform.loadImageResource("en0h_04"));
      TextureHelper.uploadBitmap(gl, 122, Platform.loadImageResource("en0h_05"));
      TextureHelper.uploadBitmap(gl, 123, Platform.loadImageResource("en0h_06"));
      TextureHelper.uploadBitmap(gl, 124, Platform.loadImageResource("en0i_01"));
      TextureHelper.uploadBitmap(gl, 125, Platform.loadImageResource("en0i_02"));
      TextureHelper.uploadBitmap(gl, 32, Platform.loadImageResource("pd_ui_20"));
      // Stage-specific images go into id 83, so only the current stage's image is present, and
      // stage 7 also fills id 84. Any other stage value loads neither.
      int stageNumber = stage;
      TextureHelper.uploadBitmap(gl, 86, Platform.loadImageResource("pd_ui_26"));
      TextureHelper.uploadBitmap(gl, 87, Platform.loadImageResource("pd_ui_27"));
      if (stageNumber == 0) {
         TextureHelper.uploadBitmap(gl, 83, Platform.loadImageResource("pd_ui_21_1"));
      } else if (stageNumber == 1) {
         TextureHelper.uploadBitmap(gl, 83, Platform.loadImageResource("pd_ui_21_2"));
      } else if (stageNumber == 2) {
         TextureHelper.uploadBitmap(gl, 83, Platform.loadImageResource("pd_ui_21_3"));
      } else if (stageNumber == 3) {
         TextureHelper.uploadBitmap(gl, 83, Platform.loadImageResource("pd_ui_21_4"));
      } else if (stageNumber == 4) {
         TextureHelper.uploadBitmap(gl, 83, Platform.loadImageResource("pd_ui_21_5"));
      } else if (stageNumber == 5) {
         TextureHelper.uploadBitmap(gl, 83, Platform.loadImageResource("pd_ui_21_6"));
      } else if (stageNumber == 6) {
         TextureHelper.uploadBitmap(gl, 83, Platform.loadImageResource("pd_ui_21_7"));
      } else if (stageNumber == 7) {
         TextureHelper.uploadBitmap(gl, 83, Platform.loadImageResource("pd_ui_21_8"));
         TextureHelper.uploadBitmap(gl, 84, Platform.loadImageResource("pd_ui_21_9"));
      }

      // loadStage needs the GL context, so stage loading happens here and not in onEnter. The unit
      // calls below require the unit that onStart creates.
      this.world.loadStage(gl, this.stage, this.difficulty);
      this.unit.setAttackStages(equippedWeapons);
      this.unit.reset();
      this.unit.setDifficulty(this.difficulty);
      this.drawOrder = 0;
      this.drawIndex = 0;
      // Both tables are indexed by stage. The fog end for each stage matches the far clip plane in
      // drawFrame's gluPerspective table, so distant geometry is fully fogged where it is clipped,
      // and the two tables must change together.
      float[][] fogColors = new float[][]{{0.0F, 0.0F, 0.0F, 0.0F}, {0.0F, 0.0F, 0.0F, 0.0F}, {0.0F, 0.0F, 0.0F, 0.0F}, {0.0F, 0.0F, 0.0F, 0.0F}, {0.0F, 0.0F, 0.0F, 0.0F}, {0.4F, 0.7F, 0.0F, 0.0F}, {0.1F, 0.1F, 0.1F, 0.0F}, {0.0F, 0.0F, 0.0F, 0.0F}, {0.1F, 0.1F, 0.1F, 0.0F}, {0.1F, 0.1F, 0.1F, 0.0F}};
      float[][] fogRanges = new float[][]{{10.0F, 80.0F}, {40.0F, 110.0F}, {1.0F, 60.0F}, {20.0F, 90.0F}, {82.0F, 170.0F}, {70.0F, 80.0F}, {60.0F, 100.0F}, {90.0F, 150.0F}};
      // With linear fog, the fog factor is (end - distance) / (end - start). For stage 0, which
      // fogs from 10 to 80, a point at distance 45 is half fogged.
      gl.glFogf(GL10.GL_FOG_MODE, GL10.GL_LINEAR);
      gl.glFogfv(GL10.GL_FOG_COLOR, fogColors[this.stage], 0);
      gl.glHint(GL10.GL_FOG_HINT, GL10.GL_DONT_CARE);
      gl.glFogf(GL10.GL_FOG_START, fogRanges[this.stage][0]);
      gl.glFogf(GL10.GL_FOG_END, fogRanges[this.stage][1]);
   }

   @Override
   public final void onStart() {
      this.state = 0;
      this.stateTime = 0;
      this.transitionTimer = 0;
      this.transitionStep = 0;
      this.transitionDuration = 0;
      this.fadeColor = 0;
      this.missionScore = 0;
      this.missionTime = 0;
      this.grade = 0;
      this.rank = 0;
      this.fadeAlpha = 0.0F;
      this.bonus = 0;
      this.pulse = 0.0F;
      this.isBestScore = false;
      this.isBestTime = false;
      this.isBestGrade = false;
      this.menuFade = 0.0F;
      this.scrollOffset = 0.0F;
      this.lastSelected = -1;
      startIntro();
      // screenBounds holds the current view size in pixels. It is rebuilt on each start, so a
      // changed view size is picked up here.
      this.screenBounds = new RectF();
      this.screenBounds.left = 0.0F;
      this.screenBounds.right = Platform.getViewWidth();
      this.screenBounds.top = 0.0F;
      this.screenBounds.bottom = Platform.getViewHeight();
      int buttonHeight = Platform.scaleToView(88);
      int buttonWidth = Platform.scaleToView(88);
      // The stick halves 36 and 37 set up in state 1 are each buttonWidth wide and 2 *
      // buttonHeight tall, starting at the scaled 62 and 281. Their shared centre is therefore at
      // x = 62 + width and y = 281 + height. Keep these constants matched with setState.
      int stickX = Platform.scaleToView(62) + buttonWidth;
      int stickY = buttonHeight + Platform.scaleToView(281);
      this.spriteManager.setStick(stickX, stickY, buttonWidth);
      // pool is created in onEnter, so onEnter must run before onStart.
      this.pool.init();
      GameField.setGame(this);
      GameField.setPool(this.pool);
      GameObject.setGame(this);
      GameObject.setWorld(this.world);
      GameObject.setPool(this.pool);
      GameObject.initMeshes();
      ObjectPool.setWorld(this.world);
      Particle.initMeshTable();
      this.dialog.reset();
      // The unit is created after the hooks are set and is then registered with the pool. Its
      // textures and stage setup come later, in loadTextures.
      this.unit = new PlayerDoll();
      this.pool.setPlayer(this.unit);
      // A new sequence starts empty. helpIndex -1 keeps drawFrame and update from treating any
      // earlier sequence as index 11.
      this.help = new SequenceScene();
      this.helpIndex = -1;
   }

   @Override
   public final void drawFrame(GL10 gl) {
      // Clears colour and depth to opaque black. A 3D pass then runs in every state but 0,
      // followed by the 2D overlay, the touch buttons and the transition panels, drawn in that
      // order so each layer covers the last.
      gl.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
      gl.glClearDepthf(1.0F);
      gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
      // State 0 lasts one update and draws no 3D scene, only the transition panels further down.
      if (this.state == 1 || this.state == 3 || this.state == 4 || this.state == 2 || this.state == 5) {
         gl.glMatrixMode(GL10.GL_PROJECTION);
         gl.glLoadIdentity();
         float aspect = (float)Platform.getViewWidth() / Platform.getViewHeight();
         // Uses a 60 degree vertical field of view with the near plane at 0.1. The far plane comes
         // from the stage's entry in this table.
         GLU.gluPerspective(gl, 60.0F, aspect, 0.1F, (new float[]{80.0F, 110.0F, 60.0F, 90.0F, 170.0F, 80.0F, 100.0F, 150.0F})[this.stage]);
         gl.glMatrixMode(GL10.GL_MODELVIEW);
         gl.glLoadIdentity();
         // The eye sits at the aim position. getFacing() is used as the look direction,
         // added to the eye to get the centre.
         this.camera.copyFrom(this.unit.getAimPosition());
         Vector3 lookDirection = this.unit.getFacing();
         // Flashing takes precedence over knockback. The knockback shake is scaled by
         // getKnockbackForce and applies only outside the menus and the result screen, that is, in
         // states 1 and 5.
         if (this.unit.isFlashing()) {
            this.camera.translate(Platform.randomFloat() * 0.2F - 0.1F, Platform.randomFloat() * 0.2F - 0.1F, Platform.randomFloat() * 0.2F - 0.1F);
         } else if (this.unit.isKnockedBack() && this.state != 3 && this.state != 4 && this.state != 2) {
            this.camera.translate(Platform.randomFloat() * this.unit.getKnockbackForce(), Platform.randomFloat() * this.unit.getKnockbackForce(), Platform.randomFloat() * this.unit.getKnockbackForce());
         }

         Vector3 sway = new Vector3(0.0F, 0.0F, 0.0F);
         // Sway applies only while a transition counts down, as after state 0. The angle in
         // degrees is computed in int as timer * 90 / duration. With duration 30, a timer of 30
         // gives 90 degrees and the full 4 * look.x, and a timer of 14 gives 42 degrees, about
         // 0.67 of it.
         if (this.transitionTimer != 0 && this.transitionStep < 0) {
            sway.x = lookDirection.x * 4.0F * FloatMath.sin((float)Math.toRadians(this.transitionTimer * 90 / this.transitionDuration));
         }

         this.unit.isInvincible();
         float eyeX = this.camera.x + sway.x;
         float eyeY = this.camera.y;
         float eyeZ = this.camera.z + sway.z;
         float centerX = this.camera.x + lookDirection.x;
         float centerY = this.camera.y + lookDirection.y;
         float centerZ = lookDirection.z + this.camera.z;
         // The sway is added to both the eye and the centre, so the view shifts sideways without
         // turning. The up vector is +Y.
         GLU.gluLookAt(gl, eyeX, eyeY, eyeZ, centerX + sway.x, centerY, sway.z + centerZ, 0.0F, 1.0F, 0.0F);
         GameObject.setAngles(this.unit.getYaw(), this.unit.getPitch());
         // The world offset is taken after the shake has been applied, so the world uses the same
         // eye position as the view matrix.
         this.world.setOffset(this.camera);
         // The GL_GEQUAL alpha test drops nearly transparent texels. The 2D pass below uses a
         // lower cutoff.
         gl.glAlphaFunc(GL10.GL_GEQUAL, 0.01F);
         gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
         gl.glEnable(GL10.GL_BLEND);
         gl.glEnable(GL10.GL_ALPHA_TEST);
         gl.glEnable(GL10.GL_DEPTH_TEST);
         gl.glEnable(GL10.GL_CULL_FACE);
         gl.glCullFace(GL10.GL_BACK);
         gl.glEnable(GL10.GL_FOG);
         // The field regions are drawn before the pool's objects, with depth testing, back-face
         // culling and fog all on.
         this.world.drawRegions(gl);
         this.pool.drawAll(gl);
      }

      // The 2D pass uses an orthographic projection with top 0 and bottom equal to the view
      // height, so y grows downward in pixel units, matching toScreenX, toScreenY and the touch
      // regions.
      gl.glMatrixMode(GL10.GL_PROJECTION);
      gl.glLoadIdentity();
      gl.glOrthof(0.0F, Platform.getViewWidth(), Platform.getViewHeight(), 0.0F, -100.0F, 100.0F);
      gl.glMatrixMode(GL10.GL_MODELVIEW);
      gl.glLoadIdentity();
      gl.glDisable(GL10.GL_DEPTH_TEST);
      gl.glDepthMask(false);
      gl.glDisable(GL10.GL_CULL_FACE);
      gl.glAlphaFunc(GL10.GL_GEQUAL, 1.0E-4F);
      gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
      gl.glEnable(GL10.GL_BLEND);
      gl.glEnable(GL10.GL_ALPHA_TEST);
      // MODULATE multiplies each texel by the colour set with glColor4f. The colour set before
      // each draw therefore tints and fades it.
      gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
      // The death menu dims the scene to half black and fades in banner 138 as menuFade falls
      // toward 0.
      if (this.state == 3) {
         gl.glColor4f(0.0F, 0.0F, 0.0F, 0.5F);
         TextureHelper.drawRect(gl, Platform.getViewWidth(), Platform.getViewHeight());
         Platform.getViewWidth();
         Platform.getViewHeight();
         gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F - this.menuFade);
         TextureHelper.drawTextureRegion(gl, 138, toScreenX(181), toScreenY(29), 1, 1, toScreenX(438), toScreenY(74), 438, 74);
      } else if (this.state == 1) {
         // While the unit's punch timer runs, the play view is dimmed by half.
         if (this.unit.getPunchTimer() > 0) {
            gl.glColor4f(0.0F, 0.0F, 0.0F, 0.5F);
            TextureHelper.drawRect(gl, Platform.getViewWidth(), Platform.getViewHeight());
         }

         // The HUD is drawn only while world.hasRemaining() is false. The buttons further down
         // follow the same rule in state 1.
         if (!this.world.hasRemaining()) {
            this.unit.drawHud(gl);
         }

         this.world.drawGauge(gl);
      } else if (this.state == 2) {
         gl.glColor4f(0.0F, 0.0F, 0.0F, 0.5F);
         TextureHelper.drawRect(gl, Platform.getViewWidth(), Platform.getViewHeight());
         if (!this.dialog.isActive()) {
            gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
         } else {
            this.dialog.draw(gl);
         }
      } else if (this.state == 4) {
         // Every result element uses fadeAlpha, so the screen fades in as update raises it. The
         // black backdrop reaches only half opacity.
         int viewWidth = Platform.getViewWidth();
         int viewHeight = Platform.getViewHeight();
         // pulse stays between -1 and 1, so blink runs from 0.5 to 1 and back. It brightens and
         // dims the best-record markers.
         float blink = Math.abs(this.pulse) * 0.5F + 0.5F;
         gl.glColor4f(0.0F, 0.0F, 0.0F, this.fadeAlpha * 0.5F);
         TextureHelper.drawRect(gl, viewWidth, viewHeight);
         gl.glColor4f(1.0F, 1.0F, 1.0F, this.fadeAlpha);
         TextureHelper.drawTextureRegion(gl, 129, toScreenX(249), toScreenY(33), 1, 1, toScreenX(300), toScreenY(66), 300, 66);
         gl.glColor4f(1.0F, 1.0F, 1.0F, this.fadeAlpha);
         TextureHelper.drawTextureRegion(gl, 129, toScreenX(69), toScreenY(125), 1, 69, toScreenX(155), toScreenY(46), 155, 46);
         TextureHelper.drawNumber(gl, 128, this.missionScore, -1, toScreenX(317), toScreenY(134), 24, 36, TextureHelper.ALIGN_TOP | TextureHelper.ALIGN_LEFT);
         if (this.isBestScore) {
            gl.glColor4f(blink, blink, blink, this.fadeAlpha);
            TextureHelper.drawTextureRegion(gl, 129, toScreenX(377), toScreenY(153), 156, 69, toScreenX(148), toScreenY(22), 148, 22);
         }

         gl.glColor4f(1.0F, 1.0F, 1.0F, this.fadeAlpha);
         TextureHelper.drawTextureRegion(gl, 129, toScreenX(69), toScreenY(193), 1, 117, toScreenX(162), toScreenY(46), 162, 46);
         TextureHelper.drawTime(gl, 128, this.missionTime, toScreenX(317), toScreenY(199), TextureHelper.ALIGN_TOP | TextureHelper.ALIGN_LEFT);
         if (this.isBestTime) {
            gl.glColor4f(blink, blink, blink, this.fadeAlpha);
            TextureHelper.drawTextureRegion(gl, 129, toScreenX(449), toScreenY(224), 156, 69, toScreenX(148), toScreenY(22), 148, 22);
         }

         gl.glColor4f(1.0F, 1.0F, 1.0F, this.fadeAlpha);
         TextureHelper.drawTextureRegion(gl, 129, toScreenX(417), toScreenY(401), 1, 165, toScreenX(162), toScreenY(46), 162, 46);
         // The grade picks one of four 142 by 134 cells in texture 129, drawn at the same place.
         switch(this.grade) {
         case 0:
            TextureHelper.drawTextureRegion(gl, 129, toScreenX(577), toScreenY(321), 1, 233, toScreenX(142), toScreenY(134), 142, 134);
            break;
         case 1:
            TextureHelper.drawTextureRegion(gl, 129, toScreenX(577), toScreenY(321), 145, 233, toScreenX(142), toScreenY(134), 142, 134);
            break;
         case 2:
            TextureHelper.drawTextureRegion(gl, 129, toScreenX(577), toScreenY(321), 1, 369, toScreenX(142), toScreenY(134), 142, 134);
            break;
         case 3:
            TextureHelper.drawTextureRegion(gl, 129, toScreenX(577), toScreenY(321), 145, 369, toScreenX(142), toScreenY(134), 142, 134);
         }

         if (this.isBestGrade) {
            gl.glColor4f(blink, blink, blink, this.fadeAlpha);
            TextureHelper.drawTextureRegion(gl, 129, toScreenX(614), toScreenY(428), 156, 69, toScreenX(148), toScreenY(22), 148, 22);
         }

         gl.glColor4f(1.0F, 1.0F, 1.0F, this.fadeAlpha);
         TextureHelper.drawTextureRegion(gl, 129, toScreenX(57), toScreenY(273), 303, 1, toScreenX(186), toScreenY(58), 186, 58);
         TextureHelper.drawTextureRegion(gl, 135, toScreenX(277), toScreenY(290), 405, 337, toScreenX(34), toScreenY(34), 34, 34);
         TextureHelper.drawNumber(gl, 128, this.bonus, -1, toScreenX(315), toScreenY(288), 24, 36, TextureHelper.ALIGN_TOP | TextureHelper.ALIGN_LEFT);
      } else if (this.state == 5) {
         gl.glColor4f(0.0F, 0.0F, 0.0F, 0.5F);
         TextureHelper.drawRect(gl, Platform.getViewWidth(), Platform.getViewHeight());
         this.help.draw(gl);
         // Once the final sequence has finished, the frame is fully black until update switches to
         // screen 4.
         if (this.helpIndex == 11 && this.help.isFinished()) {
            gl.glColor4f(0.0F, 0.0F, 0.0F, 1.0F);
            TextureHelper.drawRect(gl, Platform.getViewWidth(), Platform.getViewHeight());
         }
      }

      // The sprite buttons are drawn with drawFull set to false only during play.
      boolean drawFull = true;
      if (this.state == 1) {
         drawFull = false;
      }

      // The buttons are hidden while the dialog is open, and during play while the world has
      // something remaining.
      if ((this.state != 1 || !this.world.hasRemaining()) && !this.dialog.isActive()) {
         this.spriteManager.drawAll(gl, drawFull);
      }

      // The menu labels are drawn after the buttons so they sit on top of them. The pause labels
      // are hidden while the dialog covers the menu.
      if (this.state == 2) {
         if (!this.dialog.isActive()) {
            TextureHelper.drawTextureRegion(gl, 33, (Platform.getViewWidth() - Platform.scaleToView(162)) / 2, Platform.scaleToView(56), 323, 133, Platform.scaleToView(162), Platform.scaleToView(52), 162, 52);
            TextureHelper.drawTextureRegion(gl, 33, toScreenX(316), toScreenY(151), 323, 187, toScreenX(166), toScreenY(46), 166, 46);
            TextureHelper.drawTextureRegion(gl, 34, toScreenX(316), toScreenY(244), 1, 257, toScreenX(166), toScreenY(46), 166, 46);
            TextureHelper.drawTextureRegion(gl, 33, toScreenX(316), toScreenY(337), 323, 235, toScreenX(166), toScreenY(46), 166, 46);
         }
      } else if (this.state == 3) {
         TextureHelper.drawTextureRegion(gl, 34, toScreenX(317), toScreenY(182), 1, 209, toScreenX(166), toScreenY(46), 166, 46);
         TextureHelper.drawTextureRegion(gl, 33, toScreenX(317), toScreenY(309), 323, 235, toScreenX(166), toScreenY(46), 166, 46);
      }

      // The transition panels use textures 89 and 90 and are drawn last, over everything else, for
      // as long as the timer is positive or the scene is in state 0.
      if (this.transitionTimer > 0 || this.state == 0) {
         drawPanels(gl, 89, 90);
      }

   }

   @Override
   public final void update() {
      boolean rankMatched = true;
      if (this.transitionStep != 0) {
         // Phases 1 and 6 run the intro. Phase 4 counts the timer, phases 2 and 3 drive the
         // slide-in, and phase 5 leaves the scene.
         int phase = getPhase();
         String phaseText = "sutState " + phase;
         Platform.reset();
         String stateText = "sutState state" + this.state;
         Platform.reset();
         if (phase != 1 && phase != 6) {
            if (phase == 4) {
               // After state 0 sets step -2 and timer 30, this reaches 0 in 15 updates. It then
               // clears the phase and starts the stage's help sequence: stages 0 to 7 map to
               // indices 1, 3, 4, 5, 6, 8, 9 and 10. Any other stage starts none.
               this.transitionTimer += this.transitionStep;
               if (this.transitionTimer <= 0) {
                  this.transitionStep = 0;
                  clearPhase();
                  this.transitionStep = 0;
                  switch(this.stage) {
                  case 0:
                     this.startHelp(1);
                     break;
                  case 1:
                     this.startHelp(3);
                     break;
                  case 2:
                     this.startHelp(4);
                     break;
                  case 3:
                     this.startHelp(5);
                     break;
                  case 4:
                     this.startHelp(6);
                     break;
                  case 5:
                     this.startHelp(8);
                     break;
                  case 6:
                     this.startHelp(9);
                     break;
                  case 7:
                     this.startHelp(10);
                  }
               }
            } else if (phase == 2 || phase == 3) {
               // Holding the timer at 1 keeps it positive, so drawFrame keeps drawing the panels
               // while the slide-in runs.
               this.transitionTimer = 1;
               updateSlideIn();
            } else if (phase == 5) {
               // Leaving from the death menu goes to screen 0. Leaving from the results goes to
               // screen 0 on a retry run and to screen 4 after stage 7. Otherwise stage is
               // incremented before screen 3 is shown.
               if (this.state == 3) {
                  setScreen(0);
               } else if (this.state == 4) {
                  for(int stageSlot = 0; stageSlot < 8; ++stageSlot) {
                     int[][] ranks = this.bestGrades;
                     int difficulty = this.difficulty;
                  }

                  if (this.isRetry) {
                     setScreen(0);
                  } else if (this.stage == 7) {
                     setScreen(4);
                  } else {
                     ++this.stage;
                     setScreen(3);
                  }
               }
            }
         } else {
            updateIntro();
         }
      }

      // State 0 lasts a single update. It resets the world, pool, unit and counters, starts a
      // 30-update transition, and enters play.
      if (this.state == 0) {
         this.world.reset();
         this.pool.dispose();
         this.unit.reset();
         this.unit.setDifficulty(this.difficulty);
         this.missionScore = 0;
         this.missionTime = 0;
         this.rank = 0;
         this.transitionStep = -2;
         this.transitionTimer = 30;
         this.transitionDuration = 30;
         this.fadeColor = -16777216;
         this.setState(1);
      } else if (this.state == 3) {
         // menuFade goes from 1.0 to 0 in 40 updates. Math.max clamps it, so the == 0.0F test is
         // reached despite float rounding. Input is ignored until then and while a transition
         // runs.
         this.menuFade = Math.max(0.0F, this.menuFade - 0.025F);
         if (this.transitionStep == 0 && this.menuFade == 0.0F) {
            // Region 0 retries in place, with no transition. Region 2 starts a 60-update slide-out
            // whose phase 5 then calls setScreen(0).
            if (this.spriteManager.isSelected(0)) {
               this.unit.resetState();
               // A retry raises rank by one, up to 9, and zeroes missionScore. missionTime is kept.
               this.rank = Math.min(9, this.rank + 1);
               this.missionScore = 0;
               this.setState(1);
            } else if (this.spriteManager.isSelected(2)) {
               this.transitionStep = 1;
               this.transitionTimer = 0;
               this.transitionDuration = 60;
               this.fadeColor = -16777216;
               startSlideIn();
            }
         }
      } else if (this.state == 1) {
         if (!this.world.isWaiting()) {
            // missionTime counts updates while the field is not waiting, capped at 178200.
            this.missionTime = Math.min(178200, this.missionTime + 1);
            // Pool objects advance only while the field is not waiting, while world.update below
            // runs on every update.
            this.pool.update();
         }

         this.unit.getPosition();
         this.unit.getFacing();
         GameField.preload();
         this.world.update();
         // The finish check comes before the death check, so a unit that dies in the same update
         // the field finishes still clears the stage.
         if (this.world.isFinished()) {
            // The last stage does not go to result state 4. It repeats the scoring from setState(4)
            // inline and then runs help sequence 11, so any change to scoring has to be made in
            // both places.
            if (this.stage == 7) {
               int baseTime = STAGE_TIME_BASE[this.stage];
               int parTime = this.difficulty == 1 ? baseTime + 3600 : baseTime;
               this.missionScore += (3600 - Math.max(0, Math.min(this.missionTime - parTime, 3600))) * 2000 / 3600 + this.unit.getHp() * 1000 / this.unit.getMaxHp();
               int threshold = STAGE_TIME_THRESHOLDS[this.difficulty][this.stage];

               this.grade = 0;
               while (this.grade < 3 && this.missionScore < threshold) {
                  threshold -= 500;
                  ++this.grade;
               }

               switch(this.grade) {
               case 0:
                  this.bonus = BONUS_SCORES[this.difficulty][this.world.getStageIndex()];
                  break;
               case 1:
                  this.bonus = (int)(BONUS_SCORES[this.difficulty][this.world.getStageIndex()] * 0.8F);
                  break;
               case 2:
                  this.bonus = (int)(BONUS_SCORES[this.difficulty][this.world.getStageIndex()] * 0.7F);
                  break;
               case 3:
                  this.bonus = (int)(BONUS_SCORES[this.difficulty][this.world.getStageIndex()] * 0.6F);
               }

               if ((this.score += this.bonus) > 999999999) {
                  this.score = 999999999;
               }

               // This must be read before the max below overwrites the entry. It is true only when
               // an earlier clear stored a nonzero missionScore.
               this.wasCleared = this.bestScores[this.difficulty][this.stage] != 0;
               this.bestScores[this.difficulty][this.stage] = Math.max(this.bestScores[this.difficulty][this.stage], this.missionScore);
               this.bestTimes[this.difficulty][this.stage] = Math.min(this.bestTimes[this.difficulty][this.stage], this.missionTime);
               this.bestGrades[this.difficulty][this.stage] = Math.min(this.bestGrades[this.difficulty][this.stage], this.grade);
               this.pulse = 0.0F;
               this.isBestScore = this.bestScores[this.difficulty][this.stage] == this.missionScore;
               this.isBestTime = this.bestTimes[this.difficulty][this.stage] == this.missionTime;
               // This gives the same result as isBestGrade in setState(4), written as a branch.
               if (this.bestGrades[this.difficulty][this.stage] != this.grade) {
                  rankMatched = false;
               }

               this.isBestGrade = rankMatched;
               this.startHelp(11);
               this.soundPlayer.stopChannel(0);
            } else {
               this.setState(4);
            }
         } else if (this.unit.isDead()) {
            this.setState(3);
         } else if (this.spriteManager.justDown(5)) {
            this.soundPlayer.queuePlay(1, 0);
            this.setState(2);
         }
      } else if (this.state == 2) {
         // While the dialog is active it takes all input. When it closes, the selection is cleared
         // before the menu regions are read again on the next update.
         if (this.dialog.isActive()) {
            this.dialog.update();
            if (!this.dialog.isActive()) {
               this.spriteManager.clearSelection();
            }
         } else if (this.spriteManager.isSelected(0)) {
            this.setState(1);
         } else if (this.spriteManager.isSelected(1)) {
            this.dialog.open(33, 1);
         } else if (this.spriteManager.isSelected(2)) {
            // Leaving from the pause menu goes straight to screen 0, with no transition and no
            // change to the records.
            setScreen(0);
         }
      } else if (this.state == 4) {
         // fadeAlpha reaches 1 in 20 updates. pulse wraps from just above 1 to just below -1, so
         // its absolute value rises and falls in a sawtooth.
         this.fadeAlpha = Math.min(1.0F, this.fadeAlpha + 0.05F);
         this.pulse += 0.05F;
         if (this.pulse > 1.0F) {
            this.pulse -= 2.0F;
         }

         // A tap during the fade-in only completes the fade. A tap after that starts the 60-update
         // slide-out and saves. The transitionStep check stops a second tap from starting it
         // again.
         if (this.spriteManager.justPressed()) {
            if (this.fadeAlpha < 1.0F) {
               this.fadeAlpha = 1.0F;
            } else if (this.transitionStep == 0) {
               this.transitionStep = 1;
               this.transitionTimer = 0;
               this.transitionDuration = 60;
               startSlideIn();
               this.fadeColor = -16777216;
               this.soundPlayer.queuePlay(1, 0);
               // The saved stage is the next one, or stage 6 on difficulty 0 after the last stage.
               // A retry run keeps the saved fields as they are, but save() still runs.
               if (!this.isRetry) {
                  if (this.stage != 7) {
                     this.savedStage = this.stage + 1;
                     this.savedDifficulty = this.difficulty;
                     this.savedTime = 0;
                     this.savedExtra = 0;
                  } else {
                     this.savedStage = 6;
                     this.savedDifficulty = 0;
                     this.savedTime = 0;
                     this.savedExtra = 0;
                  }
               }

               save();
            }
         }
      } else if (this.state == 5 && this.help.isFinished()) {
         if (this.world.isWaiting()) {
            this.world.clearWaiting();
         }

         if (this.helpIndex == 11) {
            setScreen(4);
         } else {
            this.setState(1);
         }

         if (this.helpIndex != 11 && this.helpIndex != 7 && this.helpIndex != 2) {
            int voice = this.unit.getVoice();
            this.soundPlayer.queuePlay(3, voice);
         }
      }

      this.help.update();
   }

   @Override
   public final void onExit() {
   }

   @Override
   public final void onPause() {
      if (this.state == 1) {
         this.setState(2);
      } else if (this.state == 5) {
         SequenceScene sequence = this.help;
         int kind;
         if (sequence.current != null) {
            kind = sequence.current.kind;
         } else {
            kind = -1;
         }

         if (kind == 0) {
            this.help.current.state = 0;
         }
      }

   }
}
