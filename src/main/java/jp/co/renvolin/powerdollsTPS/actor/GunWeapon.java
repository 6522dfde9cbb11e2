/*
 * Runs a hitscan gun with an energy gauge. handleInput counts the cooldown in idleTimer down, and
 * when input 1 is pressed with the cooldown at zero and the gauge hidden, it fires: it damages the
 * in-range target, spawns impact, tracer and shell effects, and takes shotCost off the energy in
 * step. recharge refills step, or runs gaugeFrame up to 1000 after a shot has driven step below
 * zero. update decays the muzzle values set at firing and moves the shells, which draw and
 * drawEffect then render.
 */
package jp.co.renvolin.powerdollsTPS.actor;

import javax.microedition.khronos.opengles.GL10;

import jp.co.renvolin.powerdollsTPS.stage.GameProgress;
import jp.co.renvolin.powerdollsTPS.render.Vector3;
import jp.co.renvolin.powerdollsTPS.sound.Platform;

public final class GunWeapon extends Character {

	private final int idleSprite = 62;
	private int animFrame;
	private int flashStage;
	private int spinAngle;
	private float ringAlpha;
	private float ringScale;
	private final int slotCount = 2;
	private final int[] bodySprites = new int[] { 43, 43 };
	private final int[] shellSizes = new int[] { 2, 3 };
	private int shotIndex = 0;

	private final int maxEnergy = 1000;
	private final int reloadMax = 250;
	private final int rechargeStep = 5;
	private final int recoilFrames = 10;
	private final int ejectFrame = 18;
	private final int fireFrame = 25;
	private final float baseLockRange = 50;
	private final float recoilStep = 0.02f;
	private final int burstSize = 4;
	private final float baseScale = 1.0f;

	public GunWeapon() {
		super();
	}

	@Override
	public void reset() {
		super.reset();
	
		setWeaponType(3);
		animFrame = idleSprite;
		iconId = 2;
		limit = maxEnergy;
		step = maxEnergy;
		
		lockRange = baseLockRange;
		aimRate = 0.02f;
		damage = 10;
		spinAngle = 0;
		
		shotCost = reloadMax;
	
		upgraded = GameProgress.isWeaponUpgraded(2);		
		if (upgraded) {
			lockRange = baseLockRange + 10;
			damage = 18;
		}
	}
	
	@Override
	public void resetIdle() {
		shotIndex = bodySprites.length - 1;
		idleTimer = 0;
	}
	
	@Override
	public void onHitEnd() {
	}
	
	@Override
	public boolean isIdle() {
		return idleTimer == fireFrame;
	}
	
	@Override
	public boolean handleInput() {
		Player player = pool.getPlayer();

		Enemy target = player.getTarget();
		float distance = player.getTargetDistance();
		boolean inRange = player.isTargetInRange();

		Vector3 position = player.getPosition();
		Vector3 shotEnd = null;

		idleTimer = Math.max(0, idleTimer - 1);

		// At count 20 flashStage moves to 1; at 10 it returns to 0 and animFrame returns to
		// idleSprite.
		if (idleTimer == 20) {
			flashStage = 1;
		} else if (idleTimer == 10) {
			animFrame = idleSprite;
			flashStage = 0;
		}

		boolean fire = spriteManager.justDown(1) && !showGauge;
		if (fire && idleTimer == 0) {
			int hit = 0;
			player.setKnockback(burstSize, 1.0f);			
			
			if (target != null && inRange) {
				target.takeDamage(damage);
				shotEnd = player.getFacing();
				shotEnd.scale(distance - 0.5f);
				shotEnd.add(player.getAimPosition());
				
				shotEnd.translate(
					(Platform.randomFloat() * 0.1f) - 0.05f,
					(Platform.randomFloat() * 0.1f) - 0.05f,
					(Platform.randomFloat() * 0.1f) - 0.05f);

				hit = 1;
			} else {
				shotEnd = player.getFacing();
				shotEnd.scale(20.0f);
				shotEnd.add(position);
			}

			// Derives the tracer's heading and elevation; for example, dx 4, dz 3 and a rise of 5
			// give a horizontal distance of 5, heading = atan2(3, 4) ≈ 36.9 degrees and pitch =
			// atan2(5, 5) = 45 degrees.
			float dx = shotEnd.x - position.x;
			float dz = shotEnd.z - position.z;
			float horizontalDistance = (float) Math.sqrt((dx * dx) + (dz * dz));
			float heading = (float) Math.atan2(dz, dx);
			float pitch = (float) Math.atan2(shotEnd.y - position.y, horizontalDistance);

			if (hit != 0) {
				Particle particle = pool.acquireParticle();
				if (particle != null) {
					particle.reset();
					particle.setLifetime(6);
					
					particle.enableAdditive();

					particle.setFrame(27);
					particle.setSpin(Platform.randomInRange(0, 359));
					particle.setScale(1.8f);
					particle.setScaleSpeed(0.4f);
					particle.copyPosition(shotEnd);
				}
				
				particle = pool.acquireParticle();
				if (particle != null) {
					particle.reset();
					particle.setLifetime(3);
					particle.enableAdditive();

					particle.setColorRgb(8.0f, 0.6f, 0.2f);
					particle.setFrame(30);
					particle.setScale(6.0f);
					particle.copyPosition(shotEnd);
				}
			}

			// The tracer is a flat non-billboard streak 20 by 0.2, yawed by -heading and tilted by
			// pitch, placed at the player position plus offset with up to 0.1 of jitter per axis.
			Particle particle = pool.acquireParticle();
			if (particle != null) {
				Vector3 offset = player.getFacing();
				offset.scale(10.0f);

				particle.reset();
				particle.setLifetime(10);

				particle.setFrame(30);
				particle.setBillboard(false);
				particle.setColorRgb(0.5f, 0.5f, 0.5f);
				particle.setScaleXYZ(20.0f, 0.2f, 1.0f);
				particle.enableAdditive();
				particle.setMeshIndex(1);

				particle.setYaw((float) Math.toDegrees(-heading));
				particle.setPitch((float) Math.toDegrees(pitch));
				particle.setSpin(90.0f);
				
				float px = 0;
				float py = 0;
				float pz = 0;
				px = position.x + offset.x;
				py = position.y + offset.y;
				pz = position.z + offset.z;
			
				particle.setPosition(px + (Platform.randomFloat() * 0.2f) - 0.1f,
					py + (Platform.randomFloat() * 0.2f) - 0.1f,
					pz + (Platform.randomFloat() * 0.2f) - 0.1f);
				particle.copyVelocity(offset);
			}

			soundPlayer.queuePlay(2, 2);
			player.onFire();
						
			spinAngle = Platform.randomInRange(0, 360);
			fillLevel = 1.0f;
			flashLevel = 1.0f;
			flashScale = 0.2f;
			ringAlpha = 0.4f;
			ringScale = 0.2f;
			
			idleTimer = fireFrame;
			
			// Only a shot that takes step below zero shows the gauge; for example, 200 - 250
			// clamps to 0 and shows it, while 250 - 250 leaves exactly 0 with the gauge hidden.
			if (step > 0) {
				step -= shotCost;
				if (step < 0) {
					step = 0;
					showGauge = true;
					gaugeFrame = 0;
				}
			}

			// Shells use an 8-slot ring: casingTimers holds a life of 60 updates, vxs and vys a
			// random launch speed, and spinSpeeds a per-update spin; the ninth shell overwrites the
			// oldest slot.
			casingTimers[nextCasing] = 60;
			xs[nextCasing] = 0.406f;
			ys[nextCasing] = 0.2f;
			vxs[nextCasing] = 0.03f + (Platform.randomFloat() * 0.04f);
			vys[nextCasing] = 0.06f + (Platform.randomFloat() * 0.04f);
			spins[nextCasing] = Platform.randomFloat() * 360.0f;
			spinSpeeds[nextCasing] = (Platform.randomFloat() * 40.0f) - 20.0f;

			nextCasing = (nextCasing + 1) % 8;
		}

		return fire;
	}

	@Override
	public void recharge() {
		if (!showGauge) {
			step = Math.min(step + rechargeStep, maxEnergy);
		} else {
			gaugeFrame = Math.min(gaugeFrame + rechargeStep, maxEnergy);
			if (gaugeFrame == maxEnergy) {
				gaugeFrame = 0;
				step = maxEnergy;
				showGauge = false;
			}
		}
	}
	
	@Override
	public void update() {		
		if (flashLevel > 0.0f) {
			flashLevel = Math.max(flashLevel - 0.16f, 0.0f);
			flashScale = Math.min(flashScale + 0.05f, 1.0f);
		}
		
		if (ringAlpha > 0.0f) {
			ringAlpha = Math.max(ringAlpha - 0.03f, 0.0f);
			ringScale = Math.min(ringScale + 0.07f, 1.0f);
		}

		fillLevel = Math.max(fillLevel - 0.3f, 0.0f);
		countdown = Math.max(countdown - 1, 0);

		// Live shells lose one life per call, gain 0.01 of downward speed, and move and spin by
		// their stored rates.
		for (int i = 0; i < 8; i++) {
			if (casingTimers[i] > 0) {
				casingTimers[i]--;
				vys[i] -= 0.01f;
				xs[i] += vxs[i];
				ys[i] += vys[i];
				spins[i] += spinSpeeds[i];
			}
		}
	}

	@Override
	public void drawOverlay(GL10 gl) {
	}

	@Override
	public void draw(GL10 gl) {
		float offsetY = 0;
		if (countdown == 0) {
			int offsetCount = Math.min(counter, 2);
			Player player = pool.getPlayer();

			// Up to two faded copies with alpha 0.3 * i are drawn, shifted in z by scaleSteps[i],
			// with the shift's sign set by the player's dash direction.
			for (int i = offsetCount; i > 0; i--) {
				float alpha = 0.3f * i;
				gl.glPushMatrix();
				gl.glScalef(baseScale, baseScale, baseScale);
				gl.glColor4f(1.0f, 1.0f, 1.0f, alpha);
				
				offsetY = shakeOffsets[counter - i];
				if (player.getDashDirection() == 1) {					
					gl.glTranslatef(0.0f, offsetY + 0.0f, 0.0f - scaleSteps[i]);
				} else {
					gl.glTranslatef(0.0f, offsetY + 0.0f, scaleSteps[i] + 0.0f);
				}
				
				meshSide.setTextureId(bodySprites[0]);
				meshSide.draw(gl);
				gl.glPopMatrix();
			}
						
			offsetY = shakeOffsets[counter];

			gl.glPushMatrix();
			gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
			gl.glScalef(baseScale, baseScale, baseScale);
			gl.glTranslatef(0.0f, 0.0f + offsetY, 0.0f);

			meshSide.setTextureId(bodySprites[0]);
			meshSide.draw(gl);
			gl.glScalef(baseScale, baseScale, baseScale);
			gl.glPopMatrix();
			
			gl.glPushMatrix();
			gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

			float sx = baseScale * 1.1f;
			float sy = baseScale * 1.1f;
			float sz = baseScale * 1.1f;
			
			gl.glScalef(sx, sy, sz);
			// Lowers this layer by 0.02 * (1 - fillLevel), so right after a shot it starts level
			// with the body and sinks 0.02 as fillLevel decays.
			gl.glTranslatef(0.01f, offsetY + (-0.02f + 0.02f * fillLevel), 0.0f);
			meshSide.setTextureId(animFrame);
		} else {
			gl.glPushMatrix();
			gl.glScalef(baseScale, baseScale, baseScale);
			gl.glTranslatef(0.0f, 0.0f, 0.0f);
		
			if (phase == 2) {
				meshSide.setTextureId(59);
			} else {
				meshSide.setTextureId(58);
			}
		}

		// Both branches push a matrix and bind a texture; this shared tail draws it and pops that
		// matrix.
		meshSide.draw(gl);
		gl.glScalef(baseScale, baseScale, baseScale);
		gl.glPopMatrix();
	}
	@Override
	public void drawEffect(GL10 gl) {
		gl.glDepthMask(false);

		if (idleTimer > 0) {
			Platform.reset();

			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);

			gl.glPushMatrix();
			// With fireFrame 25, texture 80 shows at counts 24-25 and 81 at 22-23. The texture 30
			// burst shows at 24-25, texture 82 turned by spinAngle / 2 shows down to 16, and the
			// ring shows below 22.
			if (idleTimer > fireFrame - 2) {
				Platform.reset();

				gl.glPushMatrix();
				gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
				gl.glTranslatef(0.01f, 0.22f, 0.23f);
				gl.glScalef(0.5f, 0.5f, 0.5f);
				meshSide.setTextureId(80);
				meshSide.draw(gl);
				gl.glPopMatrix();
			} else if (idleTimer > fireFrame - 4) {
				Platform.reset();

				gl.glPushMatrix();
				gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
				gl.glTranslatef(0.01f, 0.22f, 0.23f);
				gl.glScalef(0.5f, 0.5f, 0.5f);
				meshSide.setTextureId(81);
				meshSide.draw(gl);
				gl.glPopMatrix();
			}

			if (idleTimer > fireFrame - 2) {
				Platform.reset();

				gl.glPushMatrix();
				gl.glColor4f(0.7f, 0.7f, 0.7f, 0.8f * flashLevel);
				gl.glTranslatef(0.03f, 0.2f, 0.21f);
				gl.glScalef(1.0F * flashScale, 1.0F * flashScale, 1.0F * flashScale);
				meshSide.setTextureId(30);
				meshSide.draw(gl);
				gl.glPopMatrix();
			} else if (idleTimer > fireFrame - 10) {
				Platform.reset();

				gl.glPushMatrix();
				gl.glColor4f(1.0f, 1.0f, 1.0f, flashLevel);
				gl.glTranslatef(0.02f, 0.2f, 0.21f);
				gl.glScalef(0.8f * flashScale, 0.8f * flashScale, 0.8f * flashScale);
				gl.glRotatef(spinAngle / 2, 1.0f, 0.0f, 0.0f);
				meshSide.setTextureId(82);
				meshSide.draw(gl);
				gl.glPopMatrix();
			}

			if (idleTimer < fireFrame - 3) {
				Platform.reset();

				gl.glPushMatrix();
				gl.glColor4f(0.5f, 0.5f, 0.5f, ringAlpha);
				gl.glTranslatef(0.02f, 0.2f, 0.21f);
				gl.glScalef(0.8f * ringScale, 0.8f * ringScale, 0.8f * ringScale);
				gl.glRotatef(spinAngle, 1.0f, 0.0f, 0.0f);
				meshSide.setTextureId(82);
				meshSide.draw(gl);
				gl.glPopMatrix();
			}

			gl.glPopMatrix();

			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		}
	}
	
	@Override
	public int getLimit() {
		return -1;
	}	
}
