/*
 * Missile weapon with the same per-call cycle as the machine gun, except that it also fires while
 * button 1 is held. handleInput counts idleTimer down and, when allowed, fires an immediate shot
 * at the player's target. The shot spawns impact and tracer particles, spends shotCost from step
 * and launches one casing into an eight-slot ring. update decays the flash and recoil values and
 * moves live casings, draw renders the body, afterimages and weapon sprite, and drawEffect renders
 * the muzzle flash. charging records a held button and suppresses the player's onFire callback
 * during a hold.
 */
package jp.co.renvolin.powerdollsTPS.actor;

import javax.microedition.khronos.opengles.GL10;
import jp.co.renvolin.powerdollsTPS.render.Vector3;
import jp.co.renvolin.powerdollsTPS.sound.Platform;
import jp.co.renvolin.powerdollsTPS.stage.GameProgress;

/** ミサイルタレット */
public final class MissileTurret extends Character {
  private int spriteId;
  private int flashStage;
  /** 基本画像 */
  private final int idleSprite = 61;
  private final int group = 1;
  private final int[] bodySprites = { 43, 43 };
  private final int[] hitSizes = { 2, 3 };
  private int index = 0;
  private final int maxGauge = 1000;
  private final int chargeTime = 70;
  private final int cooldownTicks = 50;
  private final int stepCount = 5;
  private final int level = 2;
  private final int reloadTicks = 3;
  /**
   * Fire interval in handleInput calls; reset makes it 7, or 5 when upgraded.
   */
  private int duration = 7;
  private final float range = 30f;
  private final float spread = 0.06f;
  private final int burstCount = 3;
  private final float power = 0.4f;
  /**
   * Set while the button is held, and cleared on release, on an ammo overdraw and on reset; while
   * set, shots skip player.onFire.
   */
  private boolean charging = false;

  @Override
  public final void resetIdle() {
    index = bodySprites.length - 1;
    idleTimer = 0;
  }

  @Override
  public final void onHitEnd() {
  }

  @Override
  public final boolean handleInput() {
    int hit = 0;
    Player player = pool.getPlayer();
    Enemy target = player.getTarget();
    float hitDist = player.getTargetDistance();
    boolean inRange = player.isTargetInRange();
    Vector3 pos = player.getPosition();

    // Thresholds use integer division: duration 7 gives 5 and 2, duration 5 gives 4 and 2.
    idleTimer = Math.max(0, idleTimer - 1);
    if (idleTimer == duration * 4 / 5) {
      flashStage = 1;
    } else if (idleTimer == duration * 2 / 5) {
      spriteId = idleSprite;
      flashStage = 0;
    }

    boolean shot = false;
    // Branch order matters: a fresh press fires without touching charging, a hold fires and sets
    // charging, and a release clears it. The release branch is reached only when neither earlier
    // branch matched.
    if (spriteManager.justDown(1) && !showGauge) {
      shot = true;
    } else if (spriteManager.isDown(1) && !showGauge) {
      shot = true;
      charging = true;
    } else if (spriteManager.justUp(1)) {
      charging = false;
    }

    // While held, this fires once every duration calls (7, or 5 upgraded), because each shot
    // resets idleTimer to duration.
    if (shot && idleTimer == 0) {
      player.setKnockback(3, 0.4F);
      Vector3 shotEnd;
      // A hit deals damage and sets hit so the two impact particles are spawned. A miss
      // gets only the tracer.
      if (target != null && inRange) {
        target.takeDamage(damage);
        shotEnd = player.getFacing();
        // Impact is 0.5 short of the target distance along the facing from the aim position,
        // jittered by up to ±0.05 per axis.
        shotEnd.scale(hitDist - 0.5f);
        shotEnd.add(player.getAimPosition());

        shotEnd.translate((Platform.randomFloat() * 0.1f - 0.05f),
            (Platform.randomFloat() * 0.1f - 0.05f),
            (Platform.randomFloat() * 0.1f - 0.05f));
        hit = 1;
      } else {
        // On a miss the end point is 20 units along the facing from the player position.
        shotEnd = player.getFacing();
        shotEnd.scale(20.0f);
        shotEnd.add(pos);
      }

      float dx = shotEnd.x - pos.x;
      float dz = shotEnd.z - pos.z;
      float dist = (float) Math.sqrt(dx * dx + dz * dz);
      float heading = (float) Math.atan2(dz, dx);
      float pitch = (float) Math.atan2(shotEnd.y - pos.y, dist);

      Particle particle;
      if (hit != 0 && (particle = pool.acquireParticle()) != null) {
        particle.reset();
        particle.setLifetime(6);
        particle.enableAdditive();
        particle.setFrame(27);
        particle.setSpin(Platform.randomInRange(0, 359));
        particle.setScale(0.8f);
        particle.setScaleSpeed(0.4f);
        particle.copyPosition(shotEnd);
      }
      if (hit != 0 && (particle = pool.acquireParticle()) != null) {
        particle.reset();
        particle.setLifetime(3);
        particle.enableAdditive();
        particle.setColorRgb(8.0f, 0.6f, 0.2f);
        particle.setFrame(30);
        particle.setScale(6.0f);
        particle.copyPosition(shotEnd);
      }
      // The tracer starts 10 units along the facing and is moved by a fixed -0.1 on each axis,
      // with no random jitter as in the gun. It uses the end point's heading and pitch for
      // orientation.
      if ((particle = pool.acquireParticle()) != null) {
        Vector3 offset = player.getFacing();
        offset.scale(10.0F);
        float x = pos.x + offset.x;
        float y = pos.y + offset.y;
        float z = pos.z + offset.z;
        x = x - 0.1F;
        y = y - 0.1F;
        z = z - 0.1F;

    	particle.reset();
        particle.setLifetime(10);
        particle.setFrame(30);
        particle.setBillboard(false);
        particle.setColorRgb(0.5F, 0.5F, 0.5F);
        particle.setScaleXYZ(20.0F, 0.2F, 1.0F);
        particle.enableAdditive();
        particle.setMeshIndex(1);

        float yaw = (float) Math.toDegrees(-heading);
        float pitchDegrees = (float) Math.toDegrees(pitch);
        particle.setYaw(yaw);
        particle.setPitch(pitchDegrees);
        particle.setSpin(90.0F);

        particle.setPosition(x, y, z);
        particle.copyVelocity(offset);
      }

      // Sound 2 is queued with argument 1, and only a shot outside a hold reports to
      // player.onFire.
      soundPlayer.queuePlay(2, 1);
      if (!charging) {
        player.onFire();
      }
      // Each update decays these: fillLevel by 0.4 (1.0, 0.6, 0.2, 0) and flashLevel by 0.25, so
      // the flash lasts four updates.
      fillLevel = 1.0f;
      flashLevel = 1.0f;
      flashScale = 0.2f;
      // This starts the cooldown and makes isIdle true until the next handleInput call.
      idleTimer = duration;
      // Each shot costs shotCost from step. Starting at 1000 with cost 70, the 15th shot
      // overdraws. Step is then clamped to 0, charging ends and the recovery gauge starts.
      if (step > 0) {
        step -= shotCost;
        if (step < 0) {
          step = 0;
          charging = false;
          showGauge = true;
          gaugeFrame = 0;
        }
      }
      // 8個のスロットを順に使い回す
      casingTimers[nextCasing] = 60;
      // casingTimers holds a casing's remaining ticks, and update skips entries at 0 or below.
      // spinSpeeds is the per-tick spin added to spins.
      xs[nextCasing] = 0.406f;
      ys[nextCasing] = 0.2f;
      // A casing starts at (0.406, 0.2) and moves by random velocities; with vys 0.08 it rises for
      // 7 ticks before gravity turns it, and it lives 60 ticks. A ninth shot reuses the oldest
      // slot even if that casing is still live.
      vxs[nextCasing] = 0.03f + Platform.randomFloat() * 0.04f;
      vys[nextCasing] = 0.06f + Platform.randomFloat() * 0.04f;
      spins[nextCasing] = Platform.randomFloat() * 360.0f;
      spinSpeeds[nextCasing] = Platform.randomFloat() * 40.0f - 20.0f;
      nextCasing = (nextCasing + 1) % 8;
    }

    return shot;
  }

  @Override
  public final void recharge() {
    if (!showGauge) {
      // Outside the gauge step regains 5 per call up to 1000; during the gauge gaugeFrame needs
      // 200 calls to reach 1000, which refills step and hides the gauge.
      step = Math.min(step + 5, maxGauge);
    } else {
      gaugeFrame = Math.min(gaugeFrame + 5, maxGauge);
      if (gaugeFrame == maxGauge) {
        gaugeFrame = 0;
        step = maxGauge;
        showGauge = false;
      }
    }
  }

  @Override
  public final void draw(GL10 gl) {
    // While countdown runs, a single sprite replaces the body: texture 59 when phase is 3,
    // otherwise 58.
    if (countdown == 0) {
      // Up to two afterimages at alpha 0.6 then 0.3, shifted in z by scaleSteps[count] with the
      // sign chosen by the dash direction, and in y by an earlier shake offset.
      int count = Math.min(counter, 2);
      Player player = pool.getPlayer();
      while (count > 0) {
        gl.glPushMatrix();
        gl.glColor4f(1.0F, 1.0F, 1.0F, 0.3F * count);
        gl.glScalef(1.0f, 1.0f, 1.0f);
        if (player.getDashDirection() == 1) {
          gl.glTranslatef(0.0F + 0.0F, 0.0F + shakeOffsets[counter - count],
              0.0F - scaleSteps[count]);
        } else {
          gl.glTranslatef(0.0F + 0.0F, 0.0F + shakeOffsets[counter - count],
              0.0F + scaleSteps[count]);
        }
        meshSide.setTextureId(43);
        meshSide.draw(gl);
        gl.glPopMatrix();
        count--;
      }
      float offsetY = shakeOffsets[counter];

      gl.glPushMatrix();
      gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
      gl.glScalef(1.0f, 1.0f, 1.0f);
      gl.glTranslatef(0.0F + 0.0F, 0.0F + offsetY, 0.0F);
      meshSide.setTextureId(43);
      meshSide.draw(gl);
      gl.glScalef(1.0f, 1.0f, 1.0f);
      gl.glPopMatrix();

      gl.glPushMatrix();
      gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
      gl.glScalef(1.1f, 1.1f, 1.1f);
      // The weapon sprite is scaled by 1.1 and offset by -0.02+0.02*fillLevel, which is 0 right
      // after a shot and settles to -0.02. This push stays open for the shared tail.
      gl.glTranslatef(0.0F + 0.01F, 0.0F + offsetY + (-0.02F + 0.02F * fillLevel), 0.0F);
      meshSide.setTextureId(spriteId);
    } else {
      gl.glPushMatrix();
      gl.glScalef(1.0f, 1.0f, 1.0f);
      gl.glTranslatef(0.0F, 0.0F, 0.0F);
      if (phase == 3) {
        meshSide.setTextureId(59);
      } else {
        meshSide.setTextureId(58);
      }
    }

    // Each branch leaves exactly one matrix pushed, with its texture chosen; this tail draws it
    // and pops that matrix.
    meshSide.draw(gl);
    gl.glScalef(1.0f, 1.0f, 1.0f);
    gl.glPopMatrix();
  }

  @Override
  public final void reset() {
    super.reset();
    setWeaponType(2);
    spriteId = 61;
    iconId = 1;
    duration = 7;
    limit = 1000;
    step = 1000;
    lockRange = 30.0f;
    aimRate = 0.06f;
    damage = 2;
    charging = false;
    shotCost = 70;
    upgraded = GameProgress.isWeaponUpgraded(1);
    if (upgraded) {
      damage = 3;
      duration = 5;
      shotCost = 50;
    }
  }

  @Override
  public final void update() {
    if (flashLevel > 0.0F) {
        flashLevel = Math.max(flashLevel - 0.25F, 0.0F);
        flashScale += 0.07F;
    }
    fillLevel = Math.max(fillLevel - 0.4F, 0.0F);
    countdown = Math.max(countdown - 1, 0);

    // Each live casing slot loses one tick, gains -0.01 vertical velocity, and moves and spins by
    // its velocities.
    for (int index = 0; index < 8; index++) {
        if (casingTimers[index] <= 0) {
            continue;
        }
        casingTimers[index]--;
        vys[index] += -0.01F;
        xs[index] += vxs[index];
        ys[index] += vys[index];
        spins[index] += spinSpeeds[index];
    }
  }

  @Override
  public final int getLimit() {
    // Returns -1 regardless of limit, which reset sets to 1000.
    return -1;
  }

  @Override
  public final boolean isIdle() {
    // True when idleTimer equals duration, which a shot sets and the next handleInput call lowers.
    return idleTimer == duration;
  }

  @Override
  public final void drawEffect(GL10 gl) {
    // The flash uses additive blending (GL_SRC_ALPHA, GL_ONE) with depth writes off. The last call
    // restores standard alpha blending. Mesh 78 is used while flashLevel is above 0.5, then 79.
    gl.glDepthMask(false);

    if (flashLevel > 0.0F) {
      gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
      // The flash alpha follows flashLevel, so it fades 1.0, 0.75, 0.5, 0.25 across updates.
      gl.glColor4f(1.0F, 1.0F, 1.0F, flashLevel);
      gl.glPushMatrix();
      gl.glPushMatrix();
      gl.glTranslatef(0.0F + 0.02F, 0.0F + 0.2F, 0.0F + 0.21F);
      gl.glScalef((0.5F), (0.5F), (0.5F));
      if (flashLevel > 0.5) {
        meshSide.setTextureId(78);
      } else {
        meshSide.setTextureId(79);
      }
      meshSide.draw(gl);
      gl.glPopMatrix();
      // The glow is drawn only above 0.5, at the flash's offset and with scale flashLevel*0.8; the
      // inner pop keeps the 0.5 flash scale out of it.
      if (flashLevel > 0.5) {
        gl.glColor4f(0.7F, 0.7F, 0.7F, 0.5F);
        gl.glTranslatef(0.0F + 0.02F, 0.0F + 0.2F, 0.0F + 0.21F);
        gl.glScalef(flashLevel * 0.8F, flashLevel * 0.8F, flashLevel * 0.8F);
        meshSide.setTextureId(30);
        meshSide.draw(gl);
      }
      gl.glPopMatrix();
      gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
    }
  }

  @Override
  public final void drawOverlay(GL10 gl) {
  }
}
