/*
 * Player object for a third-person game: each update() ticks its timers and eases facingAngle
 * toward a region center. Outside a script it reads stick and drag input, handles weapon switching
 * and a special area attack, picks a lock-on target and auto-aims, then applies gravity and floor
 * sliding; inside a script it follows an arc from startPosition to endPosition. It then rebuilds
 * three spring-bone strip meshes, syncs the region state and recomputes the aim point. reset()
 * must run before update() or draw(), because it builds the mesh buffers and sets mainWeapon.
 * draw() renders the body and weapon, and drawHud() renders the charge counter and full-screen
 * damage tints.
 */
package jp.co.renvolin.powerdollsTPS.actor;

import android.util.FloatMath;

import java.nio.Buffer;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

import jp.co.renvolin.powerdollsTPS.render.AngleUtil;
import jp.co.renvolin.powerdollsTPS.render.TextureHelper;
import jp.co.renvolin.powerdollsTPS.render.Vector3;
import jp.co.renvolin.powerdollsTPS.sound.Platform;
import jp.co.renvolin.powerdollsTPS.stage.GameProgress;

/**
 * Fields used here but not declared, such as position, yaw, pitch, pool, world, spriteManager,
 * currentRegion, meshSide and hitResult, come from the GameObject hierarchy.
 */
public class  Player extends GameObject{
	// 스크립트 이동 보간용 임시 벡터
	protected static Vector3 lerpStart = new Vector3();
	/**
	 * Both lerp vectors are static, so every Player instance shares them; they hold meaningful
	 * values only during the interpolation step of a scripted update().
	 */
	protected static Vector3 lerpEnd = new Vector3();

	final int maxLife = 200;
	/**
	 * Drops by one per update() down to 0; resetState() sets 90, and a hit taken while slowed sets
	 * 10.
	 */
	protected int attackCooldown; // 공격 쿨다운
	/**
	 * Counts consecutive frames in which update() steered facingAngle; it returns to 0 on any
	 * other frame.
	 */
	protected int faceTimer; // 진행 방향 추적 타이머

	/**
	 * reset() sets 5, setDifficulty() sets 10 or 5, and resetState() refills hp from maxHp.
	 */
	protected int hp; // 체력
	protected int maxHp; // 최대 체력

	protected int knockbackTimer; // 넉백 타이머
	/**
	 * getKnockbackForce() returns this scaled by 0.05, so a power of 10 gives 0.5.
	 */
	protected float knockbackPower; // 넉백 힘
	/**
	 * While above 0, drawHud() paints a red half-alpha overlay and isFlashing() is true; update()
	 * counts it down.
	 */
	protected int damageFlashTimer; // 피격 플래시 타이머
	/**
	 * Set to 4 by a hit while slowed; drawHud() shows a white 0.3-alpha overlay while it is above
	 * 0.
	 */
	protected int flashTimer; // 플래시 타이머
	protected boolean damaged; // 피격 여부
	protected int dashGauge; // 대시 게이지
	protected int activePanel; // 활성 패널
	/**
	 * Each special attack uses one; reset() gives 3, resetState() raises the count to at least 4,
	 * and drawHud() prints it.
	 */
	protected int attackCharges; // 남은 특수 공격 횟수
	protected int voiceTimer; // 음성 재생 간격 타이머
	protected int difficulty; // 난이도


	/**
	 * updateCamera() rebuilds this each frame as a point behind and above the player. Target
	 * scanning and the special attack measure from it.
	 */
	protected Vector3 aimPosition = new Vector3(); // 주시 위치
	protected Enemy target = null; // 타깃
	protected float targetDistance = 0; // 타깃까지 거리
	protected boolean targetInRange = true; // 조준선이 타깃에 닿는지 여부
	/**
	 * While switchState is 1 this counts up, and reaching 6 moves the state to 2; in any other
	 * state it decays to 0.
	 */
	protected int switchFrame; // 무장 전환 타이머
	protected int switchState; // 무장 전환 상태
	protected int frameIndex; // 애니메이션 프레임 인덱스

	protected int[] attackStages = new int[2]; // 공격 단계

	// 레이캐스트용 변수
	protected Vector3 aimOrigin = new Vector3(); // 조준 방향 끝점
	/**
	 * Unit direction from aimPosition to the enemy checked most recently in scanTargets(). After
	 * the loop it refers to the last enemy visited, not necessarily the target.
	 */
	protected Vector3 hitRay = new Vector3(); // 타깃 방향 레이

	/**
	 * Outside a script, x and z are rebuilt from input every frame and y gains gravity; during a
	 * script, y holds the per-frame height change.
	 */
	protected Vector3 velocity = new Vector3(); // 속도

	protected boolean onGround; // 착지 여부
	/**
	 * Result of world.hitCurrentRegion(position, startPosition, endPosition), evaluated on every
	 * non-scripted frame.
	 */
	protected boolean jumpPointFound; // 점프 지점 발견 여부
	/**
	 * While true, update() skips input, targeting and physics and moves the player along the
	 * scripted arc.
	 */
	protected boolean scripted; // 스크립트(자동 진행) 중인지

	protected int scriptFrame; // 스크립트 카운터
	protected int scriptLength; // 스크립트 길이
	protected Vector3 startPosition = new Vector3(); // 스크립트 시작 위치
	protected Vector3 endPosition = new Vector3(); // 스크립트 도착 위치

	protected float texOffset; // 텍스처 오프셋
	/**
	 * After each non-scripted physics step, this is position lowered by hitResult.distance.
	 */
	protected Vector3 previousPosition = new Vector3(); // 포지션 보존

	protected int punchTimer; // 펀치 타이머

	Animation effects = new Animation(); // 이펙트 애니메이션

	private int spawnTimer = 0; // 스폰 유예 타이머

	/**
	 * Set to 200 by the special attack; draw() dims the model from it and isReadyToAttack() needs
	 * it at 0.
	 */
	protected int fireCooldown; // 발사 쿨다운

	/**
	 * Scales horizontal movement by 0.3 and makes takeHit() flash the screen instead of removing
	 * hp.
	 */
	private boolean slowed; // 이동 속도 감소 상태

	/**
	 * The four hit levels range 0..2: 2 for an enemy within 8 units, 1 within 16 units. Each keeps
	 * its maximum over all enemies scanned in the frame.
	 */
	protected int hitLeft = 0; // 왼쪽 근접 판정
	protected int hitRight = 0; // 오른쪽 근접 판정
	protected int farHitLevel = 0; // 후방 판정
	protected int nearHitLevel = 0; // 측면 판정
	protected int airFrames; // 공중 경과 프레임
	protected boolean aiEnabled = true; // 자동 조준 유효

	public GameObject body = new GameObject(); // 바디

	/**
	 * One spring value per bone, three bones; updateSpringBones() smooths them toward per-frame
	 * targets.
	 */
	protected float[] springPos; // 스프링 위치
	protected float[] springVel; // 스프링 속도
	protected FloatBuffer uvBuffer;
	protected float[] uvData;
	protected FloatBuffer[] vertexBuffers;
	/**
	 * Per bone: 4 quads × 2 triangles × 3 vertices × 3 floats = 72 floats. uvData holds 4 × 6 × 2
	 * = 48.
	 */
	protected float[][] vertexData;
	/**
	 * Cycles through -7..8 while walking; when movement stops it steps toward 0 by magnitude.
	 */
	protected int walkFrame; // 보행 애니메이션 프레임
	protected boolean moving; // 지상에서 이동 중인 상태
	protected float swayAmount;
	/**
	 * Advances by 0.05 per frame and wraps from above 1 down by 2, so it stays in (-1, 1].
	 * swayAmount is its absolute value, a 0..1 triangle wave.
	 */
	protected float swayPhase;
	protected float facingAngle; // 진행 방향 각도
	protected float pitchVelocity; // X축 회전 속도
	/**
	 * Both angular velocities are in radians per frame, clamped to ±0.5 in updateMovement().
	 */
	protected float turnVelocity; // Y축 회전 속도
	protected Character subWeapon;
	protected Character mainWeapon; // 주 무장
	/**
	 * reset() copies this into mainWeapon and subWeapon, so all three refer to the same object
	 * afterwards.
	 */
	protected Character defaultWeapon; // 초기 무장

	/**
	 * 생성자
	 */
	public Player() {

	}

	public int getPunchTimer(){
		return punchTimer;
	}

	/**
	 * Not final, so a subclass can override it; this base version reports no invincibility.
	 */
	public boolean isInvincible() {
		return false;
	}

	public int getDashDirection() {
		return 0;
	}

	/**
	 * 음성 id（기본 1）
	 */
	public int getVoice() {
		return 1;
	}
	/** 대기 음성 id（기본 1） */
	public int getIdleVoice() {
		return 1;
	}

	public static int getStateValue(Character state) {
		return state.getWeaponType();
	}

	/**
	 * 상태를 초기화한다（시작/부활 시 호출）.
	 */
	public final void resetState() {
		// Restores combat values for a restart without touching position, meshes or weapons.
		// attackCharges is only raised: 2 becomes 4, while 6 stays 6.
		hp = maxHp;
		dashGauge = 20000;

		velocity.set(0, 0, 0);
		attackCooldown = 90;
		damageFlashTimer = 0;
		knockbackTimer = 0;
		knockbackPower = 0;
		flashTimer = 0;
		faceTimer = 0;
		attackCharges = Math.max(4, attackCharges);
		voiceTimer = 20;
		fireCooldown = 0;
		airFrames = 0;
		damaged = false;
	}

	protected void updateMovement() {
		// The ±0.5 factor halves pitch acceleration relative to yaw, and its sign flips vertical
		// drag when the look is inverted.
		float direction = isLookInverted() ? -0.5f : 0.5f;
		float stickX = spriteManager.getStickX();
		float stickY = spriteManager.getStickY();
		// The acceleration scales with getLookSensitivity(). A factor of 0 gives 0.0005 per frame, and
		// a factor of 1 gives 0.001.
		float acceleration = 0.0005f + (getLookSensitivity() * 0.0005f);

		// A drag delta adds turn speed. Holding still while dragging damps speed by 0.6 per frame,
		// so it stops quickly; after release the 0.85 factor lets it coast (0.1 → 0.085 → 0.072).
		if (spriteManager.getDragDeltaX() != 0.0f) {
			turnVelocity += spriteManager.getDragDeltaX() * acceleration;
		} else if (spriteManager.isDragging()) {
			turnVelocity *= 0.6f;
		} else {
			turnVelocity *= 0.85f;
		}

		if (spriteManager.getDragDeltaY() != 0.0f) {
			pitchVelocity += direction * (-acceleration
					* spriteManager.getDragDeltaY());
		} else if (spriteManager.isDragging()) {
			pitchVelocity *= 0.6f;
		} else {
			pitchVelocity *= 0.85f;
		}

		float maxTurn = 0.5f;
		turnVelocity = Math.max(-maxTurn, Math.min(maxTurn, turnVelocity));
		pitchVelocity = Math.max(-maxTurn, Math.min(maxTurn, pitchVelocity));
		// yaw and pitch are in radians; pitch is clamped below
		// to ±30 degrees.
		yaw += turnVelocity;
		pitch += pitchVelocity;

		double maxPitch = Math.toRadians(30.0);
		pitch = (float) Math.max(-maxPitch, Math.min(maxPitch, pitch));

		// The stick is rotated by yaw into world x/z at 0.3 units per frame. With yaw 0 and stickY
		// -1, x becomes 0.3 and z becomes 0.
		if (!scripted) {
			float moveSpeed = 0.3f;
			velocity.x = ((-stickX * FloatMath.sin(yaw)) + (-stickY * FloatMath.cos(yaw)))
					* moveSpeed;
			velocity.z = ((stickX * FloatMath.cos(yaw)) + (-stickY * FloatMath.sin(yaw))) * moveSpeed;

			// When mainWeapon.isDone(), the weapon's transform of the velocity for the current yaw
			// replaces the stick result, and the slow factor applies afterwards.
			if (mainWeapon.isDone()) {
				velocity = mainWeapon.transform(velocity, yaw);
			}
			if (slowed) {
				velocity.x *= 0.3f;
				velocity.z *= 0.3f;
			}

			// Counts as moving only when grounded with a nonzero horizontal velocity; airborne
			// frames never advance walkFrame.
			if (onGround && (velocity.x != 0.0f || velocity.z != 0.0f)) {
				moving = true;
			} else {
				moving = false;
			}

			// Walking runs 1..8, then 9 wraps to -7 and climbs again. When moving stops, -5
			// becomes 4, then 3, and so on down to 0.
			if (moving) {
				walkFrame++;
				if (walkFrame > 8) {
					walkFrame -= 16;
				}
			} else if (walkFrame != 0) {
				walkFrame = Math.abs(walkFrame) - 1;
			}
		}
	}

	public final Vector3 getPreviousPosition() {
		return previousPosition;
	}

	public void updateCamera() {
		// The ratio is 0 at level pitch and 1 at ±30°, so camera distance shrinks from 1.7 to 1.2;
		// at 15° it is 1.45. The point sits at yaw+165° (behind, 15° off-axis) and 0.7 units up.
		float speedRatio = Math.abs(pitch) / (float) Math.toRadians(30.0);
		float cameraDistance = ((1.0f - speedRatio) * 0.5f) + 1.2f;
		aimPosition.setFromAngles(getYaw()
				+ (float) Math.toRadians(180.0 - 15.0), -pitch,
				cameraDistance);
		aimPosition.translate(0, 0.7f, 0);
		aimPosition.add(position);
	}

	/**
	 * 조준 범위 안의 적을 찾아 타깃과 주변 판정을 갱신한다.
	 */
	public final void scanTargets() {
		GameObject[] objects = pool.getObjects();
		float[] lockAngles = { (float) Math.toRadians(20.0), (float) Math.toRadians(20.0),
				(float) Math.toRadians(50.0), (float) Math.toRadians(80.0) };
		hitLeft = 0;
		hitRight = 0;
		farHitLevel = 0;
		nearHitLevel = 0;
		float range = mainWeapon.getLockRange();
		// getAutoAimLevel() must return 0..3 to index this table. The accepted cone is 10
		// degrees plus the entry, so stage 0 gets 30 degrees.
		float lockAngle = lockAngles[getAutoAimLevel()];
		int level = 0;
		float rearAngle = (float) Math.toRadians(135.0);
		float sideAngle = (float) Math.toRadians(45.0);
		Vector3 forward = getFacing();
		aimOrigin.copyFrom(forward);
		aimOrigin.scale(range);
		aimOrigin.add(aimPosition);
		String positionMessage = "aaaaaaaaapos  y:" + position.y + "  x:" + position.x + "  z:" + position.z;
		Platform.reset();
		target = null;
		targetDistance = 0;
		targetInRange = false;
		// An enemy becomes the target when it is active, of kind 1, solid, within range and cone,
		// and testBody finds no obstacle. Range and lockAngle then shrink to that enemy's values,
		// so a later candidate must be no farther and at most 10° further off-axis to replace it.
		for (int i = 0; i < objects.length; i++) {
			body.copyPosition(position);
			if (objects[i] != null && objects[i].isActive() && objects[i].kind == 1) {
				Enemy enemy = (Enemy) objects[i];
				float distance = Vector3.distance(aimPosition, enemy.getPosition());
				float angle = Vector3.horizontalAngle(aimPosition, aimOrigin, enemy.getPosition());
				float rayDistance = Vector3.rayDistance(aimPosition, aimOrigin, enemy.getPosition());
				hitRay.copyFrom(enemy.getPosition());
				hitRay.subtract(aimPosition);
				hitRay.normalize();
				if (distance <= range && angle <= (float) Math.toRadians(10.0) + lockAngle && enemy.isSolid()) {
					Vector3 toEnemy = new Vector3();
					toEnemy.copyFrom(enemy.getPosition());
					toEnemy.subtract(position);
					// 사이에 장애물이 없을 때만 타깃으로 한다
					if (testBody(currentRegion, toEnemy) == 0) {
						target = enemy;
						targetDistance = distance;
						String hitMessage = "isHitRay2  scale:" + rayDistance + "   :" + enemy.getRadius();
						Platform.reset();
						// targetInRange means the aim line passes within the enemy's radius;
						// otherwise the enemy stays the target but is not under the crosshair.
						if (rayDistance <= enemy.getRadius()) {
							targetInRange = true;
							lockAngle = angle;
							range = distance;
						} else {
							targetInRange = false;
							lockAngle = angle;
							range = distance;
						}
					}
				}
				// This side and rear tally runs for every active enemy, locked or not, that is
				// more than 45° off the aim. Beyond 135° it feeds farHitLevel, otherwise
				// nearHitLevel.
				if (angle > sideAngle) {
					level = 0;
					if (distance <= 8.0f) {
						level = 2;
					} else if (distance <= 16.0f) {
						level = 1;
					}
					if (angle > rearAngle) {
						farHitLevel = Math.max(farHitLevel, level);
					} else {
						nearHitLevel = Math.max(nearHitLevel, level);
					}
					if (level != 0) {
						Vector3 side = Vector3.cross(hitRay, forward);
						// The sign of the cross product's y picks the side; an enemy exactly in
						// line gives 0 and raises neither side.
						if (side.y < 0.0f) {
							hitLeft = Math.max(hitLeft, level);
						}
						if (side.y > 0.0f) {
							hitRight = Math.max(hitRight, level);
						}
					}
				}
			}
		}
	}

	/***
	 * 타깃을 향하도록 방향을 보정한다(오토 에임).
	 */
	public final void aimAtTarget() {
		float[] aimSpeed = { 0.03f, 0.03f, 0.05f, 0.08f };
		// Runs only with a target, a nonzero auto-aim level and aiEnabled. Yaw and pitch toward
		// the target are computed from aimPosition with atan2, and both angles move toward them at
		// the weapon's aim rate through AngleUtil.clampAngle.
		if (target != null && getAutoAimLevel() != 0 && aiEnabled) {
			float dx = target.position.x - aimPosition.x;
			float dz = target.position.z - aimPosition.z;
			float horizontalDist = (float) Math.sqrt((dx * dx) + (dz * dz));
			float targetYaw = (float) Math.atan2(dz, dx);
			float targetPitch = (float) Math.atan2(
					target.position.y - aimPosition.y, horizontalDist);
			float interpolation = mainWeapon.getAimRate();

			yaw = AngleUtil.clampAngle(targetYaw, yaw, interpolation);
			pitch = AngleUtil.clampAngle(targetPitch, pitch, interpolation);
		}
	}

	/**
	 * 스프링 본을 시뮬레이션한다.
	 */
	protected void updateSpringBones() {
		float[] weights = { 0.8f, 1.2f, 0.5f };
		for (int bone = 0; bone < 3; ++bone) {
			float position = springPos[bone];
			float velocity = springVel[bone];

			// Picks a velocity target: ±0.05×weight by the sign of walkFrame while walking, 0
			// while standing, 0.05×weight while falling and -0.02×weight while rising.
			if (onGround) {
				if (moving) {
					if (walkFrame > 0) {
						springVel[bone] = 0.05f * weights[bone];
					} else {
						springVel[bone] = -0.05f * weights[bone];
					}
				} else {
					springVel[bone] = 0;
				}
			} else if (this.velocity.y < 0) {
				springVel[bone] = 0.05f * weights[bone];
			} else {
				springVel[bone] = -0.02f * weights[bone];
			}

			// 입력에 따른 흔들림 반영
			springPos[bone] = spriteManager.getStickX() * -0.05f * weights[bone];
			springVel[bone] += Math.abs(spriteManager.getStickX()) * 0.02f
					* weights[bone];
			// With an idle weapon, a large downward pull is added until the bone's previous
			// position passes -0.08.
			if (mainWeapon.isIdle() && position > -0.08f) {
				springPos[bone] += -0.5f * weights[bone];
			}
			// Exponential smoothing with a 1/8 step: an old value of 0 and a target of 0.06 give
			// 0.0075 this frame.
			springPos[bone] = ((position * 7) + springPos[bone]) / 8;
			springVel[bone] = ((velocity * 7) + springVel[bone]) / 8;

			// 5개 분절 메시 (폭 0.5)
			float[] meshX = { 0.5f, 0.25f, 0, -0.25f, -0.5f };
			float[] meshY = { 0, 0, 0, 0, 0 };

			// 세 번째 분절부터 변위를 누적
			float offsetY = 0f;
			float offsetX = 0f;
			int factor = 1;
			// Segments 0 and 1 stay fixed as the anchor. Offsets grow by 1, 2, 3 times, so the
			// cumulative bend is 1×, 3× and 6×: a spring value of 0.01 bends segments 2..4 by
			// 0.01, 0.03 and 0.06.
			for (int segment = 2; segment < 5; ++segment) {
				offsetY += springPos[bone] * factor;
				offsetX += springVel[bone] * factor;
				meshY[segment] = meshY[segment] + offsetY;
				meshX[segment] = meshX[segment] + offsetX;
				factor += 1;
			}

			// 정점 업데이트
			int vertex = 0;
			// Each quad joins adjacent segments as two triangles (v0, v1, v2) and (v3, v4, v5), 18
			// floats. The first component is 0, the second comes from meshX, and the third from
			// meshY ±0.5.
			for (int quad = 0; quad < 4; ++quad) {
				float currMeshY = meshY[quad];
				float afterMeshY = meshY[quad + 1];
				float currMeshX = meshX[quad];
				float afterMeshX = meshX[quad + 1];

				final float meshSize = 0.5f;
				vertexData[bone][vertex + 0] = 0;
				vertexData[bone][vertex + 1] = currMeshX;
				vertexData[bone][vertex + 2] = currMeshY - meshSize;

				vertexData[bone][vertex + 3] = 0;
				vertexData[bone][vertex + 4] = afterMeshX;
				vertexData[bone][vertex + 5] = afterMeshY - meshSize;

				vertexData[bone][vertex + 6] = 0;
				vertexData[bone][vertex + 7] = afterMeshX;
				vertexData[bone][vertex + 8] = afterMeshY + meshSize;

				vertexData[bone][vertex + 9] = 0;
				vertexData[bone][vertex + 10] = afterMeshX;
				vertexData[bone][vertex + 11] = afterMeshY + meshSize;

				vertexData[bone][vertex + 12] = 0;
				vertexData[bone][vertex + 13] = currMeshX;
				vertexData[bone][vertex + 14] = currMeshY + meshSize;

				vertexData[bone][vertex + 15] = 0;
				vertexData[bone][vertex + 16] = currMeshX;
				vertexData[bone][vertex + 17] = currMeshY - meshSize;
				vertex += 18;
			}
			// The put writes from position 0 only because the previous frame rewound the buffer.
			// The rewind also lets GL read the vertices from the start.
			vertexBuffers[bone].put(vertexData[bone]);
			((Buffer) vertexBuffers[bone]).position(0);
		}
	}

	public final boolean isFlashing() {
		return damageFlashTimer > 0 || flashTimer > 0;
	}

	public final boolean isKnockedBack() {
		return knockbackTimer > 0;
	}

	public final float getKnockbackForce() {
		return knockbackPower * 0.05f;
	}

	/**
	 * An attack needs no cooldown, no running script, a finished fireCooldown and an unlocked main
	 * weapon.
	 */
	public boolean isReadyToAttack() {
		return attackCooldown == 0 && !scripted && fireCooldown == 0
				&& !mainWeapon.isLocked();
	}

	public void takeHit() {
		// A locked main weapon ignores the hit entirely; otherwise an unslowed player loses one
		// hp, floored at 0.
		if (mainWeapon.isLocked()) {
			return;
		}

		// While slowed, hp does not drop. Attacks stay blocked for 10 frames and the screen
		// flashes instead.
		if (slowed) {
			if (hp > 0) {
				attackCooldown = 10;
				flashTimer = 4;
			}
		} else {
			hp = Math.max(0, hp - 1);
		}
	}

	public final boolean isDead() {
		return hp <= 0;
	}

	public void onFire() {
	}

	public void switchWeapons() {
	}

	public final Vector3 getVelocity() {
		return velocity;
	}

	public final void setWalkFrame(int frame) {
		walkFrame = frame;
	}

	public final void setKnockback(int time, float power) {
		knockbackTimer = time;
		knockbackPower = power;
	}

	@Override
	public void draw(GL10 gl) {
		// First pass: the weapon's guard-end hook runs under position and rotation only. The
		// second pass adds the walk bob and the brightness tint.
		gl.glPushMatrix();
		gl.glTranslatef(position.x, position.y, position.z);
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		applyRotation(gl);
		mainWeapon.onGuardEnd();
		gl.glPopMatrix();
		gl.glPushMatrix();
		gl.glTranslatef(position.x,
				position.y - 0.1f * (Math.abs(walkFrame) / 8.0f), position.z);

		float baseBrightness = 1.0f;
		float afterGlowBrightness = 0.2f;
		// Above 40 frames of fireCooldown the model is at 0.2 brightness, then it brightens
		// linearly: 20 gives 0.6, 1 gives 0.98, 0 gives full 1.0.
		float brightness = fireCooldown != 0 ? fireCooldown > 40 ? afterGlowBrightness
				: (1.0f - (baseBrightness - afterGlowBrightness)
						* fireCooldown / 40.0f) : baseBrightness;
		gl.glColor4f(brightness, brightness, brightness, 1.0f);

		applyRotation(gl);
		mainWeapon.onHitEnd();
		meshSide.setTextureId(mainWeapon.getKind());
		meshSide.draw(gl);

		mainWeapon.draw(gl);
		mainWeapon.drawOverlay(gl);
		mainWeapon.drawEffect(gl);

		// Depth writes stay off after draw() returns, so later draws inherit that state.
		gl.glDepthMask(false);
		gl.glPopMatrix();
	}

	public final void setAttackStages(int[] stages) {
		attackStages[0] = stages[0];
		attackStages[1] = stages[1];
	}

	@Override
	public void reset() {
		// Full reinitialisation: it places the player at (0, 2, 0), sets 5 hp and 3 charges,
		// clears timers and targeting, and rebuilds the spring meshes and their GPU buffers.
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

		swayPhase = 0;
		swayAmount = 0;

		maxHp = 5;
		hp = 5;
		dashGauge = 20000;
		attackCooldown = 0;
		damageFlashTimer = 0;
		knockbackTimer = 0;
		knockbackPower = 0;
		flashTimer = 0;
		damaged = false;

		target = null;
		targetDistance = 0;
		targetInRange = false;

		switchFrame = 0;

		switchState = 0;
		activePanel = 1;
		attackCharges = 3;
		voiceTimer = 0;
		faceTimer = 0;
		frameIndex = 0;

		hitLeft = 0;
		hitRight = 0;
		farHitLevel = 0;
		nearHitLevel = 0;

		punchTimer = 0;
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
		float halfLength = 0.5f;

		vertexData = new float[3][18 * 4];
		uvData = new float[2 * 3 * 4 * 2];

		for (int bone = 0; bone < 3; ++bone) {
			float endX = halfLength;
			float endY = 0.25f;
			int vertex = 0;
			// The rest mesh steps both edges down by 0.25 per quad (0.5/0.25, 0.25/0, 0/-0.25,
			// -0.25/-0.5), which matches the unbent meshX in updateSpringBones().
			for (int quad = 0; quad < 4; ++quad) {
				vertexData[bone][vertex + 0] = 0;
				vertexData[bone][vertex + 1] = endX;
				vertexData[bone][vertex + 2] = -halfLength;
				vertexData[bone][vertex + 3] = 0;
				vertexData[bone][vertex + 4] = endY;
				vertexData[bone][vertex + 5] = -halfLength;
				vertexData[bone][vertex + 6] = 0;
				vertexData[bone][vertex + 7] = endY;
				vertexData[bone][vertex + 8] = halfLength;
				vertexData[bone][vertex + 9] = 0;
				vertexData[bone][vertex + 10] = endY;
				vertexData[bone][vertex + 11] = halfLength;
				vertexData[bone][vertex + 12] = 0;
				vertexData[bone][vertex + 13] = endX;
				vertexData[bone][vertex + 14] = halfLength;
				vertexData[bone][vertex + 15] = 0;
				vertexData[bone][vertex + 16] = endX;
				vertexData[bone][vertex + 17] = -halfLength;

				vertex += 18;
				endX -= 0.25f;
				endY -= 0.25f;
			}
		}

		float endU = 0.25f;
		float beginU = 0.00f;
		int uv = 0;
		// Quad q maps to the texture band from 0.25q to 0.25(q+1) on the second coordinate, with
		// the full 0..1 span on the first.
		for (int quad = 0; quad < 4; ++quad) {
			uvData[uv + 0] = 0.0f;
			uvData[uv + 1] = beginU;

			uvData[uv + 2] = 0.0f;
			uvData[uv + 3] = endU;

			uvData[uv + 4] = 1.0f;
			uvData[uv + 5] = endU;

			uvData[uv + 6] = 1.0f;
			uvData[uv + 7] = endU;

			uvData[uv + 8] = 1.0f;
			uvData[uv + 9] = beginU;

			uvData[uv + 10] = 0.0f;
			uvData[uv + 11] = beginU;

			endU += 0.25f;
			beginU += 0.25f;
			uv += 12;
		}

		vertexBuffers = new FloatBuffer[3];
		springPos = new float[3];
		springVel = new float[3];

		for (int bone = 0; bone < 3; ++bone) {
			// updateSpringBones() overwrites these per-bone buffers every frame, so they must
			// exist before the first update().
			vertexBuffers[bone] = Platform.createFloatBuffer( vertexData[bone]);
			springPos[bone] = 0f;
			springVel[bone] = 0f;
		}

		uvBuffer = Platform.createFloatBuffer(uvData);
		// defaultWeapon must be set before reset(), because update() and draw() call mainWeapon
		// without a null check.
		mainWeapon = defaultWeapon;
		subWeapon = mainWeapon;

		effects.reset();

		// The body object resets together with the player.
		body.reset();
	}

	public final void setDifficulty(int difficulty) {
		this.difficulty = difficulty;
		// Difficulty 0 gives 10 hp and 1 gives 5. Any other value keeps the current hp.
		if (this.difficulty == 0) {
			maxHp = 10;
			hp = 10;
		}
		if (this.difficulty == 1) {
			maxHp = 5;
			hp = 5;
		}
	}

	@Override
	public void update() {
		// frameIndex cycles 0..7 and texOffset is a 0..1 sawtooth; all the cooldown timers floor
		// at 0.
		frameIndex = (frameIndex + 1) % 8;
		texOffset += 0.05f;
		if (texOffset > 1.0f) {
			texOffset -= 1.0f;
		}
		voiceTimer = Math.max(voiceTimer - 1, 0);
		swayPhase += 0.05f;
		if (swayPhase > 1.0f) {
			swayPhase -= 2.0f;
		}
		swayAmount = Math.abs(swayPhase);
		attackCooldown = Math.max(0, attackCooldown - 1);
		damageFlashTimer = Math.max(0, damageFlashTimer - 1);
		knockbackTimer = Math.max(0, knockbackTimer - 1);
		flashTimer = Math.max(0, flashTimer - 1);
		fireCooldown = Math.max(0, fireCooldown - 1);
		mainWeapon.update();

		if (switchState == 1) {
			switchFrame++;
			if (switchFrame > 5) {
				switchState = 2;
			}
		} else {
			switchFrame = Math.max(switchFrame - 1, 0);
		}
		// During phase 0 outside a script, facingAngle eases by 0.1 toward the region center.
		// Within 10 units of it, it eases toward the next region's center instead, if that exists.
		Vector3 homePosition = world.getRegionCenter(world
				.getCurrentRegion());
		if (homePosition != null && GameProgress.getPhase() == 0
				&& !scripted) {
			float dist = Vector3.distance(homePosition, position);
			Vector3 lookPosition = null;
			// 구역 중심에 가까우면 다음 구역을 향한다
			if (dist < 10.0f) {
				lookPosition = world.getRegionCenter(world.getCurrentRegion() + 1);
			}
			if (lookPosition == null) {
				lookPosition = homePosition;
			}
			facingAngle = AngleUtil.clampAngle((float) Math.atan2(
					lookPosition.z - position.z, lookPosition.x - position.x),
					facingAngle, 0.1f);
			faceTimer++;
		} else {
			faceTimer = 0;
		}

		if ( !scripted) {
			jumpPointFound = world.hitCurrentRegion(position,startPosition, endPosition);
		}

		// Runs even during a script so the camera can still turn; its movement part checks
		// scripted itself.
		updateMovement();

		if (!scripted) {
			mainWeapon.handleInput();
			if (spriteManager.justDown(4)) {
				switchWeapons();
			}

			// The special attack needs a charge and a finished fireCooldown. It costs one charge
			// and 200 frames of cooldown.
			if (spriteManager.justDown(2)
					&& attackCharges > 0 && fireCooldown == 0) {

				final int maxEnemyRange = 5;

				fireCooldown = 200;
				attackCharges--;

				final GameObject[] objects = pool.getObjects();
				final Vector3 origin = aimOrigin;
				final Vector3 targetPos = aimPosition;

				for (int i = 0; i < objects.length; ++i) {
					if (objects[i] != null && objects[i].isActive()
							&& objects[i].kind == 1) {

						Enemy enemy = (Enemy) objects[i];
						// Distance is measured to the enemy's surface: an enemy of radius 1 at 5.8
						// units gives 4.8 and is hit. Every qualifying enemy takes 10 damage, not
						// just the target.
						float distance = Vector3.distance(targetPos,
								enemy.getPosition())
								- enemy.getRadius();
						float hitAngle = Vector3.horizontalAngle(targetPos,
								origin, enemy.getPosition());

						if (distance <= maxEnemyRange
								&& hitAngle <= (float) Math.toRadians(360)
								&& enemy.isSolid()) {

							enemy.takeDamage(10);

							Vector3 enemyPosition = enemy.getPosition();

							// acquireParticle may return null; the enemy is still damaged, only
							// the effect is skipped.
							Particle splash = pool.acquireParticle();
							if (splash != null) {
								splash.reset();
								splash.setLifetime(6);
								splash.enableAdditive();
								splash.setFrame(27);
								splash.setSpin(Platform.randomInRange(0, 359));
								splash.setScale(1.0f);
								splash.setScaleSpeed(0.4f);
								splash.copyPosition(enemyPosition);
							}
							Particle light = pool.acquireParticle();
							if (light != null) {
								light.reset();
								light.setLifetime(3);
								light.enableAdditive();
								light.setColorRgb(8.0f, 0.6f, 0.2f);
								light.setFrame(30);
								light.setScale(6.0f);
								light.copyPosition(enemyPosition);
							}
						}
					}
				}
				punchTimer = 6;
			}

			if (punchTimer > 0) {
				--punchTimer;
				if (punchTimer <= 0) {
					punchTimer = 0;
				}
			}

			// Scanning must precede aiming, because aimAtTarget() uses this frame's target. Both
			// measure from the aimPosition set by the previous frame's updateCamera().
			scanTargets();
			aimAtTarget();

			// Gravity adds -0.02 per frame; nothing here caps the fall speed.
			velocity.y += -0.02f;

			// The result is a bit mask; bit 2 marks floor contact and decides onGround.
			int hit = slideAlongFloor(velocity, 0.5f, 1.8f, 1);
			onGround = (hit & 2) != 0;

			if (onGround) {
				airFrames = 0;
			}

			previousPosition.copyFrom(position);
			previousPosition.y -= hitResult.distance;

		} else {
			onGround = false;
			scriptFrame++;
			if (scriptFrame >= scriptLength) {
				// The script finishes by snapping to the end point exactly. Clearing currentRegion
				// skips the material and region update below on that frame.
				position.copyFrom(endPosition);
				scripted = false;
				velocity.set(0, 0, 0);
				currentRegion = null;
			} else {
				float prevY = position.y;
				// Linear interpolation plus a sine arc: scriptLength 20 and scriptFrame 10 give
				// the midpoint raised by 10. velocity.y takes the height change so the spring
				// bones react as if rising or falling.
				float progress = (float) scriptFrame / scriptLength;
				lerpStart.copyFrom(startPosition);
				lerpStart.scale(1.0f - progress);
				lerpEnd.copyFrom(endPosition);
				lerpEnd.scale(progress);
				Vector3.sum(lerpStart, lerpEnd, position);
				position.y += FloatMath.sin(progress * 3.1415927f) * 10.0f;
				velocity.y = position.y - prevY;
			}
		}

		updateSpringBones();

		// The region's material index becomes this object's state, and the world's current region
		// follows it.
		if (currentRegion != null) {
			setState( currentRegion.getMaterialIndex());
			world.setCurrentRegion(getState());
		}
		// Runs last so aimPosition reflects this frame's position for drawing and for the next
		// frame's scan.
		updateCamera();

		effects.update();
	}

	/**
	 * HUD를 그린다.
	 */
	public void drawHud(GL10 gl) {
		int[] hudPositionsX = {-4, -15, -2, 31, 70};
		int[] hudPositionsY = {100, 61, 18, -7, -9};
		int[] hudWidths = {96, 0, 48, 48, 96};
		int[] hudHeights = {176, 176, 176, 128, 128};

		gl.glColor4f(1, 1, 1, 1);
		// The charge counter is drawn 96 pixels from the right edge at y 176, with 32×64 digits.
		int numberX = Platform.getViewWidth() - 96;

		TextureHelper.drawNumber(gl, 126, attackCharges, -1, numberX, 176, 32, 64,
				TextureHelper.ALIGN_LEFT | TextureHelper.ALIGN_TOP);

		effects.draw(gl);

		// The red and white overlays can both show in the same frame, the white drawn over the
		// red.
		if (damageFlashTimer > 0) {
			gl.glColor4f(1, 0, 0, 0.5f);
			TextureHelper.drawRect(gl, Platform.getViewWidth(), Platform
					.getViewHeight());
		}

		if (flashTimer > 0) {
			gl.glColor4f(1, 1, 1, 0.3f);
			TextureHelper
					.drawRect(gl, Platform.getViewWidth(), Platform.getViewHeight());
		}
	}

	public final Vector3 getAimPosition() {
		// Returns the field itself, so callers see later updates, and any change they make moves
		// the aim point.
		return aimPosition;
	}

	public final int getHp() {
		return hp;
	}

	public final int getMaxHp() {
		return maxHp;
	}

	public final Enemy getTarget() {
		return target;
	}

	public final float getTargetDistance() {
		return targetDistance;
	}

	public final boolean isTargetInRange() {
		return targetInRange;
	}

	public final Character getMainWeapon() {
		return mainWeapon;
	}

	public final Character getSubWeapon() {
		return subWeapon;
	}

	public final Vector3 getAimOrigin() {
		return aimOrigin;
	}

	public final Vector3 getHitRay() {
		return hitRay;
	}
}
