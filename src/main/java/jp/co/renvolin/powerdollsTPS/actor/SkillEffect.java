/*
 * Runs one short-lived skill projectile: update moves it each tick with moveWithCollision, damages
 * nearby objects of kind 1 (cast to Enemy), and keeps the sprite buffers that draw renders. The
 * type value (3, 4, 6 or 7) selects the collision reaction, how it damages, its trail and its
 * look. update counts tick up to timerLimit, and the update after that ends the effect, with an
 * area blast and sound for types 4 and 6. reset allocates the sprite slot vectors that update and
 * draw dereference, so it runs before them, and the setters follow it because reset zeroes their
 * values.
 */
package jp.co.renvolin.powerdollsTPS.actor;

import javax.microedition.khronos.opengles.GL10;

import jp.co.renvolin.powerdollsTPS.render.Vector3;
import jp.co.renvolin.powerdollsTPS.sound.Platform;

public final class SkillEffect extends GameObject
{
	/**
	 * Spin in degrees about the x axis; update adds 10 per flying tick, and draw applies it for
	 * types 6 and 7.
	 */
	private float angle;

	/**
	 * Only 3, 4, 6 and 7 have cases; any other value flies and slows on collisions but draws
	 * nothing.
	 */
	private int type;
	private int power;
	private float range;
	/**
	 * The flying branch runs while tick < timerLimit, so with the reset value 0 the first update
	 * already ends the effect.
	 */
	private int timerLimit;
	private int tick;

	private Vector3 velocity = new Vector3();
	private Vector3 acceleration = new Vector3();

	private boolean hasGravity;
	/**
	 * reset sets -1, and type 7 then draws nothing.
	 */
	private int modelId;
	/**
	 * Shared by every instance, and directionTo returns it, so its value is only good until the next
	 * directionTo call.
	 */
	private static Vector3 scratch = new Vector3();

	private final int capacity = 10;
	/**
	 * Falloff counter for type 3: each hit deals power * charge / 10 and lowers it by one, floored
	 * at 0; reset sets it to 10.
	 */
	private int charge = 0;

	/**
	 * Ring buffer of type 6 trail sprites; heartsActiveCount is both the next slot to write and
	 * the number of slots draw visits.
	 */
	private Vector3[] heartPositions = new Vector3[capacity];
	private Vector3[] heartScales = new Vector3[capacity];
	private float[] heartOpacities = new float[capacity];

	/**
	 * Ring buffer of 20 animated type 6 sprites; orbitDisplay is the next slot, orbitModels holds
	 * each slot's texture frame and orbitTimers counts ticks toward the next frame.
	 */
	private Vector3[] orbitPositions = new Vector3[20];
	private float[] orbitRotations = new float[20];
	private int[] orbitModels = new int[20];
	private int[] orbitTimers = new int[20];
	private boolean[] orbitIsActive = new boolean[20];

	private int heartsActiveCount;
	private int orbitDisplay;

	/**
	 * Returns the unit vector from this effect's position toward v, written into the shared
	 * scratch vector.
	 */
	private Vector3 directionTo(Vector3 v)
	{
		scratch.copyFrom(v);
		scratch.subtract(position);
		scratch.normalize();
		return scratch;
	}


	public final void enableGravity()
	{
		hasGravity = true;
	}


	public final void setRange(float range)
	{
		this.range = range;
	}

	public final void setType(int type)
	{
		this.type = type;
	}

	@Override
	public final void draw(GL10 gl)
	{
		// The pop at the end undoes this push; type 6 pops early and pushes again so the two still
		// balance.
		gl.glPushMatrix();
		{
			gl.glTranslatef(position.x, position.y, position.z);

			switch (type) {

				case 7:
					if (modelId != -1) {

						applyRotation(gl);
						gl.glRotatef(angle, 1, 0, 0);
						gl.glScalef(2, 2, 2);
						gl.glColor4f(1, 1, 1, 1);
						meshSide.setTextureId(modelId);
						meshSide.draw(gl);
					}
					break;

				case 6:

					applyRotation(gl);
					// The core is drawn additively, and the normal alpha blend is restored before
					// the sprite passes.
					gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);

					gl.glRotatef(angle, 1, 0, 0);
					gl.glScalef(4.5f, 4.5f, 4.5f);
					gl.glColor4f(1, 1, 0, 1);
					meshSide.setTextureId(30);
					meshSide.draw(gl);
					gl.glBlendFunc(GL10.GL_SRC_ALPHA,
							GL10.GL_ONE_MINUS_SRC_ALPHA);

					// Trail sprites, drawn in world space, additively without depth writes:
					gl.glPopMatrix();
					// Depth writes are off so overlapping translucent sprites do not hide each
					// other.
					gl.glDepthMask(false);
					gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);

					// Each visited slot is drawn at its own world position, scale and fading
					// opacity.
					for (int i = 0; i < heartsActiveCount; i++) {
						gl.glPushMatrix();
						{
							gl.glColor4f(1, 1, 1,
									heartOpacities[i]);

							gl.glTranslatef(heartPositions[i].x, heartPositions[i].y, heartPositions[i].z);

							gl.glScalef(heartScales[i].x, heartScales[i].y, heartScales[i].z);

							applyRotation(gl);
							meshSide.setTextureId(68);
							meshSide.draw(gl);
						}
						gl.glPopMatrix();
					}

					gl.glDepthMask(true);
					gl.glBlendFunc(GL10.GL_SRC_ALPHA,
							GL10.GL_ONE_MINUS_SRC_ALPHA);

					// Animated orbit sprites, also in world space. The matrix is saved again for
					// the pop that closes draw():
					gl.glPushMatrix();
					gl.glDepthMask(false);
					gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
					// Slots whose frame ran past 77 have orbitIsActive false and are skipped.
					for (int i = 0; i < orbitDisplay; i++) {
						if (orbitIsActive[i]) {
							gl.glPushMatrix();
							{
								gl.glColor4f(1, 1, 1, 1);
								gl.glTranslatef(orbitPositions[i].x, orbitPositions[i].y, orbitPositions[i].z);
								gl.glRotatef(orbitRotations[i], 1, 0, 0);
								gl.glScalef(4, 4, 4);
								applyRotation(gl);
								meshSide.setTextureId(orbitModels[i]);
								meshSide.draw(gl);
							}
							gl.glPopMatrix();
						}
					}

					gl.glDepthMask(true);
					gl.glBlendFunc(GL10.GL_SRC_ALPHA,
							GL10.GL_ONE_MINUS_SRC_ALPHA);

					break;

				// Type 3 draws no mesh; the blend function ends as normal alpha.
				case 3:
					gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);

					gl.glBlendFunc(GL10.GL_SRC_ALPHA,
							GL10.GL_ONE_MINUS_SRC_ALPHA);
					break;

				case 4:
					applyRotation(gl);
					gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
					gl.glColor4f(1, 1, 1, 1);
					meshSide.setTextureId(30);
					meshSide.draw(gl);

					// Translucent flickering outer shell
					gl.glPushMatrix();
					// The shell scale is 5 plus a fresh random term per axis on every draw, which
					// makes it flicker; its own push and pop keep that scale off the rest.
					gl.glColor4f(1, 0.9f, 0.4f, .3f);
					gl.glScalef(5.0f + Platform.randomFloat() * 1.0f,
							5.0f + Platform.randomFloat()
									* 1.0f, 5.0f
									+ Platform.randomFloat() * 1.0f);
					meshSide.setTextureId(30);

					meshSide.draw(gl);
					gl.glPopMatrix();

					gl.glBlendFunc(GL10.GL_SRC_ALPHA,
							GL10.GL_ONE_MINUS_SRC_ALPHA);
					break;
			}

		}
		gl.glPopMatrix();
	}

	public final void setVelocity(final Vector3 direction)
	{
		// update later changes this vector by gravity and by collision damping.
		velocity.copyFrom(direction);
	}

	@Override
	public final void reset()
	{
		super.reset();

		kind = 3;

		type = 0;
		power = 0;
		range = 0.0f;
		timerLimit = 0;
		tick = 0;

		velocity.set(0, 0, 0);
		acceleration.set(0, 0, 0);

		angle = 0;

		modelId = -1;

		hasGravity = false;

		charge = 10;
		for (int i = 0; i < capacity; i++) {
			// New vectors are allocated on every reset; update and draw dereference these slots,
			// so reset has to run first.
			heartPositions[i] = new Vector3();
			heartScales[i] = new Vector3();
			heartOpacities[i] = 1.0f;
		}
		heartsActiveCount = 0;

		for (int i = 0; i < 20; i++) {
			orbitPositions[i] = new Vector3();
			orbitRotations[i] = 0;
			orbitModels[i] = 0;
			orbitTimers[i] = 0;
			orbitIsActive[i] = false;
		}

		orbitDisplay = 0;

	}

	public final void setPower(int power)
	{
		this.power = power;
	}

	@Override
    public final void update()
	{
		final GameObject[] models = pool.getObjects();
		Enemy enemy;

		tick++;

		// Flying phase; once tick reaches timerLimit, the else branch below ends the effect.
		if (tick < timerLimit) {
			angle += 10;
			// Gravity applies only after enableGravity(); until then the effect flies straight.
			if (hasGravity) {
				velocity.y -= 0.05f;
			}

			Vector3 lastPosition = new Vector3();
			lastPosition.copyFrom(position);

			acceleration.copyFrom(velocity);
			acceleration.scale(0.6f);

			// Non-zero when the move collided with something
			int result = moveWithCollision(velocity, 0.5f, 2, 1);

			if (result != 0) {
				// Types 4 and 6 detonate on the next update by jumping tick to the limit; type 7
				// just vanishes.
				if (type == 4 || type == 6) {
					tick = timerLimit;
				}
				else if (type == 7) {
					deactivate();
				}
				else {
					// Type 3 stops at its pre-move position and leaves a grey smoke puff; the
					// return skips the enemy scan.
					if (type == 3) {
						tick = timerLimit;
						deactivate();
						position.copyFrom(lastPosition);
						Particle b = pool.acquireParticle();
						// acquireParticle can return null, and the spawn is then skipped.
						if (b != null) {
							b.reset();
							b.setLifetime(16);
							b.setColorRgba(0.4f, 0.4f, 0.4f, 0.6f);
							b.setFrame(82);
							b.setScale(1);
							b.setScaleSpeed(0.05f);
							b.setSpin(Platform.randomFloat() * 360);
							b.copyPosition(position);
						}
						return;
					} else {
						// Other types lose 40% of their speed per collision; velocity (1, 0, 0)
						// becomes 0.36 after two hits.
						velocity.x *= 0.6f;
						velocity.z *= 0.6f;
						velocity.y *= 0.6f;
					}
				}
			}
			else {
				for (int i = 0; i < models.length; i++) {
					enemy = (Enemy)models[i];
					if (models[i] != null) {
						if (models[i].isActive() && models[i].kind == 1) {
							float distance = Vector3.distance(position, models[i].getPosition());
							if (type == 6 || type == 4) {
								// A proximity hit on a solid enemy not already shot sets tick to
								// the limit, so the blast and its area damage follow on the next
								// update.
								if (distance <= models[i].getRadius() && models[i].isSolid() && !enemy.isShot()) {
									tick = timerLimit;
								}
							} else if (type == 3) {
								float damage;
								// Only half the radius is subtracted. Power 20 gives 20, 18, 16
								// and so on down to 2 on successive hits, then 0, which ends the
								// effect; several enemies in range in one tick each use up a step.
								if (distance - enemy.getRadius() / 2.0f <= range) {
									// Damage falls off with every hit
									damage = (float)power * ((float)charge / 10.0f);
									charge = Math.max(0, charge - 1);
									if ((int)damage == 0) {
										tick = timerLimit;
										break;
									}

									enemy.takeDamage((int)damage);
									Particle b = pool.acquireParticle();
									if (b != null) {
										b.reset();
										b.setLifetime(6);
										b.enableAdditive();
										b.setSpin((float)Platform.randomInRange(0,
												359));

										b.setScale(1);
										b.setScaleSpeed(0.4f);
										b.copyPosition(enemy.getPosition());
									}
								}
							} else if (type == 7) {
								// The first unshot enemy in range takes full power and the effect
								// deactivates, so at most one is hit.
								if (distance - enemy.getRadius() <= range) {
									if (enemy.isShot()) {
										continue;
									}
									enemy.takeDamage(power);
									deactivate();
									break;
								}
							}
						}
					}
				}
			}

			if (type == 6)
			{
				pool.acquireParticle();
			// Every 6th tick a trail sprite starts 0.2 units toward the player at scale 3.8 and
			// full opacity, overwriting the oldest slot once the index wraps at 10.
			if (tick % 6 == 0) {

			heartPositions[heartsActiveCount].copyFrom(position);
(scratch = directionTo(pool.getPlayer().getPosition())).normalize();
			scratch.scale(0.2f);
			heartPositions[heartsActiveCount].add(scratch);

			heartScales[heartsActiveCount].set(3.8f, 3.8f, 3.8f);
			heartOpacities[heartsActiveCount] = 1;
			heartsActiveCount++;
			if (heartsActiveCount >= capacity) heartsActiveCount = 0;
		}
			// Every slot grows by 0.3 per axis and fades by 0.08 each tick, so a sprite is fully
			// transparent 13 ticks after it starts.
			for (int i = 0; i < capacity; i++) {
		heartScales[i].translate(0.3f, 0.3f, 0.3f);
		heartOpacities[i] = Math.max(heartOpacities[i] - 0.08f, 0.0f);
	}

			// Every 3rd tick a sprite starts near the effect with a random y and z offset, 0.2
			// toward the player, a random roll and frame 74.
			if (tick % 3 == 0) {
			orbitPositions[orbitDisplay].copyFrom(position);
			orbitPositions[orbitDisplay].translate(0, -1.0f + Platform.randomFloat() * 3.0f, -1.0f + Platform.randomFloat() * 3.0f);
(scratch = directionTo(pool.getPlayer().getPosition())).normalize();
			scratch.scale(0.2f);
			orbitPositions[orbitDisplay].add(scratch);

			orbitRotations[orbitDisplay] = Platform.randomFloat() * 360;
			orbitModels[orbitDisplay] = 74;

			orbitTimers[orbitDisplay] = 0;
			orbitIsActive[orbitDisplay] = true;
			orbitDisplay++;
			if (orbitDisplay >= 20) orbitDisplay = 0;
		}
			// Frames advance every second tick: a sprite spawned on tick T shows 75 at T+1, 76 at
			// T+3 and 77 at T+5, and goes inactive at T+7.
			for (int i = 0; i < 20; i++) {
		orbitTimers[i] = Math.min(orbitTimers[i] + 1, 2);

		// Advance the sprite frame; hide it after the last one
		if (orbitTimers[i] == 2) {
			orbitTimers[i] = 0;
			orbitModels[i]++;
			if (orbitModels[i] > 77) {
				orbitModels[i] = 77;
				orbitIsActive[i] = false;
			}
		}
	}
			return;

} else if (type == 4) {
			// While flying, type 4 leaves a grey smoke puff every second tick.
			if (tick % 2 == 0) {
			Particle b = pool.acquireParticle();
			if (b != null) {
				b.reset();
				b.setLifetime(16);
				b.setColorRgba(0.4f, 0.4f, 0.4f, 0.6f);
				b.setFrame(82);
				b.setScale(1);
				b.setScaleSpeed(0.05f);
				b.setSpin(Platform.randomFloat() * 360);
				b.copyPosition(position);
			}
		}
	}
		} else {
			// Lifetime over: explode and damage the enemies in range
			deactivate();
			// Every active kind-1 object within range plus its radius takes power, with no isShot
			// check; then come the burst particles and a queued sound.
			if (type == 6 || type == 4) {
				for (int i = 0; i < models.length; i++) {
					if (models[i] != null && models[i].isActive() && models[i].kind == 1) {
						enemy = (Enemy)models[i];
						if (Vector3.distance(position,
								enemy.getPosition()) <= range + enemy.getRadius()) {
							enemy.takeDamage(power);
						}
					}
				}

				Particle b = pool.acquireParticle();
				if (b != null) {
					b.reset();
					b.setLifetime(6);
					b.setFrame(31);
					b.setScale(18);
					b.setScaleSpeed(0.01f);
					b.copyPosition(position);
				}

				b = pool.acquireParticle();
				if (b != null) {
					b.reset();
					b.setLifetime(4);
					b.setFrame(28);
					b.setSpin((float)Platform.randomInRange(0, 359));
					b.setScale(8);
					b.setScaleSpeed(1.0f);
					b.enableAdditive();
					b.copyPosition(position);
				}

				if (type == 4) {
					b = pool.acquireParticle();
					if (b != null) {
						b.reset();
						b.setLifetime(8);
						b.setFrame(29);
						b.setScale(4);
						b.setScaleSpeed(0.2f);
						b.enableAdditive();
						b.copyPosition(position);
					}
				}
				else if (type == 6) {
					b = pool.acquireParticle();
					if (b != null) {
						b.reset();
						b.setLifetime(10);
						b.setFrame(29);
						b.setSpin(90.0f);
						b.setScale(8);
						b.setScaleSpeed(0.2f);
						b.enableAdditive();
						b.setBillboard(false);
						b.copyPosition(position);
					}

					// Four additive sprites drift outward with a random horizontal speed and a
					// small upward speed.
					for (int i = 0; i < 4; i++) {
						b = pool.acquireParticle();
						if (b != null) {
							b.reset();
							b.setLifetime(20);
							b.setFrame(28);
							b.setSpin((float)Platform.randomInRange(0, 359));
							b.setSpinSpeed(Platform.randomInRange(0, 10) - 5.0f);
							b.setScale(15);
							b.setScaleSpeed(0.1f);
							b.enableAdditive();
							b.copyPosition(position);
							b.setVelocity(Platform.randomFloat() * 0.8f - 0.4f,
									(Platform.randomFloat() * 0.04f)
											+ 0.04f, Platform.randomFloat() * 0.8f
											- 0.4f);
						}
					}
				}
				soundPlayer.queuePlay(2, 6);
			}
		}
	}

	public final void setTimerLimit(int timerLimit)
	{
		// Counted in update ticks.
		this.timerLimit = timerLimit;
	}

	public final void setModel(int modelId)
	{
		this.modelId = modelId;
	}
}
