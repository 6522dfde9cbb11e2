/*
 * Runs a melee slash. A fresh press of button 2 starts a 54-tick swing if step uses remain. When
 * idleTimer reaches 38, after 16 updates, the hit spawns a SkillEffect and a billboard Particle at
 * the player's aim position. update counts idleTimer down, moves frameIndex through the sequence
 * chosen by setWeaponType, fades the glow, advances the flash, and clears the attack state at 0.
 * draw renders the current swing frame plus additive flash and glow quads. setWeaponType must run
 * before resetIdle, draw or update, since frames and frameDelays start out null.
 */
package jp.co.renvolin.powerdollsTPS.actor;

import javax.microedition.khronos.opengles.GL10;

import jp.co.renvolin.powerdollsTPS.render.Vector3;
import jp.co.renvolin.powerdollsTPS.sound.Platform;

public final class SlashAttack extends Character {
	private int[] frames;				// chosen by setWeaponType()
	private int[] frameDelays;			// chosen by setWeaponType()
	private boolean attacking;
	private int timer;
	private float glowAlpha;
	private float glowScale;
	private float flashTime;
	private boolean flashing;

	private final int frameIdxNone = 0;

	private final int maxFrame = 4;
	/**
	 * The swing goes out through 51 to 57 and back. Because swingDelays sums to 52, the last
	 * frame, 51 again, is reached at idleTimer 2.
	 */
	private final int[] swingFrames = { 51, 52, 53, 54, 55, 56, 57, 56, 55, 54, 53, 52, 51 };
	/**
	 * Frame 57 is held for 30 ticks, from idleTimer 42 down to 13, which covers the hit at
	 * idleTimer 38.
	 */
	private final int[] swingDelays = { 2, 2, 2, 2, 2, 2, 30, 2, 2, 2, 2, 2 };
	private final int[] slashFrames = { 51, 52, 53, 54, 55, 56, 57, 56, 55, 54, 53, 52, 51, 58 };		// used for state 4
	/**
	 * Same 52-tick total as swingDelays, but faster after the hold, with 1-tick steps at idleTimer
	 * 9 and 8. A 13th entry ends on frame 58 at idleTimer 2.
	 */
	private final int[] slashDelays = { 2, 2, 2, 2, 2, 2, 30, 2, 1, 1, 2, 2, 2 };

	private final int damageFrames = 6;
	private int frameIndex = 0;
	private final int startFrame = 5;
	private final int range = 50;

	private final int reach = 54;
	private final int hitFrame = 7;
	private final float speed4 = 3.0f;

	protected Vector3[] hitBoxes = {
			new Vector3(-0.01f, 0.02f, -0.11f),
			new Vector3(-0.01f, 0.03f, -0.12f)
	};
	/**
	 * getDirection returns the first entry, 1.
	 */
	protected int[] damageTable = {1, -1};


	public SlashAttack() {
	}

	@Override
	public final void resetIdle() {
		// Needs frames chosen by setWeaponType first, and points at the last frame of the sequence.
		frameIndex = frames.length - 1;
		idleTimer = 0;
	}

	@Override
	public final void onHitEnd() {
		// intentionally left blank.
	}

	@Override
	public final boolean handleInput() {
        Player player = pool.getPlayer();
		Vector3 aimPosition = player.getAimPosition();

		boolean canCancel = false;
		// Starting needs a press, at least one remaining use and no swing already running. Each
		// start uses one step, so reset allows five.
		if (spriteManager.justDown(2) && step > 0 && !attacking) {
			String aLog = "aaaaaaaaaaaaaaaaa x:" + aimPosition.x + "  z" + aimPosition.z + "  y" + aimPosition.y;
			canCancel = true;

			Platform.reset();
			attacking = true;
			frameIndex = 0;
			// idleTimer is set to reach, 54, and every frame change and the hit are timed by
			// counting it down.
			idleTimer = reach;
			int index = Platform.randomInRange(10, 12);
			soundPlayer.queuePlay(3, index);

			step--;
		}
		// The hit fires when idleTimer equals 38, sixteen decrements after the start, while frame
		// 57 is held.
		if (attacking && idleTimer == 38) {
			player.setKnockback(7, 3.0f);

			player.getAimPosition();
			player.getAimOrigin();
			player.getHitRay();
			Player.prepare();
			flashTime = 0.0f;
			flashing = true;

			Vector3 position = player.getFacing();
			position.scale(120.0f);
			position.add(aimPosition);
			SkillEffect sprite = pool.acquireSkillEffect();
			// Sprite and billboard come from the pool and may be null, and each effect is skipped on
			// its own.
			if (sprite != null) {
				Vector3 velocity = player.getFacing();
				velocity.scale(1.2f);

				sprite.reset();
				sprite.copyPosition(aimPosition);
				sprite.setVelocity(velocity);
				sprite.setType(6);
				// The hit effect is type 6 with fixed power 50 and range 16, whatever this
				// weapon's damage field holds.
				sprite.setPower(50);
				sprite.setRange(16.f);
				sprite.setTimerLimit(120);
			}

			float dx = position.x - aimPosition.x;
			float dy = position.y - aimPosition.y;
			float dz = position.z - aimPosition.z;
			float xz = (float)Math.sqrt(dx * dx + dz * dz);
			float heading = (float)Math.atan2(dz, dx);
			float pitch = (float)Math.atan2(dy, xz);

			Particle billboard = pool.acquireParticle();
			if (billboard != null) {
				billboard.reset();
				// A 12-tick billboard of frame 69 at the aim point, starting at scale 1x2x2 and
				// fading out.
				billboard.setLifetime(12);
				billboard.setFrame( 69);
				billboard.setBillboard(true);
				billboard.setColorRgba(1.0f, 1.0f, 1.0f, 1.0f);
				billboard.setFadeOut(true);
				billboard.setScaleXYZ(1.0f, 2.0f, 2.0f);
				billboard.setScaleSpeedXYZ(0.0f, 0.1f, 0.1f);
				billboard.setMeshIndex(0);
				billboard.copyPosition(aimPosition);
			}

			soundPlayer.queuePlay(2, 4);

			// Starts the glow quad that draw shows and update fades. glowAlpha 1.0 falls to 0
			// after 8 updates.
			glowAlpha = 1.0f;
			glowScale = 1.5f;
		}
		// True only on the call that starts a swing; the hit at idleTimer 38 does not set it.
		return canCancel;
	}

	public final boolean isAttacking() {
		return attacking;
	}


	@Override
	public final void setWeaponType(int state) {

		weaponType = state;

		frames = null;
		frameDelays = null;

		// Only state 4 uses the slash sequence. Every other value falls back to the swing
		// sequence, so frames is non-null after this call.
		if (weaponType == 4) {
			frames = slashFrames;
			frameDelays = slashDelays;
		}
		else {
			frames = swingFrames;
			frameDelays = swingDelays;
		}
	}

	@Override
	public final void draw(GL10 gl) {
		gl.glPushMatrix();
        gl.glScalef(1, 1, 1);

        meshSide.setTextureId( frames[frameIndex]);
        meshSide.draw(gl);

        gl.glScalef(1, 1, 1);
        gl.glPopMatrix();

        gl.glPushMatrix();
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);	// additive blending for the effects

		// The impact flash shows textures 71, 72 and 73 for three ticks each as update adds 1 to
		// flashTime, and stops drawing at 9.
		if (flashing && flashTime < 9.0f) {
			gl.glPushMatrix();
			if (flashTime < 3.0f) {
				gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
				meshSide.setTextureId( 71);
			}
			else if (flashTime < 6.0f) {
				gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
				meshSide.setTextureId( 72);
			}
			else if (flashTime < 9.0f) {
				gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
				meshSide.setTextureId( 73);
			}
		gl.glTranslatef(-0.07f, -0.25f, 0.f);
		gl.glScalef(1.5f, 1.5f, 1.5f);
		meshSide.draw(gl);

		gl.glPopMatrix();
		}

		if (flashing) {
			gl.glPushMatrix();
			gl.glTranslatef(-0.01f, 0.22f, 0.11f);					// set a slash effect position
			gl.glColor4f(1.0f, 1.0f, 1.0f, glowAlpha);				// set a slash effect transparency
			gl.glScalef(glowScale, glowScale, glowScale);
			meshSide.setTextureId( 70);
			meshSide.draw(gl);
			gl.glPopMatrix();
		}

		gl.glPopMatrix();
		// Restores the normal alpha blend for whatever draws next.
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
	}

	@Override
	public final void reset() {
		super.reset();

		iconId = 0;
		step = 5;

		// internal use
		attacking = false;
		timer = 0;
		glowAlpha = 0.0f;
		glowScale = 0.0f;
		flashTime = 0.0f;
		flashing = false;
	}
	@Override
	public final void update() {
		// While the player's punch timer is non-zero, the whole animation, including idleTimer, is
		// frozen. The swing and hit are delayed rather than skipped.
		if (pool.getPlayer().getPunchTimer() != 0) return;

		if (glowAlpha > 0.0f) {
			glowAlpha = Math.max(glowAlpha - (1.0f / 8.0f), 0.0f);
			// Starting from 1.5, the first update already clamps glowScale to 1.0, where it stays.
			glowScale = Math.min(glowScale + (1.0f / 12.5f), 1.0f);
		}
		if (flashing) {
			flashTime += 1.0f;
		}

		if (idleTimer != 0) {
			idleTimer = Math.max(0, idleTimer - 1);
			// pick the frame whose accumulated delay has just been reached
			{
				int frameMax = 0;
                for (int deltaIdx = 0; deltaIdx < frameDelays.length; deltaIdx++ ) {
                        // frameEnd runs 52, 50 and so on down to 2 as each pass adds the next
                        // delay. frameIndex becomes deltaIdx + 1 only on an exact match.
                        int frameEnd = reach - ( frameMax += frameDelays[deltaIdx] );
                        if ( idleTimer == frameEnd ) {
                    	frameIndex = deltaIdx + 1;
                    	break;
                        }
                }
			}
		}

		if (attacking) {
			timer++;
		}
		// When the countdown ends the swing state clears, which lets handleInput accept the next
		// press.
		if (idleTimer == 0) {
			flashing = false;
			attacking = false;
			timer = 0;
		}
	}
	@Override
	public final void setStep(int steps) {
		step = steps;
	}

	@Override
	public final void drawOverlay(GL10 gl) {
		// Depth writes end up enabled after this call.
		gl.glDepthMask(false);
		gl.glDepthMask(true);
	}

	@Override
	public final void drawEffect(GL10 gl) {
	}

	@Override
	public final int getLimit() {
		return 0;
	}
	@Override
	public final int getStep() {
		return step;
	}
	@Override
	public final int getDirection() {
		return damageTable[0];
	}
}
