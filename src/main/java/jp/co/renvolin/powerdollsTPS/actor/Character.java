/*
 * Base actor class that holds per-character combat and HUD state for subclasses, and draws two HUD
 * elements from texture 126: a 108x108 plate and a vertical fill gauge. Most methods are empty
 * hooks or return fixed values, so subclasses supply real behaviour by overriding them. update()
 * returns the gauge, flash, slot and phase fields to their starting values, and also zeroes the
 * static counter that every Character shares. The two gauge draws read step, limit, showGauge and
 * gaugeFrame, so limit must be non-zero before either draw runs.
 */
package jp.co.renvolin.powerdollsTPS.actor;

import javax.microedition.khronos.opengles.GL10;

import jp.co.renvolin.powerdollsTPS.sound.Platform;
import jp.co.renvolin.powerdollsTPS.render.TextureHelper;
import jp.co.renvolin.powerdollsTPS.render.Vector3;

public class Character extends GameObject {
   protected int direction = 1;
   protected Vector3 offset = new Vector3(-0.01F, 0.0F, 0.0F);
   public int lastStep = 0;
   public int iconId;
   protected boolean dead = false;
   /**
    * casingTimers, xs, ys, vxs, vys, spins and spinSpeeds are parallel arrays of eight slots, so
    * one slot index describes one entry across all seven, and update() zeroes every slot of each
    * array together.
    */
   protected int[] casingTimers = new int[8];
   protected float[] xs = new float[8];
   protected float[] ys = new float[8];
   protected float[] vxs = new float[8];
   protected float[] vys = new float[8];
   protected float[] spins = new float[8];
   protected float[] spinSpeeds = new float[8];
   /**
    * Both gauge draws divide by limit, and update() sets it to -1, so it needs a non-zero value
    * again before drawGauge or drawGaugeHighlight is called.
    */
   protected int limit;
   protected int frameLimit;
   protected int frameCount;
   protected int idleTimer;
   protected boolean showGauge;
   protected int gaugeFrame;
   protected float fillLevel;
   protected float flashLevel;
   protected float flashScale;
   protected int nextCasing;
   protected int phase;
   protected int step;
   protected int shotCost;
   protected int countdown;
   public boolean upgraded;
   protected float lockRange;
   protected float aimRate;
   protected int damage;
   /**
    * Static, so a single value is shared by every Character, and an update() call on any instance
    * sets it back to 0.
    */
   public static int counter;
   public static float[] shakeOffsets = new float[]{0.0F, -0.1F, -0.16F, -0.18F, -0.2F, -0.22F, -0.2F, -0.18F, -0.16F, -0.1F};
   public static float[] scaleSteps = new float[]{0.5F, 0.5F, 0.25F};
   protected int weaponType;

   /**
    * Copies a 108x108 source square of texture 126 to (x, y), sized with Platform.scaleToView.
    * Types 0 to 3 pick the square, for example type 3 reads from (53, 179); any other type leaves
    * the source at (0, 0).
    */
   public static void drawPlate(GL10 gl, int x, int y, int type) {
      int srcY = 0;
      int srcX = 0;
      if (type == 0) {
         srcX = 179;
         srcY = 1;
      } else if (type == 1) {
         srcX = 290;
         srcY = 1;
      } else if (type == 2) {
         srcX = 399;
         srcY = 1;
      } else if (type == 3) {
         srcX = 53;
         srcY = 179;
      }

      TextureHelper.drawTextureRegion(gl, 126, x, y, srcX, srcY, Platform.scaleToView(108), Platform.scaleToView(108), 108, 108);
   }

   /**
    * Uses the same four source squares and the same draw call as drawPlate.
    */
   public static void drawPlateAlt(GL10 gl, int x, int y, int type) {
      int srcY = 0;
      int srcX = 0;
      if (type == 0) {
         srcX = 179;
         srcY = 1;
      } else if (type == 1) {
         srcX = 290;
         srcY = 1;
      } else if (type == 2) {
         srcX = 399;
         srcY = 1;
      } else if (type == 3) {
         srcX = 53;
         srcY = 179;
      }

      TextureHelper.drawTextureRegion(gl, 126, x, y, srcX, srcY, Platform.scaleToView(108), Platform.scaleToView(108), 108, 108);
   }

   public void resetIdle() {
      this.idleTimer = 0;
   }

   /**
    * Resets the gauge, flash, slot, phase and countdown state and the shared counter. It leaves
    * step, dead, lockRange, aimRate, damage and weaponType as they are.
    */
   @Override
   public void update() {
      this.limit = -1;
      this.frameLimit = 8;
      this.frameCount = 5;
      this.idleTimer = 0;
      this.showGauge = false;
      this.gaugeFrame = 0;
      this.upgraded = false;
      this.fillLevel = 0.0F;
      this.flashLevel = 0.0F;
      this.flashScale = 0.0F;
      this.nextCasing = 0;

      for(int slot = 0; slot < 8; ++slot) {
         this.casingTimers[slot] = 0;
         this.xs[slot] = 0.0F;
         this.ys[slot] = 0.0F;
         this.vxs[slot] = 0.0F;
         this.vys[slot] = 0.0F;
         this.spins[slot] = 0.0F;
         this.spinSpeeds[slot] = 0.0F;
      }

      this.phase = 0;
      this.countdown = 0;
      counter = 0;
   }

   /**
    * The base version returns null, so a caller that uses the result without an override has to
    * handle null.
    */
   public Vector3 transform(Vector3 vector, float value) {
      return null;
   }

   /**
    * This method and the other empty methods below do nothing in the base class.
    */
   public void onHitEnd() {
   }

   public void onGuardEnd() {
   }

   public void drawOverlay(GL10 gl) {
   }

   public void drawEffect(GL10 gl) {
   }

   public final void setPhase(int phase) {
      this.phase = phase;
   }

   /**
    * Reports the dead flag, which no code in this class sets to true.
    */
   public final boolean isDone() {
      return this.dead;
   }

   public int getKind() {
      return 0;
   }

   public void recharge() {
   }

   public void dispose() {
   }

   /**
    * Returns -1 whatever the limit field holds.
    */
   public int getLimit() {
      return -1;
   }

   /**
    * update() sets countdown back to 0.
    */
   public final void startCountdown() {
      this.countdown = 3;
   }

   public final void fillGauge() {
      this.fillLevel = 1.0F;
   }

   public final float getLockRange() {
      return this.lockRange;
   }

   public final float getAimRate() {
      return this.aimRate;
   }

   /**
    * True only while idleTimer is 0, which resetIdle() and update() both ensure.
    */
   public boolean isIdle() {
      return this.idleTimer == 0;
   }

   public boolean handleInput() {
      return true;
   }

   public void setStep(int step) {
      this.step = step;
   }

   public int getStep() {
      return this.step;
   }

   public boolean isLocked() {
      return false;
   }

   /**
    * Draws the filled part of a bar whose height is step/limit of the full bar: 162 source pixels
    * tall and 16 wide when large, 108 tall and 8 wide otherwise, read at source x 19. When
    * showGauge is set, it draws a second fill sized by gaugeFrame in place of step, in a tint that
    * alternates each frame.
    */
   public final void drawGauge(GL10 gl, int x, boolean large) {
      int screenX = Platform.scaleToView(x);
      if (large) {
         gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
         // The fill is anchored to the bar's bottom. For example, with step 5 and limit 10 the
         // height is 81, the destination y is scaleToView(162 - 81 + 101) = scaleToView(182), and
         // the source y is 162 - 81 + 179 = 260.
         TextureHelper.drawTextureRegion(gl, 126, screenX, Platform.scaleToView(162 - this.step * 162 / this.limit + 101), 19, 162 - this.step * 162 / this.limit + 179, Platform.scaleToView(16), Platform.scaleToView(this.step * 162 / this.limit), 16, this.step * 162 / this.limit);
         if (this.showGauge) {
            // The parity of gaugeFrame switches between a lighter and a darker tint, so the
            // overlay flickers as gaugeFrame counts up.
            if (this.gaugeFrame % 2 == 0) {
               gl.glColor4f(0.6F, 0.6F, 0.2F, 1.0F);
            } else {
               gl.glColor4f(0.4F, 0.3F, 0.1F, 1.0F);
            }

            TextureHelper.drawTextureRegion(gl, 126, screenX, Platform.scaleToView(162 - this.gaugeFrame * 162 / this.limit + 101), 19, 162 - this.gaugeFrame * 162 / this.limit + 179, Platform.scaleToView(16), Platform.scaleToView(this.gaugeFrame * 162 / this.limit), 16, this.gaugeFrame * 162 / this.limit);
         }
      } else {
         gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
         // Small bar. For example, with step 5 and limit 10 the height is 54, the destination y is
         // scaleToView(155), and the source y is 108 - 54 + 359 = 413.
         TextureHelper.drawTextureRegion(gl, 126, screenX, Platform.scaleToView(108 - this.step * 108 / this.limit + 101), 11, 108 - this.step * 108 / this.limit + 359, Platform.scaleToView(8), Platform.scaleToView(this.step * 108 / this.limit), 8, this.step * 108 / this.limit);
         if (this.showGauge) {
            if (this.gaugeFrame % 2 == 0) {
               gl.glColor4f(0.6F, 0.6F, 0.2F, 1.0F);
            } else {
               gl.glColor4f(0.4F, 0.3F, 0.1F, 1.0F);
            }

            TextureHelper.drawTextureRegion(gl, 126, screenX, Platform.scaleToView(108 - this.gaugeFrame * 108 / this.limit + 101), 11, 108 - this.gaugeFrame * 108 / this.limit + 359, Platform.scaleToView(8), Platform.scaleToView(this.gaugeFrame * 108 / this.limit), 8, this.gaugeFrame * 108 / this.limit);
         }
      }

   }

   /**
    * Same geometry and step/gaugeFrame arithmetic as drawGauge, but it reads at source x 1 and
    * flickers between two green tints.
    */
   public final void drawGaugeHighlight(GL10 gl, int x, boolean large) {
      int screenX = Platform.scaleToView(x);
      if (large) {
         gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
         TextureHelper.drawTextureRegion(gl, 126, screenX, Platform.scaleToView(162 - this.step * 162 / this.limit + 101), 1, 162 - this.step * 162 / this.limit + 179, Platform.scaleToView(16), Platform.scaleToView(this.step * 162 / this.limit), 16, this.step * 162 / this.limit);
         if (this.showGauge) {
            if (this.gaugeFrame % 2 == 0) {
               gl.glColor4f(0.2F, 0.8F, 0.2F, 1.0F);
            } else {
               gl.glColor4f(0.1F, 0.5F, 0.1F, 1.0F);
            }

            TextureHelper.drawTextureRegion(gl, 126, screenX, Platform.scaleToView(162 - this.gaugeFrame * 162 / this.limit + 101), 1, 162 - this.gaugeFrame * 162 / this.limit + 179, Platform.scaleToView(16), Platform.scaleToView(this.gaugeFrame * 162 / this.limit), 16, this.gaugeFrame * 162 / this.limit);
         }
      } else {
         gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
         TextureHelper.drawTextureRegion(gl, 126, screenX, Platform.scaleToView(108 - this.step * 108 / this.limit + 101), 1, 108 - this.step * 108 / this.limit + 359, Platform.scaleToView(8), Platform.scaleToView(this.step * 108 / this.limit), 8, this.step * 108 / this.limit);
         if (this.showGauge) {
            if (this.gaugeFrame % 2 == 0) {
               gl.glColor4f(0.2F, 0.8F, 0.2F, 1.0F);
            } else {
               gl.glColor4f(0.1F, 0.5F, 0.1F, 1.0F);
            }

            TextureHelper.drawTextureRegion(gl, 126, screenX, Platform.scaleToView(108 - this.gaugeFrame * 108 / this.limit + 101), 1, 108 - this.gaugeFrame * 108 / this.limit + 359, Platform.scaleToView(8), Platform.scaleToView(this.gaugeFrame * 108 / this.limit), 8, this.gaugeFrame * 108 / this.limit);
         }
      }

   }

   public int getDirection() {
      return this.direction;
   }

   public final int getWeaponType() {
      return this.weaponType;
   }

   public void setWeaponType(int weaponType) {
      this.weaponType = weaponType;
   }

   @Override
   public void draw(GL10 gl) {
   }
}
