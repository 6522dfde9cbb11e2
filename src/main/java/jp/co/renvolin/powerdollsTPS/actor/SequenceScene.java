/*
 * Runs a queue of Commands one at a time. enqueue adds commands in state 1, and begin makes the
 * first one current and picks its panel and frame rows. Each update() moves the current command
 * from state 1 (start) to 2 (waiting) to 0 (done), then advances to the next. draw renders the
 * current command according to its kind. Kind 0 plays a sound on channel 1 and waits for it to
 * end. Kinds 1 to 3 wait for spriteManager.justPressed(). After the last command the scene clears
 * itself and isFinished() turns true.
 */
package jp.co.renvolin.powerdollsTPS.actor;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

import jp.co.renvolin.powerdollsTPS.sound.Config;
import jp.co.renvolin.powerdollsTPS.sound.Platform;
import jp.co.renvolin.powerdollsTPS.render.TextureHelper;

public final class SequenceScene extends Config {
   /**
    * Raw list of Command objects. Once the last command finishes it is replaced by a fresh empty
    * list.
    */
   ArrayList queue;
   private int index;
   Command current;
   private boolean finished;
   private int frameRow;
   private int panelRow;
   private boolean pendingFlag;
   private boolean soundPlaying;
   /**
    * Opacity of the blinking 30x30 icon. update() lowers it and wraps it around, and draw applies
    * it.
    */
   private float alpha;
   /**
    * Each row holds texture, source x, source y, width, height, design x and design y. Rows 7 and
    * 8 are the 454x326 panels, and panelRow picks between them.
    */
   int[][] frameTable = new int[][]{{86, 1, 777, 206, 222, 480, 40}, {86, 1, 329, 206, 222, 480, 40}, {86, 1, 553, 206, 222, 480, 40}, {86, 209, 329, 206, 222, 480, 40}, {86, 209, 553, 206, 222, 480, 40}, {86, 209, 777, 206, 222, 480, 40}, {86, 417, 329, 206, 222, 480, 40}, {86, 1, 1, 454, 326, 33, 1}, {86, 457, 1, 454, 326, 33, 1}};
   /**
    * Columns are source x, source y, width, height, design x and design y on texture 88. A kind 3
    * command's target picks row 0, 1 or 2.
    */
   int[][] spriteTable = new int[][]{{1, 483, 646, 158, 81, 161}, {1, 643, 646, 158, 81, 161}, {1, 803, 646, 158, 81, 161}};
   /**
    * Columns are frameTable row, texture, source x, source y, width and height of a 638x78 strip.
    * A frame value of 7 or 8 selects a panel, and any other value selects a frame. Row 12 holds -1
    * and a zero-sized strip.
    */
   int[][] commandTable = new int[][]{{1, 83, 1, 1, 638, 78}, {7, 83, 1, 81, 638, 78}, {1, 83, 1, 161, 638, 78}, {7, 83, 1, 241, 638, 78}, {1, 83, 1, 321, 638, 78}, {1, 83, 1, 401, 638, 78}, {7, 83, 1, 481, 638, 78}, {3, 83, 1, 561, 638, 78}, {7, 83, 1, 641, 638, 78}, {3, 83, 1, 721, 638, 78}, {8, 83, 1, 801, 638, 78}, {3, 83, 1, 881, 638, 78}, {-1, 83, 0, 0, 0, 0}, {7, 83, 1, 1, 638, 78}, {1, 83, 1, 81, 638, 78}, {8, 83, 1, 161, 638, 78}, {1, 83, 1, 241, 638, 78}, {7, 83, 1, 321, 638, 78}, {1, 83, 1, 401, 638, 78}, {7, 83, 1, 1, 638, 78}, {1, 83, 1, 81, 638, 78}, {1, 83, 1, 161, 638, 78}, {7, 83, 1, 241, 638, 78}, {1, 83, 1, 321, 638, 78}, {1, 83, 1, 1, 638, 78}, {7, 83, 1, 81, 638, 78}, {1, 83, 1, 161, 638, 78}, {7, 83, 1, 241, 638, 78}, {2, 83, 1, 321, 638, 78}, {7, 83, 1, 401, 638, 78}, {2, 83, 1, 1, 638, 78}, {2, 83, 1, 81, 638, 78}, {7, 83, 1, 161, 638, 78}, {2, 83, 1, 241, 638, 78}, {7, 83, 1, 321, 638, 78}, {7, 83, 1, 401, 638, 78}, {7, 83, 1, 481, 638, 78}, {6, 83, 1, 561, 638, 78}, {8, 83, 1, 641, 638, 78}, {6, 83, 1, 721, 638, 78}, {7, 83, 1, 1, 638, 78}, {7, 83, 1, 81, 638, 78}, {7, 83, 1, 161, 638, 78}, {3, 83, 1, 1, 638, 78}, {8, 83, 1, 81, 638, 78}, {3, 83, 1, 161, 638, 78}, {8, 83, 1, 241, 638, 78}, {4, 83, 1, 321, 638, 78}, {8, 83, 1, 401, 638, 78}, {7, 83, 1, 1, 638, 78}, {3, 83, 1, 81, 638, 78}, {3, 83, 1, 161, 638, 78}, {7, 83, 1, 241, 638, 78}, {8, 83, 1, 321, 638, 78}, {4, 83, 1, 401, 638, 78}, {8, 83, 1, 481, 638, 78}, {4, 83, 1, 561, 638, 78}, {4, 83, 1, 641, 638, 78}, {4, 83, 1, 721, 638, 78}, {5, 84, 1, 1, 638, 78}, {7, 84, 1, 81, 638, 78}, {5, 84, 1, 161, 638, 78}, {7, 84, 1, 241, 638, 78}, {5, 84, 1, 321, 638, 78}, {7, 84, 1, 401, 638, 78}};

   /**
    * Maps a design-space x to view pixels, truncating toward zero. For example, a design width of
    * 800 and a view width of 1200 map 100 to 150.
    */
   private static int scaleX(int value) {
      return (int)((float)value / Platform.designWidth * (float)Platform.getViewWidth());
   }

   private static int scaleY(int value) {
      return (int)((float)value / Platform.designHeight * (float)Platform.getViewHeight());
   }

   /**
    * -1 marks panelRow and frameRow as unset.
    */
   public SequenceScene() {
      this.soundPlaying = false;
      this.queue = null;
      this.current = null;
      this.queue = new ArrayList();
      this.index = 0;
      this.finished = false;
      this.panelRow = -1;
      this.frameRow = -1;
      this.pendingFlag = false;
   }

   /**
    * Needs at least one enqueued command, because ArrayList.get(0) throws on an empty list. Both
    * branches set pendingFlag to true.
    */
   public final void begin() {
      if (this.queue != null) {
         this.current = (Command)this.queue.get(0);
         this.panelRow = 7;
         // A sound command's target is a sound id, not a commandTable row, so it keeps the default
         // panel row and takes its duration as the frame row.
         int frame = this.current.kind == 0 ? 7 : this.commandTable[this.current.target][0];
         // For example, target 1 gives commandTable[1][0] = 7, so panelRow becomes 7 and frameRow
         // takes the command's duration. Target 0 gives 1, so frameRow becomes 1 and panelRow
         // stays 7.
         if (frame != 7 && frame != 8) {
            this.frameRow = frame;
            this.pendingFlag = true;
         } else {
            this.panelRow = frame;
            this.frameRow = this.current.duration;
            this.pendingFlag = true;
         }

         this.finished = false;
      }
   }

   /**
    * New commands start in state 1, so the first update() that reaches them runs their start step.
    */
   public final void enqueue(int kind, int target, int value, int duration) {
      Command command = new Command(this);
      command.state = 1;
      command.kind = kind;
      command.target = target;
      command.value = value;
      command.duration = duration;
      this.queue.add(command);
   }

   /**
    * Nothing is drawn while current is null or has kind -1, which is the empty Command left after
    * the queue finishes.
    */
   public final void draw(GL10 gl) {
      int viewWidth = Platform.getViewWidth();
      int viewHeight = Platform.getViewHeight();
      if (this.current != null && this.current.kind != -1) {
         // Kind 3 shows an 800x480 backdrop stretched over the whole view, then the spriteTable
         // row named by target, then a 30x30 icon from texture 83.
         if (this.current.kind == 3) {
            int spriteX = scaleX(this.spriteTable[this.current.target][4]);
            int spriteY = scaleY(this.spriteTable[this.current.target][5]);
            int spriteWidth = scaleX(this.spriteTable[this.current.target][2]);
            int spriteHeight = scaleY(this.spriteTable[this.current.target][3]);
            gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
            TextureHelper.drawTextureRegion(gl, 88, 0, 0, 1, 1, viewWidth, viewHeight, 800, 480);
            TextureHelper.drawTextureRegion(gl, 88, spriteX, spriteY, this.spriteTable[this.current.target][0], this.spriteTable[this.current.target][1], spriteWidth, spriteHeight, this.spriteTable[this.current.target][2], this.spriteTable[this.current.target][3]);
            TextureHelper.drawTextureRegion(gl, 83, scaleX(725), scaleY(425), 793, 1, scaleX(30), scaleY(30), 30, 30);
         } else if (this.current.kind != 0) {
            int frame = this.commandTable[this.current.target][0];
            int texture = this.commandTable[this.current.target][1];
            int srcX = this.commandTable[this.current.target][2];
            int srcY = this.commandTable[this.current.target][3];
            int width = this.commandTable[this.current.target][4];
            int height = this.commandTable[this.current.target][5];
            gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
            // panelRow must be 7 or 8 here, because it selects the panel's source x.
            TextureHelper.drawTextureRegion(gl, 86, scaleX(33), scaleY(1), this.frameTable[this.panelRow][1], 1, scaleX(454), scaleY(326), 454, 326);
            TextureHelper.drawTextureRegion(gl, 87, 0, 0, 1, 1, scaleX(798), scaleY(478), 798, 478);
            int frameX = this.frameTable[this.frameRow][5];
            int frameY = this.frameTable[this.frameRow][6];
            int frameWidth = this.frameTable[this.frameRow][3];
            int frameHeight = this.frameTable[this.frameRow][4];
            // frameRow must be a frameTable row, 0-8.
            TextureHelper.drawTextureRegion(gl, this.frameTable[this.frameRow][0], scaleX(frameX), scaleY(frameY), this.frameTable[this.frameRow][1], this.frameTable[this.frameRow][2], scaleX(frameWidth), scaleY(frameHeight), frameWidth, frameHeight);
            // The label depends on the row's frame group: 1-2, 3-5, 6, or 7-8. Any other value,
            // such as row 12's -1, draws no label.
            switch(frame) {
            case 1:
            case 2:
               TextureHelper.drawTextureRegion(gl, 86, scaleX(49), scaleY(281), 712, 401, scaleX(150), scaleY(30), 150, 30);
               break;
            case 3:
            case 4:
            case 5:
               TextureHelper.drawTextureRegion(gl, 86, scaleX(49), scaleY(281), 712, 433, scaleX(150), scaleY(30), 150, 30);
               break;
            case 6:
               TextureHelper.drawTextureRegion(gl, 86, scaleX(49), scaleY(281), 712, 463, scaleX(150), scaleY(30), 150, 30);
               break;
            case 7:
            case 8:
               TextureHelper.drawTextureRegion(gl, 86, scaleX(49), scaleY(281), 722, 369, scaleX(140), scaleY(30), 140, 30);
            }

            // Row 0 of frameTable is drawn every time, on top of whichever frame frameRow chose.
            frameX = this.frameTable[0][5];
            frameY = this.frameTable[0][6];
            frameWidth = this.frameTable[0][3];
            frameHeight = this.frameTable[0][4];
            TextureHelper.drawTextureRegion(gl, this.frameTable[0][0], scaleX(frameX), scaleY(frameY), this.frameTable[0][1], this.frameTable[0][2], scaleX(frameWidth), scaleY(frameHeight), frameWidth, frameHeight);
            // The command's own 638x78 strip from commandTable goes at design (81, 345).
            TextureHelper.drawTextureRegion(gl, texture, scaleX(81), scaleY(345), srcX, srcY, scaleX(width), scaleY(height), width, height);
            // Only the icon that follows is blended with alpha. The colour is reset to opaque
            // white on the next draw.
            gl.glColor4f(1.0F, 1.0F, 1.0F, this.alpha);
            TextureHelper.drawTextureRegion(gl, 86, scaleX(725), scaleY(425), 864, 369, scaleX(30), scaleY(30), 30, 30);
            // A non-zero value dims the whole view to 60% black and draws a 246x302 image from
            // texture 86 over it.
            if (this.current.value != 0) {
               gl.glColor4f(0.0F, 0.0F, 0.0F, 0.6F);
               TextureHelper.drawRect(gl, Platform.getViewWidth(), Platform.getViewHeight());
               gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
               TextureHelper.drawTextureRegion(gl, 86, scaleX(273), scaleY(9), 417, 533, scaleX(246), scaleY(302), 246, 302);
            }
         } else if (this.current.value == 2) {
            gl.glColor4f(0.0F, 0.0F, 0.0F, 1.0F);
            TextureHelper.drawRect(gl, Platform.getViewWidth(), Platform.getViewHeight());
         }
      }

   }

   public final boolean isFinished() {
      return this.finished;
   }

   /**
    * Does nothing until begin has set current and at least one command is queued.
    */
   public final void update() {
      if (this.current != null && this.queue.size() != 0) {
         // Alpha drops by 0.05 per update and jumps back to 1 once it reaches 0, so the icon
         // blinks about every 20 updates.
         this.alpha = Math.max(0.0F, this.alpha - 0.05F);
         if (this.alpha <= 0.0F) {
            this.alpha = 1.0F;
         }

         // A finished command hands over to the next one. The new command's start step runs on the
         // following update, not this one.
         if (this.current.state == 0) {
            ++this.index;
            if (this.index < this.queue.size()) {
               this.current = (Command)this.queue.get(this.index);
            } else {
               // After the last command, the scene returns to its constructed state and flags
               // finished.
               this.finished = true;
               this.panelRow = -1;
               this.soundPlaying = false;
               this.queue = null;
               // The fresh Command has kind -1, so draw shows nothing. The new queue is empty, so
               // update's guard stops all work until more commands are enqueued and begin is
               // called again.
               this.current = new Command(this);
               this.queue = new ArrayList();
               this.index = 0;
               this.panelRow = -1;
               this.frameRow = -1;
               this.pendingFlag = false;
            }
         } else if (this.current.state == 1) {
            if (this.current.kind == 0) {
               // A sound command whose target is -1 plays nothing and completes at once.
               if (this.current.target != -1) {
                  soundPlayer.queuePlay(1, this.current.target);
                  this.current.state = 2;
               } else {
                  this.current.state = 0;
               }

               // A duration other than -1 replaces frameRow, as it does for kind 1 below.
               if (this.current.duration != -1) {
                  this.frameRow = this.current.duration;
               }
            } else if (this.current.kind == 1) {
               this.current.state = 2;
               // Restarting alpha at 1 makes each kind 1 command's icon begin fully visible.
               this.alpha = 1.0F;
               int frame = this.commandTable[this.current.target][0];
               // Same row choice as begin, except that a non-panel row clears pendingFlag here.
               if (frame != 7 && frame != 8) {
                  this.frameRow = frame;
                  this.pendingFlag = false;
               } else {
                  this.panelRow = frame;
                  this.pendingFlag = true;
               }

               if (this.current.duration != -1) {
                  this.frameRow = this.current.duration;
               }
            } else if (this.current.kind == 2) {
               this.current.state = 2;
            } else if (this.current.kind == 3) {
               this.current.state = 2;
            }
         } else if (this.current.state == 2) {
            if (this.current.kind == 0) {
               String message = "soundManagerqq    " + soundPlayer.isChannelPlaying(1);
               Platform.reset();
               String soundMessage = "soundManagerqq    isSound  " + this.soundPlaying;
               Platform.reset();
               // soundPlaying records that channel 1 has been seen playing. The command ends only
               // when the channel stops after that, so a sound that has not started yet does not
               // end it early.
               if (!soundPlayer.isChannelPlaying(1)) {
                  if (this.soundPlaying) {
                     this.current.state = 0;
                     this.soundPlaying = false;
                  }
               } else {
                  this.soundPlaying = true;
               }
            } else if (this.current.kind != 1 && this.current.kind != 3) {
               // Kind 2 ends on a press, and the press also queues sound 0 on channel 1.
               if (this.current.kind == 2 && spriteManager.justPressed()) {
                  soundPlayer.queuePlay(1, 0);
                  this.current.state = 0;
               }
            } else if (spriteManager.justPressed()) {
               soundPlayer.queuePlay(1, 0);
               this.current.state = 0;
            }
         }

      }
   }
}
