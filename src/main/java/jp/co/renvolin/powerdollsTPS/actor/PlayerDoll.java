/*
 * The player-controlled doll, advanced once per frame by update(). Each frame counts down timers,
 * steers facing toward route points, reads stick and look input through updateMovement(), moves by
 * dash step, scripted jump arc or gravity with floor sliding, then rebuilds the cape strip and
 * places the camera. The dash gauge, dashGauge, refills by 22 per frame up to 1000, and
 * both a dash and a special-skill trigger spend 1000. draw() renders the body with the pose of
 * whichever of reloadSkill, specialSkill or mainWeapon is active, and drawHud() paints the 2D
 * overlay from the same state. reset() allocates the cape buffers and picks the weapons, so it has
 * to run before update() or draw() rely on them.
 */
package jp.co.renvolin.powerdollsTPS.actor;

import android.util.FloatMath;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

import jp.co.renvolin.powerdollsTPS.stage.GameProgress;
import jp.co.renvolin.powerdollsTPS.render.AngleUtil;
import jp.co.renvolin.powerdollsTPS.render.TextureHelper;
import jp.co.renvolin.powerdollsTPS.render.Vector3;
import jp.co.renvolin.powerdollsTPS.sound.Platform;

/**
 * The player's controllable Doll character.
 * Extends Player with player-specific handling:
 * - stick movement and camera turning
 * - evasion dash that consumes the gauge
 * - switching between the two equipped weapons
 * - polygon cape animation
 * - HUD rendering (HP bar, gauges, weapon icons)
 */
public final class PlayerDoll extends Player {

	final int capacity = 250;

	private int rate = 4;

	// Weapons
	GunTurret pistol = new GunTurret();
	/**
	 * Together with pistol, these are the four weapons that reset() chooses from using
	 * attackStages values 0 to 3. While specialSkill or reloadSkill is active, it takes over the
	 * pose, movement and spring direction from the main weapon.
	 */
	MissileTurret rifle = new MissileTurret();
	GunWeapon shotgun = new GunWeapon();
	FlashEffect launcher = new FlashEffect();
	SwingWeapon specialSkill = new SwingWeapon();
	SlashAttack reloadSkill = new SlashAttack();

	/** Icon ids of the main and the sub weapon. */
	int iconA = 0;
	/**
	 * Both icon ids are set once in reset(). switchWeapons() swaps the weapons but not these
	 * ids, and drawHud() uses activePanel to decide which icon is dimmed.
	 */
	int iconB = 0;

	private int[] weaponSlots = new int[2];

	// Animation started when the reload skill triggers
	Animation reloadAnimation = new Animation();

	private int slotIndex = 0;

	// Voice ids
	private int[] shootSounds = { 13, 14, 15 };
	/**
	 * Each voice array holds three alternatives. Callers pick one by passing the index range 0 to
	 * length - 1 to Platform.randomInRange.
	 */
	private int[] fireSounds = { 16, 17, 18 };
	private int[] idleSounds = { 1, 2, 3 };
	private int[] hurtSounds = { 4, 5, 6 };
	private int[] dashSounds = { 7, 8, 9 };
	private int[] jumpSounds = { 10, 11, 12 };
	private int[] voiceSounds = { 22, 23, 24 };
	private int[] deathSounds = { 25, 26, 27 };
	private int[] reloadSoundIds = { 19, 20, 21 };

	/**
	 * Set to 30 when the reload skill activates and counted down to 0 in update(). getPunchTimer()
	 * exposes it.
	 */
	private int cooldown;
	/**
	 * When true, movement is scaled by 0.3 and takeHit() starts a short cooldown without
	 * taking hp. Only reset() assigns it in this class.
	 */
	private boolean slowed;
	/**
	 * True for the length of a dash. isInvincible() reports it, and it switches update() from
	 * floor sliding to dash steps.
	 */
	private boolean dashing;

	/**
	 * Returns one of the three dash voice ids, chosen at random.
	 */
	private int pickDashSound() {
		return dashSounds[Platform.randomInRange(0, dashSounds.length - 1)];
	}

	// Scales a design x coordinate to the current view width
	private static int toScreenX(int designX) {
		// The float division keeps the fraction before scaling, and the cast truncates the result.
		// A design x equal to half of designWidth maps to half the view width.
		return (int) ((float) designX / Platform.designWidth
				* Platform.getViewWidth());
	}

	// Scales a design y coordinate to the current view height
	private static int toScreenY(int designY) {
		return (int) ((float) designY / Platform.designHeight
				* Platform.getViewHeight());
	}

	@Override
	public final int getPunchTimer() {
		// Reports the post-reload cooldown that update() counts down.
		return cooldown;
	}

	@Override
	public final boolean isInvincible() {
		return dashing;
	}

	@Override
	public final int getDashDirection() {
		// Returns dashDirection: 1 after a key-37 dash, and 0 after a key-36 dash or after
		// reset().
		return dashDirection;
	}

	@Override
	public final int getIdleVoice() {
		// Returns a random id from idleSounds.
		return idleSounds[Platform.randomInRange(0, idleSounds.length - 1)];
	}

	@Override
	public final int getVoice() {
		// Returns a random id from voiceSounds.
		return voiceSounds[Platform.randomInRange(0, voiceSounds.length - 1)];
	}

	// Dash (evasion step) state
	private int dashDirection;
	/**
	 * dashFrame counts up to dashDuration (10) in update(). dashAngle starts at plus or minus 12
	 * and updateCamera() eases it back to 0. dashLocked keeps isReadyToAttack() false until the
	 * dash ends.
	 */
	private int dashFrame;
	private int dashDuration;
	private int dashAngle;
	private boolean dashLocked;

	@Override
	public final void updateMovement() {

		// Halves the vertical look input and flips its sign while facing back, so looking up stays
		// up on screen.
		var pitchSign = 0.5f;
		if (isLookInverted()) {
			pitchSign = -0.5f;
		}

		// getStickX feeds the forward axis and getStickY the strafe axis of the velocity formula
		// below.
		var inputForwardDown = spriteManager.getStickX();
		var inputStrafeDown = spriteManager.getStickY();

		// With a getLookSensitivity() of 1, each unit of look input adds 0.001 radians per frame to
		// the turn speed.
		var speedMod = 0.0005f + getLookSensitivity() * 0.0005f;

		// Turn with angular velocity, damped when there is no turn input
		if (spriteManager.getDragDeltaX() != 0.0f) {
			turnVelocity += spriteManager.getDragDeltaX() * speedMod;
		} else if (spriteManager.isDragging()) {
			// Holding the look control with no deflection damps the turn faster (0.6) than letting
			// go (0.85), so rotation stops sooner.
			turnVelocity *= 0.6f;
		} else {
			turnVelocity *= 0.85f;
		}

		if (spriteManager.getDragDeltaY() != 0.0f) {
			pitchVelocity = pitchSign * (-speedMod * spriteManager.getDragDeltaY()) + pitchVelocity;
		} else if (spriteManager.isDragging()) {
			pitchVelocity *= 0.6f;
		} else {
			pitchVelocity *= 0.85f;
		}

		// Caps the turn rate at 0.5 radians per frame, so accumulated look input cannot spin the
		// view without limit.
		turnVelocity = Math.max(-0.5f, Math.min(0.5f, turnVelocity));
		pitchVelocity = Math.max(-0.5f, Math.min(0.5f, pitchVelocity));

		yaw += turnVelocity;
		pitch += pitchVelocity;
		// Pitch stays within plus or minus 30 degrees. updateCamera() relies on this: abs(pitch) /
		// 30 degrees then stays in 0..1.
		pitch = (float) Math.max(Math.toRadians(-30.0), Math.min(Math.toRadians(30.0), pitch));

		// During a scripted jump, stick movement, jumping and dashing are ignored, because
		// update() drives the position along the arc instead.
		if (!scripted) {
			// No stick movement while a skill is running
			if (reloadSkill.isAttacking() || specialSkill.isCharged()) {
				inputStrafeDown = 0.0f;
				inputForwardDown = 0.0f;
			}

			// Rotates the stick by yaw and scales it by 0.3. At yaw 0, forward input f gives
			// velocity (0, _, 0.3f), and strafe input s gives x = -0.3s.
			velocity.x = (FloatMath.sin(yaw) * -inputForwardDown
					+ FloatMath.cos(yaw) * -inputStrafeDown) * 0.3f;
			velocity.z = (-inputStrafeDown * FloatMath.sin(yaw)
					+ inputForwardDown * FloatMath.cos(yaw)) * 0.3f;

			// specialSkill is checked first, so its transform wins whenever both it and the main
			// weapon report done.
			if (specialSkill.isDone()) {
				velocity = specialSkill.transform(velocity, yaw);
			} else if (mainWeapon.isDone()) {
				velocity = mainWeapon.transform(velocity, yaw);
			}

			// Start the scripted jump
			if (spriteManager.justDown(0) && airFrames < 2
					&& !reloadSkill.isAttacking() && jumpPointFound) {
				// Clearing jumpPointFound consumes the jump point found by update(). update() then
				// interpolates from startPosition to endPosition over 60 frames. The jump is only
				// allowed within 2 frames of leaving the ground.
				jumpPointFound = false;
				scripted = true;
				scriptFrame = 0;
				scriptLength = 60;
			}

			// Short press of key 37 or 36 dashes to one side
			if (spriteManager.justUp(37)
					&& spriteManager.getAge(37) < 20) {
				// A dash needs a full gauge. dashGauge is capped at 1000 and a dash costs 1000, so
				// it takes about 46 frames of refill at 22 per frame (1000 / 22 = 45.5) before the
				// next dash.
				if (!dashing && dashGauge >= 1000) {
					dashing = true;
					dashFrame = 0;
					dashDuration = 10;
					dashAngle = 12;
					dashDirection = 1;
					dashGauge -= 1000;
					specialSkill.resetChargeMeter();
					dashLocked = true;
					soundPlayer.queuePlay(3, pickDashSound());
					// Character.counter is reset here and when the dash ends, and incremented once
					// per dash step in update().
					Character.counter = 0;
				}
			} else if (spriteManager.justUp(36)
					&& spriteManager.getAge(36) < 20) {
				// Mirror of the key-37 dash: the camera swings the other way (-12) and
				// dashDirection is 0.
				if (!dashing && dashGauge >= 1000) {
					dashing = true;
					dashFrame = 0;
					dashDuration = 10;
					dashAngle = -12;
					dashDirection = 0;
					dashGauge -= 1000;
					specialSkill.resetChargeMeter();
					dashLocked = true;
					soundPlayer.queuePlay(3, pickDashSound());
					Character.counter = 0;
				}
			}

			// Only scales stick velocity. Dash-step velocity is computed later in update() and is
			// not slowed.
			if (slowed) {
				velocity.x *= 0.3f;
				velocity.z *= 0.3f;
			}

			// Walking state and walk animation
			moving = onGround && (velocity.x != 0 || velocity.z != 0) ? true : false;

			// While moving, walkFrame cycles from -7 up to 8 and then wraps, so abs(walkFrame)
			// rises and falls like a triangle wave for the bob in draw(). When stopped, it decays
			// toward 0 each frame: for example, -5 becomes 4, then 3, down to 0.
			if (moving) {
				walkFrame++;
				if (walkFrame > 8) {
					walkFrame -= 16;
				}
			} else {
				if (walkFrame != 0) {
					walkFrame = Math.abs(walkFrame) - 1;
				}
			}
		}
	}

	@Override
	public final void updateCamera() {
		// Dash rotation: swing back toward center after the first frames
		if (dashing && dashFrame >= 4) {
			// From dash frame 4, the extra camera angle moves back toward 0 by 2 per frame (12,
			// 10, … 0), clamped so it never crosses 0.
			if (dashDirection == 1) {
				dashAngle -= 2;
				if (dashAngle < 0) {
					dashAngle = 0;
				}
			} else {
				dashAngle += 2;
				if (dashAngle >= 0) {
					dashAngle = 0;
				}
			}
		}

		// Camera orbits behind the character, closer when pitched
		var baseYaw = getYaw();
		// The camera sits 165 degrees plus dashAngle around from the base angle returned by
		// getYaw(), which puts it roughly behind the doll.
		var aimAngle = 165.0f + dashAngle;
		// Distance is 1.7 at level pitch and shrinks linearly to 1.2 at plus or minus 30 degrees.
		// For example, a 15-degree pitch gives 1.2 + 0.5 * 0.5 = 1.45.
		var aimDist = 1.2f + (1.0f - Math.abs(pitch) / (float) Math.toRadians(30)) * 0.5f;
		aimPosition.setFromAngles(baseYaw + (float) Math.toRadians(aimAngle), -pitch, aimDist);
		// Lifts the orbit point 0.7 above the pivot, then moves it into world space at the doll's
		// position.
		aimPosition.translate(0, 0.7f, 0);
		aimPosition.add(position);

	}

	@Override
	public final void updateSpringBones() {

		// One cape entry, with weight 1.0. The loop and the arrays allocated in reset() are all
		// sized for that single entry.
		var entries = new float[]{ 1.0f };

		for (var entryIndex = 0; entryIndex <= (entries.length - 1); entryIndex++) {
			// The previous values are kept so the new targets can be blended into them at the end
			// of the loop.
			var displacement = this.springPos[entryIndex];
			var velocity = this.springVel[entryIndex];
			// Picks a target spring velocity: on the ground it follows the walk phase (+/-0.03) or
			// is 0 when standing; in the air it is +0.03 while falling and -0.01 while rising.
			if (onGround) {
				if (moving) {
					if (walkFrame > 0) {
						this.springVel[entryIndex] = 0.03f * entries[entryIndex];
					} else {
						this.springVel[entryIndex] = -0.03f * entries[entryIndex];
					}
				} else {
					this.springVel[entryIndex] = 0.0f;
				}
			} else {
				if (this.velocity.y < 0.0f) {
					this.springVel[entryIndex] = 0.03f * entries[entryIndex];
				} else {
					this.springVel[entryIndex] = -0.01f * entries[entryIndex];
				}
			}
			// The displacement target comes from the stick, leaning the cape against forward
			// input, and any stick deflection adds to the velocity target.
			this.springPos[entryIndex] = (spriteManager.getStickX() * -0.05f) * entries[entryIndex];
			this.springVel[entryIndex] += (Math.abs(spriteManager.getStickX()) * 0.02f * entries[entryIndex]);
			// While the main weapon is idle, the cape is pulled a further -0.5, but only when the
			// previous displacement is still above -0.08.
			if (mainWeapon.isIdle()) {
				if (displacement > -0.08f) {
					this.springPos[entryIndex] += (-0.5f * entries[entryIndex]);
				}
			}

			// The sign or scale comes from whichever of reloadSkill, specialSkill or mainWeapon
			// currently controls the pose, in the same priority order as draw().
			if (reloadSkill.isAttacking()) {
				this.springPos[entryIndex] *= reloadSkill.getDirection();
			} else if (specialSkill.isCharged()) {
				this.springPos[entryIndex] *= specialSkill.getDirection();
			} else {
				this.springPos[entryIndex] *= mainWeapon.getDirection();
			}
			// Ease toward the new values
			this.springPos[entryIndex] = ((7.0f * displacement) + this.springPos[entryIndex]) / 8.0f;
			// Each frame moves one eighth of the way toward the target. For example, an old value
			// of 0 and a target of 0.08 give 0.01.
			this.springVel[entryIndex] = ((7.0f * velocity) + this.springVel[entryIndex]) / 8.0f;

			// Rest shape: five rows 0.25 apart from y 0.5 down to -0.5. The top two rows stay
			// fixed and the lower three are displaced.
			var vertexY = new float[]{0.5f, 0.25f, 0.0f, -0.25f, -0.5f};
			var vertexZ = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f};

			var accumulatedPos = 0.0f;

			var accumulatedVel = 0.0f;

			var k = 1.0f;

			// The offsets accumulate with weights 1, 2.5 and 4, so rows 2, 3 and 4 receive p, 3.5p
			// and 7.5p of the displacement p. Lower rows therefore swing further. Displacement
			// feeds vertexZ and velocity feeds vertexY.
			for (var vi = 2; vi < 5; vi++) {
				accumulatedPos += this.springPos[entryIndex] * k;
				accumulatedVel += this.springVel[entryIndex] * k;
				vertexZ[vi] += accumulatedPos;
				vertexY[vi] += accumulatedVel;
				k += 1.5f;
			}
			var indexOffset = 0;
			// Each of the four segments emits two triangles (6 vertices × 3 floats = 18 floats),
			// filling the 72 floats allocated in reset(). The triangle order matches the UV
			// layout.
			for (var vi = 0; vi < 4; vi++) {
				var z0 = vertexZ[vi];
				var z1 = vertexZ[vi + 1];
				var y0 = vertexY[vi];
				var y1 = vertexY[vi + 1];

				vertexData[entryIndex][indexOffset + 0] = 0.0f;
				vertexData[entryIndex][indexOffset + 1] = y0;
				vertexData[entryIndex][indexOffset + 2] = z0 - 0.5f;

				vertexData[entryIndex][indexOffset + 3] = 0.0f;
				vertexData[entryIndex][indexOffset + 4] = y1;
				vertexData[entryIndex][indexOffset + 5] = z1 - 0.5f;

				vertexData[entryIndex][indexOffset + 6] = 0.0f;
				vertexData[entryIndex][indexOffset + 7] = y1;
				vertexData[entryIndex][indexOffset + 8] = 0.5f + z1;

				vertexData[entryIndex][indexOffset + 9] = 0.0f;
				vertexData[entryIndex][indexOffset + 10] = y1;
				vertexData[entryIndex][indexOffset + 11] = z1 + 0.5f;

				vertexData[entryIndex][indexOffset + 12] = 0.0f;
				vertexData[entryIndex][indexOffset + 13] = y0;
				vertexData[entryIndex][indexOffset + 14] = 0.5f + z0;

				vertexData[entryIndex][indexOffset + 15] = 0.0f;
				vertexData[entryIndex][indexOffset + 16] = y0;
				vertexData[entryIndex][indexOffset + 17] = z0 - 0.5f;
				indexOffset += 18;
			}
			// After put(), the buffer position is rewound to 0 so that rendering reads from the
			// first vertex.
			vertexBuffers[entryIndex].put(vertexData[entryIndex]);
			((Buffer) vertexBuffers[entryIndex]).position(0);

		}

	}

	@Override
	public final boolean isReadyToAttack() {
		// Attacking requires no hit cooldown, no scripted jump, no fire cooldown, no dash in
		// progress, and neither the main weapon nor the special skill locked.
		return attackCooldown == 0
				&& !scripted
				&& fireCooldown == 0
				&& !mainWeapon.isLocked()
				&& !dashLocked
				&& !specialSkill.isLocked();
	}

	@Override
	public final void takeHit() {
		// No damage while the weapon is locked
		if (mainWeapon.isLocked()) {
			// While the main weapon is locked, hits have no effect at all: no hp loss, no cooldown
			// and no voice.
			return;
		}

		// A slowed doll loses no hp. If it is still alive, it gets a 10-frame cooldown and a
		// 4-frame white flash instead.
		if (slowed) {
			if (hp > 0) {
				attackCooldown = 10;
				flashTimer = 4;
			}
		} else {
			// Each hit removes exactly one point, floored at 0.
			hp = Math.max(0, hp - 1);

			if (hp > 0) {
				attackCooldown = 30;
				damageFlashTimer = 6;

				// Play a special voice once when HP drops to 30% or less
				if ((int) (maxHp * 0.3) >= hp && !damaged) {
					// With maxHp 5, the threshold is (int) 1.5 = 1, so this voice plays the first
					// time hp reaches 1. The flag then makes later hits use shootSounds.
					damaged = true;
					var rndIdx = Platform.randomInRange(0, shootSounds.length - 1);
					int sndExp = fireSounds[rndIdx];
					soundPlayer.queuePlay(3, sndExp);
				} else {
					var rndIdx = Platform.randomInRange(0, shootSounds.length - 1);
					int sndExp = shootSounds[rndIdx];
					soundPlayer.queuePlay(3, sndExp);
				}
			} else {
				// The hit that brings hp to 0 plays a voice from reloadSoundIds.
				var rndIdx = Platform.randomInRange(0, reloadSoundIds.length - 1);
				int sndExp = reloadSoundIds[rndIdx];
				soundPlayer.queuePlay(3, sndExp);
			}
		}
	}

	@Override
	public final void onFire() {

		// voiceTimer limits the hurt voice to once per 20 frames, because update() decrements it
		// by 1 each frame.
		if (voiceTimer == 0) {
			var rndIdx = Platform.randomInRange(0, idleSounds.length - 1);
			int sndExp = hurtSounds[rndIdx];
			soundPlayer.queuePlay(3, sndExp);
			voiceTimer = 20;
		}

	}

	@Override
	public final void switchWeapons() {

		soundPlayer.queuePlay(1, 1);

		// Swap main and sub weapon
		var previous = mainWeapon;
		// Swaps the weapon slots. Both weapons keep their own cooldown state, which update()
		// advances for both.
		mainWeapon = subWeapon;
		subWeapon = previous;

		// The newly active weapon starts without a pending attack, pose or charge, and the reload
		// skill takes on its type.
		mainWeapon.resetIdle();
		mainWeapon.startCountdown();
		mainWeapon.fillGauge();

		reloadSkill.setWeaponType(mainWeapon.getWeaponType());
		// Starts the switch animation. update() advances switchFrame and flips activePanel after 4
		// frames.
		switchState = 1;
		switchFrame = 0;

	}

	@Override
	public final void draw(GL10 gl) {

		// The first matrix scope only positions and rotates the model so mainWeapon can capture
		// that transform before the walk bob is applied.
		gl.glPushMatrix();

		gl.glTranslatef(position.x, position.y, position.z);

		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

		this.applyRotation(gl);

		mainWeapon.onGuardEnd();

		gl.glPopMatrix();

		// character
		gl.glPushMatrix();

		// Bobs the body down by abs(walkFrame) / 8 × 0.1, which reaches 0.1 at abs(walkFrame) 8.
		gl.glTranslatef(position.x, position.y + 0.2f - Math.abs(walkFrame) / 8.0f * 0.1f, position.z);

		float brightness = 1.0f;
		if (fireCooldown != 0) {
			// The body darkens while fireCooldown runs. Values above 50 give 0.2, 25 gives 0.6,
			// and values near 0 give almost 1.
			brightness = fireCooldown > 50 ? 0.2f : 1.0f - 0.8f * fireCooldown / 50.0f;
		}
		gl.glColor4f(brightness, brightness, brightness, 1.0f);

		this.applyRotation(gl);

		// Only one pose is drawn, chosen in the same priority order used for movement.
		if (reloadSkill.isAttacking()) {
			reloadSkill.onHitEnd();
			reloadSkill.draw(gl);
		} else if (specialSkill.isCharged()) {
			specialSkill.draw(gl);
		} else {
			mainWeapon.onHitEnd();
			mainWeapon.draw(gl);
		}

		mainWeapon.drawOverlay(gl);
		mainWeapon.drawEffect(gl);

		// Additive glow that grows with the charge meter
		float chargeRatio = specialSkill.getChargeMeter() / 1000.0f;
		// The glow scale is 0.2 + 0.4 × chargeRatio plus 0.05 times Platform.randomFloat(). A full
		// meter of 1000 gives 0.6 plus that flicker.
		if (chargeRatio > 0) {
			float scalePulse = chargeRatio * 0.4f + Platform.randomFloat() * 0.05f + 0.2f;
			// Switches to additive blending for the glow. The normal alpha blend is restored once
			// the glow has been drawn.
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
			gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

			meshSide.setTextureId(70);

			gl.glPushMatrix();

			// Glow offset per weapon type
			if (mainWeapon.getWeaponType() == 1) {
				gl.glTranslatef(-0.02f, 0.15f, 0.17f);
			} else if (mainWeapon.getWeaponType() == 2) {
				gl.glTranslatef(-0.02f, 0.11f, 0.16f);
			} else if (mainWeapon.getWeaponType() == 3) {
				gl.glTranslatef(-0.02f, 0.11f, 0.16f);
			} else if (mainWeapon.getWeaponType() == 4) {
				gl.glTranslatef(-0.02f, -0.2f, 0.17f);
			}
			gl.glPushMatrix();
			gl.glScalef(scalePulse, scalePulse, scalePulse);
			meshSide.draw(gl);
			gl.glPopMatrix();
			gl.glPopMatrix();
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		}

		// draw() leaves depth writes off when it returns.
		gl.glDepthMask(false);

		gl.glPopMatrix();
	}

	@Override
	public final void reset() {

		// super.reset() runs first, so the assignments below override whatever it sets.
		super.reset();

		kind = 0;
		turnVelocity = 0;
		pitchVelocity = 0;

		position.set(0, 2.0f, 0);
		velocity.set(0, 0, 0);
		previousPosition.set(0, 0, 0);
		aimPosition.copyFrom(position);

		onGround = false;
		moving = false;

		walkFrame = 0;
		swayPhase = 0.0f;
		swayAmount = 0.0f;

		// The player starts with 5 hp and a full dash gauge.
		maxHp = 5;
		hp = 5;
		dashGauge = 1000;
		attackCooldown = 0;
		damageFlashTimer = 0;
		flashTimer = 0;
		target = null;
		targetDistance = 0;
		targetInRange = false;

		switchFrame = 0;
		attackCharges = 3;
		voiceTimer = 0;
		faceTimer = 0;
		frameIndex = 0;
		hitLeft = 0;
		hitRight = 0;
		farHitLevel = 0;
		cooldown = 0;
		scripted = false;
		jumpPointFound = false;
		scriptFrame = 0;
		scriptLength = 0;
		texOffset = 0.0f;
		startPosition.set(0, 0, 0);
		endPosition.set(0, 0, 0);
		slowed = false;
		fireCooldown = 0;
		airFrames = 0;

		// 72 floats hold 4 quads × 6 vertices × 3 coordinates, and 48 floats hold the matching
		// 2-component UVs.
		vertexData = new float[1][72];
		uvData = new float[48];

		// Cape strip: four quads, each 0.25 high
		for (var entryIdx = 0; entryIdx <= (1 - 1); entryIdx++) {
			// Initial cape positions in the plane x = 0, spanning z from -0.5 to 0.5.
			// updateSpringBones() rewrites them every frame, so they only matter until the first
			// update().
			var vertices = 0;
			var bottomY = -0.25f;
			var topY = 0.5f;
			for (var fi = 0; fi < 4; fi++) {
				vertexData[entryIdx][vertices + 0] = 0.0f;
				vertexData[entryIdx][vertices + 1] = topY;
				vertexData[entryIdx][vertices + 2] = -0.5f;
				vertexData[entryIdx][vertices + 3] = 0.0f;
				vertexData[entryIdx][vertices + 4] = bottomY;
				vertexData[entryIdx][vertices + 5] = -0.5f;
				vertexData[entryIdx][vertices + 6] = 0.0f;
				vertexData[entryIdx][vertices + 7] = bottomY;
				vertexData[entryIdx][vertices + 8] = 0.5f;
				vertexData[entryIdx][vertices + 9] = 0.0f;
				vertexData[entryIdx][vertices + 10] = bottomY;
				vertexData[entryIdx][vertices + 11] = 0.5f;
				vertexData[entryIdx][vertices + 12] = 0.0f;
				vertexData[entryIdx][vertices + 13] = topY;
				vertexData[entryIdx][vertices + 14] = 0.5f;
				vertexData[entryIdx][vertices + 15] = 0.0f;
				vertexData[entryIdx][vertices + 16] = topY;
				vertexData[entryIdx][vertices + 17] = -0.5f;
				vertices += 18;
				topY -= 0.25f;
				bottomY -= 0.25f;
			}

		}

		// u spans 0 to 1 across the strip, and v steps 0.25 per segment from 0 to 1 down it, in
		// the same vertex order as the positions.
		var vertices = 0;
		var vEnd = 0.25f;
		var vStart = 0.0f;
		for (var fi = 0; fi < 4; fi++) {
			uvData[vertices + 0] = 0.0f;
			uvData[vertices + 1] = vStart;
			uvData[vertices + 2] = 0.0f;
			uvData[vertices + 3] = vEnd;
			uvData[vertices + 4] = 1.0f;
			uvData[vertices + 5] = vEnd;
			uvData[vertices + 6] = 1.0f;
			uvData[vertices + 7] = vEnd;
			uvData[vertices + 8] = 1.0f;
			uvData[vertices + 9] = vStart;
			uvData[vertices + 10] = 0.0f;
			uvData[vertices + 11] = vStart;
			vertices += 12;
			vStart += 0.25f;
			vEnd += 0.25f;
		}

		// One buffer and one spring value for the single cape entry that updateSpringBones() loops
		// over.
		this.vertexBuffers = new FloatBuffer[1];
		this.springPos = new float[1];
		this.springVel = new float[1];

		for (var entryIdx = 0; entryIdx <= (1 - 1); entryIdx++) {
			this.vertexBuffers[entryIdx] = Platform.createFloatBuffer(vertexData[entryIdx]);
			this.springPos[entryIdx] = 0.0f;
			this.springVel[entryIdx] = 0.0f;
		}
		uvBuffer = Platform.createFloatBuffer(uvData);

		pistol.reset();
		rifle.reset();
		shotgun.reset();
		launcher.reset();
		specialSkill.reset();
		reloadSkill.reset();

		// The reload skill's level is taken from GameProgress.reloadUses.
		reloadSkill.setStep(GameProgress.reloadUses);

		// There is no default branch, so a value other than 0 to 3 leaves mainWeapon holding
		// whatever it held before this call. The same applies to subWeapon below.
		switch (attackStages[0]) {
		case 0:
			mainWeapon = pistol;
			break;
		case 1:
			mainWeapon = rifle;
			break;
		case 2:
			mainWeapon = shotgun;
			break;
		case 3:
			mainWeapon = launcher;
			break;
		}
		switch (attackStages[1]) {
		case 0:
			subWeapon = pistol;
			break;
		case 1:
			subWeapon = rifle;
			break;
		case 2:
			subWeapon = shotgun;
			break;
		case 3:
			subWeapon = launcher;
			break;
		}

		// Each weapon learns the other slot's choice, numbered 1 to 4, which is the same range
		// getType() is compared against in draw().
		mainWeapon.setPhase(attackStages[1] + 1);
		subWeapon.setPhase(attackStages[0] + 1);
		reloadSkill.setWeaponType(attackStages[0] + 1);

		iconA = mainWeapon.iconId;
		iconB = subWeapon.iconId;

		// Clears any reload animation still playing from before the reset.
		reloadAnimation.reset();

		// Initialize dash system
		dashing = false;
		dashDirection = 0;
		dashFrame = 0;
		dashDuration = 0;
		dashAngle = 0;
		dashLocked = false;

	}

	@Override
	public final void update() {
		// frameIndex cycles 0 to 7. drawHud() shows the hit markers only while it is below 4, so
		// they blink four frames on and four off.
		frameIndex = (frameIndex + 1) % 8;

		// texOffset wraps within 0..1.
		texOffset += 0.05f;
		if (texOffset > 1.0f) {
			texOffset -= 1.0f;
		}

		voiceTimer = Math.max(voiceTimer - 1, 0);

		// swayPhase is a sawtooth from -1 to 1, so swayAmount is a triangle wave between 0 and 1.
		swayPhase += 0.05f;
		if (swayPhase > 1.0f) {
			swayPhase -= 2.0f;
		}
		swayAmount = Math.abs(swayPhase);

		// Countdown timers
		attackCooldown = Math.max(0, attackCooldown - 1);
		knockbackTimer = Math.max(0, knockbackTimer - 1);
		damageFlashTimer = Math.max(0, damageFlashTimer - 1);
		flashTimer = Math.max(0, flashTimer - 1);
		fireCooldown = Math.max(0, fireCooldown - 1);
		reloadSkill.update();
		specialSkill.update();

		// Update weapon systems
		if (!reloadSkill.isAttacking() && !specialSkill.isCharged()) {
			mainWeapon.update();
		}
		// Both weapons' cooldowns tick every frame, so the holstered weapon keeps recovering.
		mainWeapon.recharge();
		subWeapon.recharge();

		// Weapon switch animation; toggles the active panel when done
		if (switchState == 1) {
			// After 4 frames, activePanel flips and the HUD panels and icons swap. Outside state 1,
			// switchFrame counts back down to 0, sliding the panels home. switchState stays 2
			// until the next switch.
			switchFrame++;
			if (switchFrame >= 4) {
				switchState = 2;
				activePanel ^= 1;
			}
		} else {
			switchFrame = Math.max(switchFrame - 1, 0);
		}

		// Turn toward the current route point, or the next one when close
		var nearest = world.getRegionCenter(world.getCurrentRegion());

		// Guidance runs only in scene mode 0 and outside a scripted jump. faceTimer counts the
		// frames of guidance, and drawHud() shows the guide arrow after 10 of them.
		if (nearest != null && GameProgress.getPhase() == 0 && !scripted) {

			var target = nearest;
			// Within 10 units of the current route point, it aims at the next one, if there is
			// one.
			if (Vector3.distance(nearest, position) < 10.0f) {
				var next = world.getRegionCenter(world.getCurrentRegion() + 1);
				if (next != null) {
					target = next;
				}
			}

			var angle = AngleUtil.clampAngle((float) Math.atan2(target.z - position.z,
					target.x - position.x), facingAngle, 0.1f);
			facingAngle = angle;
			faceTimer++;
		} else {
			faceTimer = 0;
		}

		if (!scripted) {
			// The jump-point check fills startPosition and endPosition.
			jumpPointFound = world.hitCurrentRegion(position, startPosition, endPosition);
		}

		updateMovement();

		if (!scripted) {

			// Refills the dash gauge by 22 per frame, capped at 1000.
			dashGauge = Math.min(dashGauge + 22, 1000);

			if (!reloadSkill.isAttacking()) {
				specialSkill.handleInput();
			}
			if (specialSkill.isChargeReady()) {
				dashGauge -= 1000;
				specialSkill.clearChargeReady();
			}

			if (!reloadSkill.isAttacking() && !specialSkill.isCharged()) {
				mainWeapon.handleInput();
			}

			var weaponSwitch = false;

			// Any pending gesture is consumed, but only types 1 and 2 switch weapons.
			if (spriteManager.isSwiped()) {

				spriteManager.clearSwipe();
				if (spriteManager.getSwipeDir() == 1
						|| spriteManager.getSwipeDir() == 2) {
					weaponSwitch = true;
				}
			}

			if (weaponSwitch) {

				switchWeapons();

			}

			// Play the reload animation when the reload skill triggers
			if (!specialSkill.isCharged()) {
				// On the frame the reload skill activates, the post-reload cooldown starts and a
				// sprite is queued that rises from below the view over 8, holds for 14 and leaves
				// over 8, followed by a BulletSpawn entry.
				if (reloadSkill.handleInput()) {

					cooldown = 30;

					reloadAnimation.reset();
					reloadAnimation.playing = true;
					reloadAnimation.phase = 1;
					reloadAnimation.frame.type = 0;
					reloadAnimation.frame.textureId = 32;
					reloadAnimation.frame.srcX = 0;
					reloadAnimation.frame.srcY = 0;
					reloadAnimation.frame.srcWidth = 390;
					reloadAnimation.frame.srcHeight = 466;
					reloadAnimation.keyframes.add(reloadAnimation.frame);
					var width = Platform.scaleToView(390);
					var height = Platform.scaleToView(466);
					var startY = 0 - Platform.getViewHeight();
					reloadAnimation.frame.type = 0;
					reloadAnimation.frame.mode = 1;
					reloadAnimation.frame.x = 100.0f;
					reloadAnimation.frame.y = startY;
					reloadAnimation.frame.width = width;
					reloadAnimation.frame.height = height;
					reloadAnimation.addKeyframe(0, Platform.getViewHeight()
							- height, 8);
					reloadAnimation.alpha = 0.0f;
					reloadAnimation.alphaStep = 0.2f;
					reloadAnimation.addKeyframe(0, Platform.getViewHeight()
							- height, 14);
					reloadAnimation.addKeyframe(-100, Platform.getViewHeight(), 8);
					var textureIds = new int[1];
					for (var fi = 0; fi < textureIds.length; fi++) {
						textureIds[fi] = 32;
					}
					reloadAnimation.textures = null;
					reloadAnimation.textures = new ArrayList<Integer>();
					for (var i = 0; i < textureIds.length; i++) {
						reloadAnimation.textures.add(textureIds[i]);
					}
					reloadAnimation.frameCounter = 0;
					var chain = new BulletSpawn(reloadAnimation);
					chain.type = 2;
					chain.looping = 1;
					chain.framesPerStep = 20;
					chain.endMode = 2;
					reloadAnimation.keyframes.add(chain);
				}
			}

			// Counts the post-reload cooldown down, never below 0.
			if (cooldown > 0) {
				cooldown--;
				if (cooldown <= 0) {
					cooldown = 0;
				}
			}

			// Lock-on is updated before the attack, so aimAtTarget() sees this frame's target.
			scanTargets();

			aimAtTarget();

			// Apply gravity
			velocity.y += -0.02f;

			// Gravity of -0.02 per frame accumulates in velocity.y until a floor slide reports
			// contact. The dash branch keeps that vertical velocity.
			if (!dashing) {
				// Ground contact is read from the bit with value 2 in slideAlongFloor's result,
				// and it resets the air-frame count used for the jump window.
				onGround = (slideAlongFloor(velocity, 0.5f, 1.8f, 0) & 2) != 0;
				if (onGround) {
					airFrames = 0;
				}

				previousPosition.copyFrom(position);
				// previousPosition records this frame's position minus the vertical offset
				// reported in hitResult.
				previousPosition.y -= hitResult.distance;

			} else {
				// Dash steps run for frames 1 to 9. On frame 10, horizontal and vertical velocity
				// are zeroed and attacking is unlocked.
				dashFrame++;
				if (dashFrame >= dashDuration) {
					velocity.set(0, 0, 0);

					// Dash complete
					dashing = false;
					dashLocked = false;
					Character.counter = 0;
				} else {

					// Sideways dash step
					float dashSpeed = dashDirection == 1 ? 1.2f : -1.2f;
					// Uses the same yaw rotation as forward stick input, with dashSpeed as the
					// forward value, scaled by 1.2. At yaw 0, direction 1 gives z = 1.44 per frame
					// and direction 0 gives z = -1.44.
					velocity.x = (FloatMath.sin(yaw) * -dashSpeed + FloatMath.cos(yaw) * -0.0f)
							* 1.2f;

					velocity.z = (dashSpeed * FloatMath.cos(yaw) + FloatMath.sin(yaw) * -0.0f)
							* 1.2f;

					onGround = (slideAlongFloor(velocity, 0.5f, 1.8f, 0) & 2) != 0;

					previousPosition.copyFrom(position);
					previousPosition.y -= hitResult.distance;
					Character.counter++;

				}
				var debugText = "Weaponescapeposy " + Character.counter;
				Platform.reset();

			}

		} else {
			// During a scripted jump, the doll never counts as grounded, and the floor slide is
			// skipped.
			onGround = false;
			scriptFrame++;

			if (scriptFrame >= scriptLength) {
				// Scripted movement finished
				position.copyFrom(endPosition);
				scripted = false;
				velocity.set(0, 0, 0);
				currentRegion = null;
			} else {
				// Lerp position along the scripted path + parabolic arc
				var oldY = position.y;
				// time runs from 0 to 1. At frame 30 of 60 it is 0.5, which gives the midpoint of
				// the path raised by the arc's maximum of 10 units (sin of pi/2).
				var time = (float) scriptFrame / scriptLength;

				lerpStart.copyFrom(startPosition);
				lerpStart.scale(1 - time);
				lerpEnd.copyFrom(endPosition);
				lerpEnd.scale(time);
				Vector3.sum(lerpStart, lerpEnd,
						position);

				position.y += 10.0f * FloatMath.sin(time * 3.1415926535897932384626433832795f);

				// Storing the per-frame height change as velocity.y lets updateSpringBones() tell
				// rising from falling during the arc.
				velocity.y = position.y - oldY;

			}
		}

		updateSpringBones();

		// The current region comes from currentRegion, which is cleared when a scripted jump ends.
		if (currentRegion != null) {
			setState(currentRegion.getMaterialIndex());
			world.setCurrentRegion(getState());
		}

		// The camera is placed after all movement, so it follows this frame's final position.
		updateCamera();

		reloadAnimation.update();
	}

	@Override
	public final void drawHud(GL10 gl) {
		int[] hudPositionsX = { -4,
				-15,
				-2,
				31,
				70};

		int[] hudPositionsY = {100,
				61,
				18,
				-7,
				-9};

		int[] hudWidths = { 96,
				0,
				48,
				48,
				96 };

		int[] hudHeights = { 176,
				176,
				176,
				128,
				128};

		var msg = "hpMaxhpMax  MaxHp :" + maxHp;
		Platform.reset();
		var msg2 = "hpMaxhpMax  Hp    :" + hp;
		Platform.reset();

		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		// Regions are cut in texture pixels and drawn at the size returned by Platform.scaleToView.
		TextureHelper.drawTextureRegion(gl, 127, 0, 0, 1, 1,
				Platform.scaleToView(290), Platform.scaleToView(294), 290, 294);

		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		TextureHelper.drawTextureRegion(gl, 127, Platform.scaleToView(161), 0, 1, 297,
				Platform.scaleToView(362), Platform.scaleToView(46), 362, 46);

		// HP bar
		TextureHelper.drawTextureRegion(gl, 126, Platform.scaleToView(179), Platform.scaleToView(19), 179, 111, Platform.scaleToView(hp * 294 / maxHp), Platform.scaleToView(14),
				hp * 294 / maxHp, 14);

		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		TextureHelper.drawTextureRegion(gl, 126, Platform.scaleToView(261), Platform.scaleToView(432), 171, 227, Platform.scaleToView(340), Platform.scaleToView(46), 340, 46);

		// Dash gauge
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		// The gauge width is dashGauge × 230 / 1000 in integer math, multiplied before dividing.
		// For example, 500 gives 115.
		TextureHelper.drawTextureRegion(gl, 126, Platform.scaleToView(316), Platform.scaleToView(439), 179, 127, Platform.scaleToView(dashGauge * 230 / 1000), Platform.scaleToView(16),
				dashGauge * 230 / 1000, 16);

		// Charge meter drawn over the dash gauge
		if (specialSkill.getChargeMeter() > 0) {
			// The charge meter reuses the gauge region, drawn over it in translucent green, with
			// the same width formula.
			gl.glColor4f(0.43f, 0.8f, 0.18f, 0.8f);
			TextureHelper
					.drawTextureRegion(gl, 126, Platform.scaleToView(316),
							Platform.scaleToView(439), 179, 127, Platform.scaleToView(specialSkill
							.getChargeMeter() * 230 / 1000), Platform.scaleToView(16),
							specialSkill.getChargeMeter() * 230 / 1000, 16);
			// Highlight when full
			if (specialSkill.getChargeMeter() == 1000) {

				// A full meter is redrawn brighter, and brighter still when the charge level is
				// not 0.
				if (specialSkill.getChargeLevel() == 0) {
					gl.glColor4f(0.43f, 0.9f, 0.18f, 1.0f);
				} else {
					gl.glColor4f(0.43f, 1.0f, 0.18f, 1.0f);
				}
				TextureHelper.drawTextureRegion(gl, 126, Platform
						.scaleToView(316), Platform.scaleToView(439), 179, 127, Platform
						.scaleToView(specialSkill.getChargeMeter() * 230 / 1000), Platform
						.scaleToView(16), specialSkill.getChargeMeter() * 230 / 1000, 16);
			}
		}

		// Weapon panels, swapped by the switch animation
		if (activePanel == 1) {
			// switchFrame 0 to 4 slides the two panels apart by 5 per frame, and activePanel picks which
			// one is mirrored.
			subWeapon.drawGaugeHighlight(gl, 33 + switchFrame * 5, false);
			mainWeapon.drawGauge(gl, 12 - switchFrame * 5, true);
		} else {
			subWeapon.drawGauge(gl, 33 + switchFrame * 5, false);
			mainWeapon.drawGaugeHighlight(gl, 12 - switchFrame * 5, true);
		}

		var hw = Platform.getViewWidth() / 2;
		var hh = Platform.getViewHeight() / 2;

		// Blinking hit direction markers
		if (frameIndex < 4) {
			// Each hit-direction marker is drawn while its counter is non-zero, in the blinking
			// half of frameIndex.
			if (hitLeft != 0)
				TextureHelper.drawSprite(gl, hw - 109, hh - 65,
						128, 319, 42, 130);
			if (hitRight != 0)
				TextureHelper.drawSprite(gl, hw + 67, hh - 65,
						304, 319, 42, 130);

			if (farHitLevel != 0)
				TextureHelper.drawSprite(gl, hw - 65, hh + 67,
						172, 451, 130, 42);
		}
		// Aim cursor, red while locked on
		var aimX = Platform.getViewWidth() / 2;
		var aimY = Platform.getViewHeight() / 2;

		// The cursor is opaque red only when a target exists and lock-on has completed. Otherwise
		// it is half-transparent white.
		if (target != null && targetInRange) {
			gl.glColor4f(1.0f, 0.0f, 0.0f, 1.0f);
		} else {
			gl.glColor4f(1.0f, 1.0f, 1.0f, 0.5f);
		}

		TextureHelper.drawSprite(gl, aimX - 36, aimY - 36, 425, 145, 72, 72);

		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

		// Design coordinates and texture x for each reload step marker, converted with toScreenX
		// and toScreenY.
		var x = new int[] {
				670,
				674,
				679,
				685,
				693};

		var y = new int[] {
				64,
				57,
				49,
				41,
				37};

		var tx = new int[] {
				400,
				376,
				352,
				328,
				304};

		// Reload skill steps, at most five
		var stages = reloadSkill.getStep();
		// Clamps to 5 so the index stays within the five-entry arrays.
		stages = stages > 5 ? 5 : stages;
		for (var j = 0; j < stages; j++) {
			TextureHelper.drawTextureRegion(gl, 126, toScreenX(x[j]), toScreenY(y[j] + 17),
				tx[j], 275, toScreenX(22), toScreenY(22), 22, 22);
		}

		// Weapon icons, the inactive one dimmed
		if (activePanel == 1) {
			// The icon for the slot not selected by activePanel is drawn at 0.4 alpha. switchFrame
			// slides the icons by 10 per frame.
			gl.glColor4f(1.0f, 1.0f, 1.0f, 0.4f);
			Character.drawPlateAlt(gl, Platform.scaleToView(680) + switchFrame * 10, Platform.scaleToView(345), iconB);

			gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
			Character.drawPlate(gl, Platform.scaleToView(608) - switchFrame * 10, Platform.scaleToView(311), iconA);
		} else {
			gl.glColor4f(1.0f, 1.0f, 1.0f, 0.4f);
			Character.drawPlate(gl, Platform.scaleToView(608) - switchFrame * 10, Platform.scaleToView(311), iconA);

			gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
			Character.drawPlateAlt(gl, Platform.scaleToView(680) + switchFrame * 10, Platform.scaleToView(345), iconB);
		}

		// The reload animation is drawn over the HUD elements above.
		reloadAnimation.draw(gl);

		// Guide arrow toward the route point
		if (faceTimer > 10) {
			// The arrow is tilted 70 degrees and turned by facingAngle - yaw, so it points toward
			// the route relative to the view. faceTimer % 20 slides it 0 to 19 units in a
			// repeating loop.
			int centerX = Platform.getViewWidth() / 2;
			int baseY = 96;
			gl.glPushMatrix();
			gl.glTranslatef(centerX, baseY, 0);
			gl.glRotatef(70.0f, 1.0f, 0.0f, 0.0f);
			gl.glRotatef((float) Math.toDegrees(facingAngle - yaw), 0.0f, 0.0f, 1.0f);
			gl.glTranslatef(0, 0 - faceTimer % 20, 0);

			gl.glPushMatrix();
			gl.glTranslatef(0, 0, -8.0f);
			gl.glScalef(1.1f, 1.1f, 1.1f);
			// A blue pass, pushed back 8 and scaled 1.1, forms an outline behind the white pass.
			gl.glColor4f(0f, 0.4f, 0.8f, 0.8f);
			TextureHelper.drawTextureRegion(gl, 126, toScreenX(-32), toScreenY(-48), 52, 365, toScreenX(30), toScreenY(44), 30, 44);
			gl.glPopMatrix();
			gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
			TextureHelper.drawTextureRegion(gl, 126, toScreenX(-32), toScreenY(-48), 52, 365, toScreenX(30), toScreenY(44), 30, 44);
			gl.glPopMatrix();

			// Blinking label
			var label = faceTimer % 40;

			// The label is visible while faceTimer % 40 is between 21 and 39.
			if (label > 20) {
				gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
				TextureHelper.drawSprite(gl, centerX - 39, 107, 53, 289, 78,
						26);

			}
		}

		// Red flash overlay when hit
		if (damageFlashTimer > 0) {
			// Full-screen red tint for the 6 frames after an hp-losing hit.
			gl.glColor4f(1.0f, 0.0f, 0.0f, 0.5f);
			TextureHelper.drawRect(gl, Platform.getViewWidth(),
					Platform.getViewHeight());
		}

		// White flash overlay
		if (flashTimer > 0) {
			// Full-screen white tint for the 4 frames after a hit taken while slowed.
			gl.glColor4f(1.0f, 1.0f, 1.0f, 0.3f);
			TextureHelper.drawRect(gl, Platform.getViewWidth(),
					Platform.getViewHeight());
		}

	}

}
