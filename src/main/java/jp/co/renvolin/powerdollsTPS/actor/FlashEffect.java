/*
 * Runs a ranged weapon that fires a SkillEffect shot from the player and animates a muzzle flash.
 * handleInput fires when spriteManager.justDown(1) is true, the gauge is hidden and idleTimer is
 * zero; it then spawns the shot, charges step, and starts flashTimer and idleTimer. update counts
 * these down each tick, fading the flash values and stepping modelIndex through models. draw
 * renders the weapon model, drawEffect renders the additive flash while flashTimer is positive,
 * and recharge refills step or runs the gauge. reset must run before use, since it loads damage,
 * shotCost and the step pool.
 */
package jp.co.renvolin.powerdollsTPS.actor;

import android.util.FloatMath;

import javax.microedition.khronos.opengles.GL10;

import jp.co.renvolin.powerdollsTPS.render.Vector3;
import jp.co.renvolin.powerdollsTPS.sound.Platform;
import jp.co.renvolin.powerdollsTPS.stage.GameProgress;

/**
 * A shot drawn from a 1000-point step pool. Each shot costs shotCost points, and emptying the pool
 * shows the gauge until recharge refills it.
 */
public final class FlashEffect extends Character {
	private float glowScale;
	private int idleTimer2;

	private int flashTimer;
	private int spinAngle;

	private float flashAlphaA;
	private float flashScaleA;
	private float flashAlphaB;
	private float flashScaleB;
	private float bladeAlpha;
	private float bladeScale;
	private float bladeAlphaB;

	private final int startFrame = 0;
    private final int endFrame = 3;
	/**
	 * Weapon model per animation stage: index 0 right after a shot, 1 in the middle of the burst,
	 * 2 at rest. Indexes 0 and 2 show the same model, 44.
	 */
	private final int[] models = { 44, 45, 44 };
	/**
	 * Ticks after firing at which modelIndex advances, summed. With burstFrames 30, idleTimer 28
	 * selects index 1 and idleTimer 16 selects index 2.
	 */
	private final int[] frameDelays = { 2, 12 };
	private int modelIndex = 0;

	private final int spawnCount = 4;
	private final int riseTime = 1000;
	private final int fallTime = 550;
	private final int upgradedCost = 400;
	private final int hitFrames = 5;
	private final int cooldown = 20;
	private final int upgradedDamage = 25;
	private final int burstFrames = 30;

	private final float range = 50.0f;
	private final float turnRate = 0.02f;
	private final int spawnLimit = 6;
	private final float damageScale = 2.0f;

	public FlashEffect() {
	}

	@Override
	public final void resetIdle() {
		// The rest pose is the last entry of models, the same index that update ends a burst on,
		// so an idle weapon and a finished burst look alike.
		modelIndex = models.length - 1;
		idleTimer = 0;
	}

	@Override
	public final void onHitEnd() {
		// intentionally left blank.
	}

	@Override
	public final boolean handleInput() {
		Player player = pool.getPlayer();
        Vector3 playerPosition = player.getPosition();
        Vector3 spawnOffset = new Vector3();
		// The showGauge check blocks firing from the moment the pool is emptied until recharge has
		// run gaugeFrame up to 1000.
		boolean pressed = spriteManager.justDown(1) && !showGauge;

		// idleTimer is zero only once the previous 30-tick burst has run down in update, which
		// sets the fire rate.
		if (pressed && idleTimer == 0) {
			// Knockback and the model reset happen on every accepted press. The shot, sound, flash
			// and cost below wait on a free SkillEffect from the pool.
			player.setKnockback(6, 2.0f);
			modelIndex = 0;
			{
				SkillEffect sprite = pool.acquireSkillEffect();
				boolean spawn = (sprite != null);

				if (spawn) {
					Vector3 velocity = player.getFacing();
					velocity.scale(1.2f);
					// spawn offset relative to the player
					spawnOffset.x = FloatMath.sin(player.getYaw()) * 0.0f + FloatMath.cos(player.getYaw()) * -0.8f;
					spawnOffset.z = FloatMath.cos(player.getYaw()) * 0.0f + FloatMath.sin(player.getYaw()) * -0.8f;

					sprite.reset();
					sprite.setPosition(playerPosition.x + spawnOffset.x, playerPosition.y - 0.2f, playerPosition.z + spawnOffset.z);
					sprite.setVelocity(velocity);
					sprite.setType(4);
					// The shot carries the current damage, which reset sets to 20, or 25 when
					// upgraded.
					sprite.setPower(damage);
					sprite.setRange(5.0f);
					sprite.setTimerLimit(60);
				}

				if (spawn) {
					soundPlayer.queuePlay(2, 3);

                    player.onFire();
                    // initial values of the flash animation
                    flashTimer		= 16;
                    // Random roll angle in degrees that drawEffect uses to rotate the blade quads,
                    // so successive flashes differ.
                    spinAngle		= Platform.randomInRange(0, 360);

                    fillLevel		= 1.0f;
                    flashLevel			= 1.0f;
                    flashScale	= 0.2f;
                    flashAlphaA		= 1.0f;
                    flashScaleA	= 1.0f;
                    flashAlphaB		= 1.0f;
                    flashScaleB	= 1.0f;
                    bladeAlpha	= 0.7f;
                    bladeScale	= 0.1f;
                    bladeAlphaB	= 0.7f;
                    glowScale = 0.1f;
                    // isIdle() reports true only while this is still burstFrames.
                    idleTimer = burstFrames;
                    // Worked example with shotCost 550 from a full pool: 1000 drops to 450, then
                    // 450 drops to -100, which clamps to 0 and starts the gauge. With the upgraded
                    // cost of 400, the third shot empties the pool. A pool already at 0 is not
                    // charged.
                    if (step > 0) {
                            step -= shotCost;
                            if (step < 0) {
                                    step = 0;
                                    showGauge = true;
                                    gaugeFrame = 0;
                            }
                    }

				}
			}
		}
		return pressed;
	}

	@Override
	public final void recharge() {
		// Each call adds 5 points, capped at 1000, so a drained pool refills in 200 calls when no
		// gauge is showing.
		if (!showGauge) {
			step = Math.min(step + 5, 1000);
	    } else {
	        // While the gauge shows, step stays at 0 and gaugeFrame climbs 5 per call. After 200
	        // calls it hits 1000, and only then is the pool restored to full in one step and
	        // firing allowed again.
	        gaugeFrame = Math.min(gaugeFrame + 5, 1000);
	        if (gaugeFrame == 1000) {
	                gaugeFrame = 0;
	                step = 1000;
	                showGauge = false;
	        }
    	}
	}

	@Override
	public final void draw(GL10 gl) {
		if (countdown == 0) {
			// At most two trailing copies are drawn. With counter 1 there is one copy at alpha
			// 0.3; with counter 2 or more there are copies at 0.6 then 0.3. counter indexes
			// shakeOffsets directly, so it must stay within that array.
			int effects = (counter < 2) ? counter : 2;
			Player player = pool.getPlayer();

			// trailing copies with decreasing transparency
			while (effects > 0) {
				gl.glPushMatrix();
		        gl.glScalef(1, 1, 1);
		        gl.glColor4f(1.0f, 1.0f, 1.0f, 0.3f * effects);
				// The trail is pushed along -z when the dash direction is 1 and along +z
				// otherwise, offset by the scaleSteps entry for that copy.
				if (player.getDashDirection() == 1) {
					gl.glTranslatef(0, shakeOffsets[counter - effects] + 0, 0 - scaleSteps[effects]);
				} else {
					gl.glTranslatef(0, shakeOffsets[counter - effects] + 0, 0 + scaleSteps[effects]);
				}
		        meshSide.setTextureId( models[modelIndex] );
		        meshSide.draw(gl);

		        gl.glPopMatrix();

				--effects;
			}

			float offset = shakeOffsets[counter];
			gl.glPushMatrix();
            gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
	        gl.glScalef(1, 1, 1);
	        gl.glTranslatef(0, offset + 0, 0);
	        meshSide.setTextureId( models[modelIndex] );
	        meshSide.draw(gl);

	        gl.glScalef(1, 1, 1);
            gl.glPopMatrix();
		} else {
            // While countdown is running, the weapon is drawn with the fixed texture 58 instead of
            // the animated model, with no trail or shake.
            gl.glPushMatrix();
            gl.glScalef(1, 1, 1);
			gl.glTranslatef(0, 0, 0);
	        meshSide.setTextureId( 58 );
	        meshSide.draw(gl);

	        gl.glScalef(1, 1, 1);
	        gl.glPopMatrix();
		}
	}

	@Override
	public final void reset() {
		super.reset();

		setWeaponType(4);
		idleTimer2 = 0;
		iconId = 3;
		limit = 1000;
		step = 1000;
		lockRange = range;
		aimRate = turnRate;
		damage = 20;
		shotCost = 550;

		// Upgrade state is read only here, so a change in GameProgress takes effect on the next
		// reset: damage 20 becomes 25 and shotCost 550 becomes 400.
		upgraded = GameProgress.isWeaponUpgraded(3);
		if (upgraded) {
			damage = upgradedDamage;
			shotCost = upgradedCost;
		}
		spinAngle = 0;

		flashTimer = 0;

		flashAlphaA = 0.0f;
		flashScaleA = 0.0f;
		flashAlphaB = 0.0f;
		flashScaleB = 0.0f;
		bladeAlpha = 0.0f;
		bladeScale = 0.0f;
		bladeAlphaB = 0.0f;
		glowScale = 0.0f;
	}
	/**
     * Advance animation.
     */
	@Override
	public final void update() {
		// A shot sets flashTimer to 16. Flash parts drop 0.17 per tick and vanish after 6 ticks.
		// Blade alpha 0.7 is gone after 12 ticks, and the blade and glow scales reach 1.0 after 15.
		if (flashTimer > 0.0f) {
			flashTimer = Math.max(flashTimer - 1, 0);
			flashAlphaA = Math.max(flashAlphaA - 0.17f, 0.0f);
			flashScaleA = Math.max(flashScaleA - 0.17f, 0.0f);
			flashAlphaB = Math.max(flashAlphaB - 0.17f, 0.0f);
			flashScaleB = Math.max(flashScaleB - 0.17f, 0.0f);
			bladeAlpha = Math.max(bladeAlpha - 0.0625f, 0.0f);
			bladeScale = Math.min(bladeScale + 0.0625f, 1.0f);
			bladeAlphaB = Math.max(bladeAlphaB - 0.0625f, 0.0f);
			glowScale = Math.min(glowScale + 0.0625f, 1.0f);
		}

		// fillLevel, set to 1.0 by a shot, falls 0.3 per tick: 0.7, 0.4, 0.1, then 0 on the fourth
		// update.
		fillLevel = Math.max(fillLevel - 0.3f, 0.0f);
		// draw goes back to the animated model once this reaches 0.
		countdown = Math.max(countdown - 1, 0);

		if (idleTimer != 0) {
			idleTimer = Math.max(0, idleTimer - 1);
			// pick the model whose accumulated delay has just been reached
			{
				int frameMax = 0;
                for (int deltaIdx = 0; deltaIdx < frameDelays.length; deltaIdx++ ) {
                        // Each pass adds the next delay, so switchAt is 28, then 16. Only an exact
                        // match changes the model, which relies on idleTimer dropping by exactly
                        // one per tick.
                        int switchAt = burstFrames - ( frameMax += frameDelays[deltaIdx] );
                        if ( idleTimer == switchAt ) {
                    	modelIndex = deltaIdx + 1;
                    	break;
                        }
                }
			}
		}
	}

	@Override
	public final void drawOverlay(GL10 gl) {
	}

	@Override
	public final void drawEffect(GL10 gl) {
		// Depth writes are turned off for the blended quads and are not turned back on in this
		// method.
		gl.glDepthMask(false);
		if (flashTimer > 0) {
			// Additive blending makes overlapping flash quads brighten. The normal alpha blend is
			// restored at the end of this branch.
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
			gl.glPushMatrix();

			// The two flash quads draw while flashTimer is 10 to 16, that is, until update has run
			// seven times. The blade quads start once it is below 13, so the two sets overlap at
			// 10 to 12.
			if (flashTimer > 9) {
				gl.glPushMatrix();

				gl.glColor4f(1.0f, 1.0f, 1.0f, flashAlphaA);
				gl.glTranslatef(0.02f, -0.16f, 0.25f);
				gl.glScalef(1.4f * flashScaleA, 1.4f * flashScaleA, 1.4f * flashScaleA);
				meshSide.setTextureId( 30 );
			    meshSide.draw(gl);

			    gl.glPopMatrix();

				gl.glPushMatrix();

				gl.glColor4f(1.0f, 1.0f, 1.0f, flashAlphaB);
				gl.glTranslatef(0.02f, -0.16f, 0.25f);
				gl.glScalef(0.5f * flashScaleB, 0.5f * flashScaleB, 0.5f * flashScaleB);
				meshSide.setTextureId( 139 );

				meshSide.draw(gl);

				gl.glPopMatrix();

			}
			if (flashTimer < 13) {
					gl.glPushMatrix();

					gl.glColor4f(1.0f, 1.0f, 1.0f, bladeAlpha);
					gl.glTranslatef(0.02f, -0.16f, 0.25f);
					gl.glScalef(1.6f * bladeScale, 1.6f * bladeScale, 1.6f * bladeScale);
					// spinAngle / 2 is integer division, giving half the rolled angle rounded
					// down. The second blade quad uses the full angle.
					gl.glRotatef((spinAngle) / 2, 1, 0, 0);
					meshSide.setTextureId( 19 );

				    meshSide.draw(gl);

				    gl.glPopMatrix();

					gl.glPushMatrix();

					gl.glColor4f(1.0f, 1.0f, 1.0f, bladeAlphaB);
					gl.glTranslatef(0.02f, -0.16f, 0.25f);
					gl.glScalef(0.4f * glowScale, 0.4f * glowScale, 0.4f * glowScale);
					gl.glRotatef((spinAngle), 1, 0, 0);
					meshSide.setTextureId( 19 );

					meshSide.draw(gl);

					gl.glPopMatrix();

			}
			gl.glPopMatrix();
	    	gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		}
	}

	@Override
	public final int getLimit() {
		return 4;
	}

	@Override
	public final boolean isIdle() {
		return idleTimer == burstFrames;
	}
}
