/*
 * Runs a charge-and-release melee swing. handleInput fills a meter while input 0 is held; once the
 * input is released at full, it sets charged and loads the countdown in idleTimer. update counts
 * idleTimer down, steps frameIndex through frameIds using the hold lengths in frameHolds, and
 * damages nearby enemies during the middle of the count. draw renders the current frame plus
 * additive flash layers timed by flashTicks, so a swing must be started by handleInput before update
 * or draw have anything to advance.
 */
package jp.co.renvolin.powerdollsTPS.actor;

import android.util.FloatMath;

import javax.microedition.khronos.opengles.GL10;

import jp.co.renvolin.powerdollsTPS.render.Vector3;
import jp.co.renvolin.powerdollsTPS.sound.Platform;

public final class SwingWeapon extends Character {
	/**
	 * Each row is the one above rotated by one place, so the three flash layers in draw, all
	 * indexed by (flashTicks / 2) % 3, always show three different textures at once.
	 */
	public static int[][] armFrames = 
		{
		{63, 64, 65}, 
		{64, 65, 63},
		{65, 63, 64},
		};
		
	private int totalTicks;
	private int cooldown;
	private boolean charged;
	private boolean chargeReady;
	private int flashTicks;
	private final int stageCount = 5;
	private final int readyFrame = 8;
	/**
	 * Frame i is shown for frameHolds[i] update calls; this table has one entry more than
	 * frameHolds, and its last entry is the rest frame shown once the countdown reaches zero.
	 */
	private final int frameIds[] = 
		{
		46, 47, 48, 49, 
		50, 49, 50, 49, 
		50, 49, 50, 49, 
		50, 49, 49, 50, 50, 48, 48
		};
	private final int frameHolds[] = 
		{
		2, 2, 2, 1,
		1, 1, 1, 1, 
		1, 1, 1, 1,
		1, 1, 1, 1, 1, 4
		};
	
	private final int maxMeter = 65536;
	private final int stageSpeed = 5;
	private int frameIndex = 0;
	private int chargeMeter = 0;
	private int chargeLevel = 0;
	private final int chargeRate = 20;
	
	protected Vector3[] offsets = new Vector3[] {
		new Vector3(-0.01f, 0.01f, 0.01f),
		new Vector3(-0.01f, 0.01f, -0.06f),
		new Vector3(-0.01f, 0.01f, -0.06f),
	};

	
	public SwingWeapon() {
	}
	
	@Override
	public void reset() {
		super.reset();
		setWeaponType(6);
		charged = false;
		iconId = 2;
		step = 65536;
	
		frameIndex = frameIds.length - 1;
		totalTicks = 0;
		for (int i = 0; i < frameHolds.length; i++) {
			totalTicks += frameHolds[i];
		}
		
		chargeLevel = 0;
		flashTicks = 0;
	}
	
	@Override
	public void resetIdle() {
		frameIndex = frameIds.length - 1;
		idleTimer = 0;
	}
	
	@Override
	public void onGuardEnd() {
		if (idleTimer > totalTicks / 4) {
			int walkIndex = 8 - (int) (16 * FloatMath.sin((1.0F - ((float) (idleTimer - (totalTicks / 4)) / (float) (totalTicks * 3 / 4))) * 1.5707964F));
			pool.getPlayer().setWalkFrame(walkIndex);
		}
	}
				
	@Override
	public int getKind() {
		return frameIds[frameIndex];
	}
	
	@Override
	public boolean isIdle() {
		return idleTimer == totalTicks;
	}
	
	@Override
	public boolean handleInput() {
		if (spriteManager.isDown(0) && !charged) {
			chargeMeter += chargeRate;
			// At full, chargeLevel flips between 0 and 1 on every further call while the input
			// stays held.
			if (chargeMeter >= 1000) {
				chargeMeter = 1000;
				chargeLevel ^= 1;
			}
			
			pool.getPlayer();
			
			Platform.reset();
		} else {
			if (chargeMeter >= 1000 && pool.getPlayer().dashGauge >= 1000) {
				charged = true;
				chargeReady = true;
				chargeMeter = 0;
			}
			
			chargeMeter = Math.max(0, chargeMeter - 20);
		}
		
		// A swing starts only from idle, restarting the frames at 0 and loading the full
		// countdown. charged stays true until update clears it at zero, so this block runs once
		// per swing.
		if (charged && idleTimer == 0) {
			soundPlayer.queuePlay(2, 5);					
			int voice = pool.getPlayer().getIdleVoice();
			soundPlayer.queuePlay(3, voice);
			frameIndex = 0;
		
			cooldown = 0;
			flashTicks = 0;
			
			idleTimer = totalTicks;
			
			if (step != -1) {
				step -= 1;
			}
		}
		return charged;
	}
	
	public int getChargeMeter() {
		return chargeMeter;
	}
	
	public void resetChargeMeter() {
		chargeMeter = 0;
	}
	
	public int getChargeLevel() {
		return chargeLevel;
	}
	
	public boolean isCharged() {
		return charged;
	}

	public boolean isChargeReady() {
		return chargeReady;
	}
	
	public void clearChargeReady() {
		chargeReady = false;
	}
	
	@Override
	public boolean isLocked() {
		return idleTimer > 4;
	}
		
	@Override
	public Vector3 transform(Vector3 velocity, float angle) {
		float[] speedTable = new float[] { 
			0.1f, 0.2f, 0.3f, 0.4f,
			1.2f, 1.4f, 1.6f, 1.8f,
			2.2f, 2.4f, 2.6f, 2.8f,
			3.0f, 3.2f, 3.4f, 3.6f, 3.8f, 4.0f
		};
		
		float speed = speedTable[Math.max(0, idleTimer - 6)];
		if (!dead) {
			speed = 0;
		}
		
		Platform.reset();

		Platform.reset();
		
		velocity.x = speed * (0.0F * FloatMath.sin(angle) + 0.4F * FloatMath.cos(angle));
		velocity.z = speed * (0.0F * FloatMath.cos(angle) + 0.4F * FloatMath.sin(angle));

		return velocity;
	}
	
	@Override
	public void update() {	
		pool.getPlayer();
		
		if (idleTimer != 0) {
			idleTimer = Math.max(0, idleTimer - 1);

			// Frame i ends when the countdown equals totalTicks minus the holds of frames 0..i, so
			// frame 0 ends at 22 and frame 1 at 20. Counts inside a hold match nothing, and at 0
			// the sum covers all of totalTicks, selecting the rest frame.
			int holdTimer = 0;
			for (int i = 0; i < frameHolds.length; i++) {
				holdTimer += frameHolds[i];
				if (idleTimer == totalTicks - holdTimer) {
					frameIndex = i + 1;
					break;
				}
			}
		}
		
		// With totalTicks 24, the count is above 18 in the opening, 5 to 18 (14 calls) in the
		// hitting window, and 0 to 4 in the recovery; charged is cleared only at 0.
		if (idleTimer > totalTicks - 6) {
			dead = true;
		} else if (idleTimer > totalTicks - 20) {			
			cooldown = Math.max(0, cooldown - 1);
			flashTicks += 1;

			cooldown = 4;
			
			Player player = pool.getPlayer();
			GameObject[] objects = pool.getObjects();
			
			float maxAngle = (float) Math.toRadians(60);
			Vector3 weaponPosition = player.getAimOrigin();
			Vector3 targetPosition = player.getAimPosition();
			
			for (int i = 0; i < objects.length; i++) {
				if (objects[i] == null || !objects[i].isActive() || objects[i].kind != 1) {
					continue;
				}
				
				Enemy enemy = (Enemy) objects[i];
				float distance = Vector3.distance(targetPosition, enemy.getPosition()) - enemy.getRadius();
				float angle = Vector3.horizontalAngle(targetPosition, weaponPosition, enemy.getPosition());
				
				// The hit test compares the enemy's surface distance from the aim position, which
				// must be within 6, and the horizontalAngle result, which must be within 60 degrees
				// in radians. Damage repeats on every call of the window, so an enemy that stays
				// inside it takes 5 up to 14 times.
				if (distance <= 6.0f && angle <= maxAngle && enemy.isSolid()) {
					float amount = 5;
					soundPlayer.queuePlay(2, 8);					
					enemy.takeDamage((int) amount);
					
					float x1 = 0;
					float y1 = 0;
					float z1 = 0;
					
					Vector3 temp = enemy.getPosition();
					float x0 = temp.x;
					float y0 = temp.y;
					float z0 = temp.z;
					
					Particle particle = null;
					
					// Generate sparks...
					
					particle = pool.acquireParticle();
					if (particle != null) {
						particle.reset();
						particle.setLifetime(6);
						
						particle.enableAdditive();

						particle.setFrame(27);

						particle.setSpin(Platform.randomInRange(0, 359));						
						x1 = x0 + (Platform.randomFloat() * 0.4f) - 0.2f;
						y1 = y0 + (Platform.randomFloat() * 0.4f) - 0.2f;
						z1 = z0 + (Platform.randomFloat() * 0.4f) - 0.2f;
						particle.setPosition(x1, y1, z1);
						
						particle.setScale(0.6f);
						particle.setScaleSpeed(0.4f);
					}
					
					particle = pool.acquireParticle();
					if (particle != null) {
						particle.reset();
						particle.setLifetime(3);
						particle.enableAdditive();

						particle.setColorRgb(8.0f, 0.6f, 0.2f);
						particle.setFrame(30);

						particle.setScale(6.0f);
						particle.copyPosition(temp);
					}
				}				
			}
			
		} else {
			if (idleTimer <= 0) {
				dead = false;
				charged = false;
			}
		}
	}
	
	@Override
	public void drawOverlay(GL10 gl) {
	}
	
	@Override
	public void draw(GL10 gl) {
		// Draw our weapon.
		gl.glPushMatrix();
		gl.glScalef(1.0f, 1.0f, 1.0f);
		
		meshSide.setTextureId(frameIds[frameIndex]);		
		meshSide.draw(gl);

		gl.glScalef(1.0f, 1.0f, 1.0f);
		gl.glPopMatrix();
		
		if (frameIndex < 3) {			
			gl.glPushMatrix();

			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
			
			gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
			meshSide.setTextureId(70);

			if (frameIndex == 0) {
				gl.glTranslatef(-0.06f, 0.14f, 0.3f);
			} else if (frameIndex == 1) {
				gl.glTranslatef(-0.06f, 0.1f, 0.2f);
			} else if (frameIndex == 2) {
				gl.glTranslatef(-0.06f, 0.1f, 0.3f);
			}
			
			gl.glScalef(0.8f, 0.8f, 0.8f);
			meshSide.draw(gl);
			gl.glPopMatrix();
			
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		}
		
		if (flashTicks > 0) {
			// Fades linearly: flashTicks 7 gives 0.5, and 14, the window's last count, gives 0.
			float level = 1.0f - (flashTicks / 14.0f);
			
			gl.glDepthMask(false);
			
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
			
			gl.glPushMatrix();
			gl.glColor4f(1.0f, 1.0f, 1.0f, level);
			// For example, flashTicks 4 selects column 2, so the three layers show 65, 63 and 64.
			meshSide.setTextureId(armFrames[0][(flashTicks / 2) % 3]);
			gl.glTranslatef(-0.02f, 0.95f, 1.2f);
			
			gl.glRotatef(43, 1.0f, 0.0f, 0.0f);
			gl.glScalef(1.0F, 2.0F, 1.0f);
			meshSide.draw(gl);
			gl.glPopMatrix();
					
			gl.glPushMatrix();
			gl.glColor4f(1.0f, 1.0f, 1.0f, level);
			meshSide.setTextureId(armFrames[1][(flashTicks / 2) % 3]);
			gl.glTranslatef(-0.03f, 0.95f, -0.35f);
			
			gl.glRotatef(-47, 1.0f, 0.0f, 0.0f);
			gl.glScalef(1.0F, 2.0F, 1.0f);
			meshSide.draw(gl);
			gl.glPopMatrix();
			
			gl.glPushMatrix();
			gl.glColor4f(1.0f, 1.0f, 1.0f, level);
			meshSide.setTextureId(armFrames[2][(flashTicks / 2) % 3]);
			gl.glTranslatef(-0.04f, -0.5f, 1.1f);
			
			gl.glRotatef(136, 1.0f, 0.0f, 0.0f);
			gl.glScalef(1.0F, 2.0F, 1.0f);
			meshSide.draw(gl);
			gl.glPopMatrix();
			
			gl.glPushMatrix();
			gl.glColor4f(1.0f, 1.0f, 1.0f, level);
			int textureIds[] = new int[] { 66, 67 };
			int textureId = textureIds[(flashTicks / 2) % 2];
			meshSide.setTextureId(textureId);
			gl.glTranslatef(-0.05f, 0.08f, 0.4f);
			
			gl.glRotatef(0 - flashTicks, 1.0f, 0.0f, 0.0f);
			
			gl.glScalef(0.3f + (flashTicks * 0.05f), 0.3f + (flashTicks * 0.05f), 0.3f + (flashTicks * 0.05f));
			meshSide.draw(gl);
			gl.glPopMatrix();
			
			gl.glPushMatrix();
			if (flashTicks < 8) {
				gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
			} else {
				gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f - ((flashTicks - 8) * 0.2f));
			}
			
			meshSide.setTextureId(70);
			gl.glTranslatef(-0.06f, 0.08f, 0.4f);
			
			gl.glScalef(0.8f, 0.8f, 0.8f);
			meshSide.draw(gl);
			gl.glPopMatrix();
			
			gl.glPushMatrix();
			
			// Picks the texture by flashTicks (below 4, below 7, the rest); the last one loses 0.2
			// alpha per count past 7.
			if (flashTicks < 4) {
				gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
				meshSide.setTextureId(71);
			} else if (flashTicks < 7) {
				gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
				meshSide.setTextureId(72);
			} else {
				gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f - ((flashTicks - 7) * 0.2f));
				meshSide.setTextureId(73);
			}
			
			gl.glTranslatef(-0.07f, -0.25f, 0.0f);
			gl.glScalef(1.5f, 1.5f, 1.5f);
			meshSide.draw(gl);
			gl.glPopMatrix();
						
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		}
	}
	
	@Override
	public void drawEffect(GL10 gl) {
		gl.glDepthMask(false);
	}
	
	@Override
	public int getLimit() {
		return 2;
	}
}
