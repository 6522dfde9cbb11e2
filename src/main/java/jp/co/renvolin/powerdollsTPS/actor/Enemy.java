/*
 * Runs every enemy-side actor of the game: ordinary units (mode 0), special units whose unitStats
 * row is chosen from type (mode 1), and shots (mode 2). Shots and stop-slot children are pooled
 * Enemy objects, spawned by spawnAttack and spawnShot, which link back to their spawner through
 * owner. Each pooled object must go through reset, then have its position set, then configure,
 * because configure records spawnPos from position. Every frame, update counts down timers,
 * resolves contact with the player, picks movement by moveType and a sprite by weaponType, fires
 * when the player is in range with a clear line, and moves with collision; once health reaches 0
 * it runs the death and removal sequence instead. draw renders beams, trails, the body and effects
 * from drawPosition, and the static stopSlots and activeStopCount are shared by a type-4 special
 * unit and the children it spawns.
 */
package jp.co.renvolin.powerdollsTPS.actor;

import android.util.FloatMath;

import javax.microedition.khronos.opengles.GL10;
import jp.co.renvolin.powerdollsTPS.render.Vector3;
import jp.co.renvolin.powerdollsTPS.sound.Platform;
import jp.co.renvolin.powerdollsTPS.stage.GameProgress;

/**
 * Relies on members inherited from GameObject and not declared here: position, pool,
 * currentRegion, hitResult, soundPlayer, the meshes meshTop, meshSide and meshRight, and the
 * collision helpers testBody, moveWithCollision and slideAlongFloor. One class serves as both unit
 * and shot, so reset() clears every field and each mode then uses only some of them.
 */
@SuppressWarnings("unused")
public final class Enemy extends GameObject {
    // 0:移動タイプ 1:アニメタイプ 2:移動時間 3:待ち時間 4:移動速度 5:攻撃タイプ 6:即時攻撃 7:攻撃間隔
    // 8:体力 9:未使用 10:スケール 11:得点 12:武器タイプ 13:難易度1の体力
    public static final int[][] unitStats = new int[][]{{5, 0, 30, 10, 8, 26, 0, 80, 3, 0, 250, 20, 0, 5}, {5, 0, 30, 20, 12, 31, 0, 20, 4, 0, 250, 40, 1, 10}, {0, 0, 0, 0, 12, 31, 0, 100, 4, 0, 250, 40, 1, 10}, {5, 0, 30, 10, 8, 26, 0, 80, 12, 0, 250, 100, 2, 22}, {0, 0, 0, 0, 8, 26, 0, 80, 12, 0, 250, 100, 2, 22}, {6, 0, 1, 0, 5, 25, 0, 5, 15, 0, 230, 80, 3, 24}, {8, 0, 30, 10, 10, 27, 0, 80, 60, 1, 300, 300, 4, 75}, {12, 0, 30, 10, 10, 27, 0, 80, 60, 1, 300, 300, 4, 75}, {5, 0, 30, 20, 5, 26, 0, 40, 80, 0, 350, 400, 5, 120}, {10, 0, 50, 10, 5, 28, 0, 40, 200, 0, 600, 1000, 6, 200}, {9, 0, 5, 0, 10, 30, 0, 80, 28, 3, 150, 30, 7, 60}, {7, 0, 10, 0, 50, 26, 0, 30, 500, 2, 500, 1500, 8, 600}, {11, 0, 30, 10, 8, 26, 0, 80, 3, 0, 250, 20, 0, 5}, {9, 0, 5, 0, 10, 30, 0, 80, 28, 3, 150, 30, 7, 60}, {9, 0, 5, 0, 10, 30, 0, 80, 28, 3, 150, 30, 7, 60}, {9, 0, 5, 0, 10, 30, 0, 80, 28, 3, 150, 30, 7, 60}, {9, 0, 5, 0, 10, 30, 0, 80, 28, 3, 150, 30, 7, 60}, {9, 0, 5, 0, 10, 30, 0, 80, 28, 3, 150, 30, 7, 60}, {9, 0, 5, 0, 10, 30, 0, 80, 28, 3, 150, 30, 7, 60}, {9, 0, 5, 0, 10, 30, 0, 80, 28, 3, 150, 30, 7, 60}, {9, 0, 5, 0, 10, 30, 0, 80, 28, 3, 150, 30, 7, 60}, {9, 0, 5, 0, 10, 30, 0, 80, 28, 3, 150, 30, 7, 60}};
    /**
     * One row per weaponType, the value in column 12 of unitStats, which configure copies into
     * frames; the nine rows cover weaponType 0 to 8. update indexes a row by moveStep,
     * chargeTimer, attackFrame or dashTimer depending on weaponType, so the row length bounds
     * those indexes: weaponType 6 caps attackFrame at 8, giving at most index 4 of its five
     * entries, and weaponType 4 reaches entries 2 and 3 only while dashing.
     */
    public static final int[][] animFrames = new int[][]{new int[]{96, 91, 92, 93, 94, 95}, new int[]{123, 118, 119, 120, 121, 122}, new int[]{117, 112, 113, 114, 115, 116}, new int[]{124, 125}, new int[]{97, 98, 99, 100}, new int[]{107, 108}, new int[]{109, 110, 111, 110, 109}, new int[]{106}, new int[]{104, 101, 102, 103}};
    /**
     * Sprite sequences for the side-stepping moveType 7: row 1 when sideDir is -1, row 0
     * otherwise. update advances one entry every two updates after each reversal and then holds
     * the last entry.
     */
    public static final int[][] walkFrames = new int[][]{new int[]{104, 101, 102, 103}, new int[]{102, 101, 104, 105}};
    /**
     * Yaw offsets in radians added to the aim bearing. Row 0 is a single straight shot, row 1
     * three shots at 0 and plus or minus 10 degrees, row 2 four shots at plus or minus 10 and 30
     * degrees. Attack types 7, 8 and 9 use rows 0, 1 and 2. Every other branch reads row 0 with i
     * equal to 0, because its shot count stays 1.
     */
    private static float[][] angleSpread = new float[][]{new float[]{0.0f}, new float[]{0.0f, (float) Math.toRadians(10.0), -((float) Math.toRadians(10.0))}, new float[]{(float) Math.toRadians(30.0), (float) Math.toRadians(10.0), -((float) Math.toRadians(10.0)), -((float) Math.toRadians(30.0))}};
    /**
     * Scratch vectors shared by every Enemy instance. computeAimDir returns tmpAim itself, so a
     * direction taken from it is overwritten by the next aim calculation. Sharing them only works
     * while enemies are updated and drawn one at a time.
     */
    private static Vector3 tmpAim = new Vector3();
    private static Vector3 tmpPos = new Vector3();
    /**
     * Cap on how many stop-slot children a type-4 special unit keeps alive; update compares
     * activeStopCount with it before spawning. With nine slots and a cap of 5, a disabled slot
     * exists whenever spawning is allowed, as long as the count matches the enabled slots.
     */
    public static int maxStopSlots = 5;
    /**
     * Number of enabled stop slots, shared by all instances. It rises by one for each child
     * spawned in the moveType 10 branch and falls by one when a child of kind 13 or more frees its
     * slot. Configuring a type-4 special unit sets it back to 0.
     */
    private static int activeStopCount = 0;
    /**
     * Nine spawn slots for children of the type-4 special unit, created in configure. update sorts
     * this array in place by distance to the player, so a slot's array position changes over time.
     * Code that frees a slot therefore searches by getIndex() instead of by array position.
     */
    private static Locator[] stopSlots = new Locator[9];
    /**
     * Counts updates while health is above zero. The moveType 7 branch resets it at each side-step
     * reversal, and stepTimer / 2 picks the walkFrames entry.
     */
    private int stepTimer;
    private int fire;
    /**
     * Difficulty selector. A value of 1 takes health from column 13 of unitStats instead of column
     * 8, so kind 0 gets 5 instead of 3. It passes unchanged to every shot and child this object
     * spawns.
     */
    private int variation;
    /**
     * For units (modes 0 and 1) this is the unitStats row. For shots (mode 2) it is the shot kind
     * 0 to 4 that draw, takeDamage and update switch on. spawnShot creates units of kind 13 or
     * more, and kind - 13 is the index of the stop slot each one holds.
     */
    private int kind;
    /**
     * 0 is an ordinary unit, 1 a special unit whose kind comes from type, 2 a shot.
     */
    private int mode;
    /**
     * Counts down by one per update and stops at 0. A shot is removed once it reaches 0;
     * spawnAttack sets a value per attack type, for example 40 for types 19 to 21.
     */
    private int lifetime;
    /**
     * Texture id of the body quad; -1 hides the body, while beams and particles still draw. Units
     * rewrite it every update from frames or walkFrames, and shots of kind 0 and 1 are fixed at
     * 17.
     */
    private int sprite;
    /**
     * Updates since the unit last had the player in range with a clear line, capped at 800. At
     * 800, units with weaponType 0, 1, 2 or 4 steer back toward spawnPos.
     */
    private int idleTimer;
    private boolean wandering;
    /**
     * Set each update from bit value 2 of the collision result. A floating animType 1 unit starts
     * a new move only while this is true.
     */
    private boolean grounded;
    private int health;
    private int maxHealth;
    /**
     * Score passed to GameProgress.addScore at final removal. configure takes it from column 11
     * for units; shots and slot children carry 0.
     */
    private int dropValue;
    /**
     * -1 means nothing is dropped. Any other value is passed to a Coin acquired at the removal
     * position.
     */
    private int markerType;
    /**
     * Added to velocity.y once per update. animType 6 skips it, and animType 2 skips it while
     * dashing. Straight shots set it to 0; lobbed shots set -0.005 or -0.01.
     */
    private float gravityY;
    /**
     * The object that spawned this shot or child. When owner.isDefeated() is true, the next update
     * zeroes health and drops the reference, so shots and children die with their spawner. draw
     * also reads owner's position and weaponType for beam shots of kind 3 and 4.
     */
    private Enemy owner;
    private float scale;
    /**
     * Both radii are scale * 0.5 for units, 0.5 after reset and 0.1 for beam shots. radius is used
     * for contact with the player and for slideAlongFloor, hitRadius for the other collision
     * helpers.
     */
    private float radius;
    private float hitRadius;
    /**
     * Angle in degrees about x. animType 3 alternates between -5 and +5 with the parity of
     * moveStep, and removal debris copies it as spin.
     */
    private float wobbleAngle;
    /**
     * Hover target for animType 2, set at random between 4 and 6 by configure.
     */
    private float jumpHeight;
    /**
     * Copy of hitResult.distance after the latest collision move. It is the hover measure for
     * animType 2, and position.y - groundHeight becomes the Coin hover offset on removal.
     */
    private float groundHeight;
    /**
     * Updates left of the red damage tint; takeDamage raises it to at least 3.
     */
    private int damageFlash;
    /**
     * Updates left of random jitter of up to 0.4 per axis; takeDamage raises it to at least 6.
     */
    private int shakeTimer;
    /**
     * Updates until the next shot. It only counts down while dashTimer is 0, so a dash delays
     * firing.
     */
    private int attackCooldown;
    /**
     * Updates left in a 30-update dash. While it runs, no new movement phase starts.
     */
    private int dashTimer;
    /**
     * 1 during a moveType 8 or 12 dash. It makes contact within radius + 1.5 hit the player and
     * turns off the push-out.
     */
    private int dashAttack;
    /**
     * Position within the current movement phase. At 0 a new direction may be chosen. Once a
     * direction is picked, moveStep climbs by two in the first update and by one after that until
     * it reaches moveDuration, then returns to 0 and waitTimer starts.
     */
    private int moveStep;
    /**
     * Updates of pause between movement phases, loaded with waitDuration. Movement only starts
     * while it is 0.
     */
    private int waitTimer;
    /**
     * Runs from 0 to 1, rising by 0.2 per update. While it is below 1, draw squeezes, stretches
     * and darkens the body. takeDamage sets it to 1, shots start at 1, and units start at reset's
     * 0.
     */
    private float fade;
    /**
     * 90-update explosion countdown, used only by mode 1 units after their health reaches 0.
     */
    private int explodeTimer;
    /**
     * Set to 90 when the explosion ends. draw skips everything while it is above 0, and update
     * counts it down to 1 before final removal.
     */
    private int deathTimer;
    /**
     * Increases every update. configure starts it at a random 0 to 30, so the wave animations of
     * different units are out of step.
     */
    private int tick;
    /**
     * In mode 1 it picks kind: 0 gives 8, 4 gives 9, 5 gives 6, 7 gives 11. It is copied to shots
     * and children and is tested by the moveType 10 and 11 logic.
     */
    private int type;
    private int pattern;
    private int targetIndex;
    private int subPhase;
    private int subTimer;
    private int stepIndex;
    /**
     * Cleared at the start of each update. isDefeated also reports true once health is 0.
     */
    private boolean defeated;
    private boolean dying;
    /**
     * Rises by 0.01 per update while dying, so the shrink and flash in draw last 100 updates
     * before dying is cleared.
     */
    private float dyingProgress;
    /**
     * moveType through moveSpeed come from columns 0 to 4 of unitStats. moveSpeed is column 4 in
     * hundredths of a unit per update, so 8 gives 0.08.
     */
    private int moveType;
    private int animType;
    private int moveDuration;
    private int waitDuration;
    private float moveSpeed;
    /// <summary>
    /// アタックタイプ 攻撃方式が記入されている
    /// </summary>
    private int attackType;
    /**
     * 1 zeroes the first attackCooldown, so the unit may fire in its first update in range.
     */
    private int instantAttack;
    /**
     * Base cooldown. After an attack the cooldown becomes this plus a random amount up to this
     * again, or exactly this for attackType 25.
     */
    private int attackInterval;
    /**
     * Column 12 of unitStats. It selects frames, the attack range, the muzzle offset and the
     * sprite logic, plus special cases: wall reversal for 8 and the charge glow for 3.
     */
    private int weaponType;
    /**
     * Set by getAttackRange, plus 30 for mode 0 kinds 2 and 4. update fires only while the ground
     * distance to the player is below it, and derives farRange and nearRange from it.
     */
    private float attackRange;
    /**
     * When true, a kind 0 shot answers damage by launching a SkillEffect away from the player
     * instead of losing health. A mode 0 unit with it set spawns a SkillEffect at removal instead
     * of debris.
     */
    private boolean reflective;
    /**
     * Charge cycle of moveType 6. State 0 waits for the player to be in range with a clear line,
     * state 1 charges for 80 updates, and state 2 keeps a 40-update firing window open.
     * attackCooldown is held at 99 in states 0 and 1.
     */
    private int chargeState;
    private float lockonYaw;
    private float lockonPitch;
    /**
     * Lockout of 200 updates that starts with each dash.
     */
    private int dashCooldown;
    /**
     * Updates left before moveType 7 reverses. sideStepDuration keeps its starting value, so
     * sideStepDuration - sideStepTimer gives the updates elapsed in the current step.
     */
    private int sideStepTimer;
    private int sideStepDuration;
    /**
     * +1 or -1, flipped at each reversal. -1 moves at +90 degrees from the player bearing and
     * selects walkFrames row 1.
     */
    private int sideDir;
    /**
     * Set when a weaponType 8 unit hits a wall, so it reverses only once; cleared 10 updates into
     * the next side step.
     */
    private boolean wallHit;
    /**
     * Updates until a weaponType 8 unit may add the attackType 32 spray to its gunfire; reloaded
     * with 40 to 80.
     */
    private int berserkCooldown;
    /**
     * True once the explosion has started, so the mode 1 death path does not restart it after
     * deathTimer runs out.
     */
    private boolean exploded;
    /**
     * Firing animation for weaponType 6. attackFrame is zeroed when the unit attacks and climbs by
     * one per update; frames[attackFrame / 2] shows until it passes 8.
     */
    private boolean attackAnim;
    private int attackFrame;
    /**
     * Scripted relocation for moveType 11 and 12 units: 0 idle, 1 heading to a fixed goal, 2
     * arrived (moveType 11 only), 3 finished. Stages below 3 are entered when the player crosses
     * the trigger coordinates.
     */
    private int stage;
    /**
     * waitDuration saved while stage 1 zeroes it. The moveType 11 path restores it at the attack
     * check.
     */
    private int savedWaitDuration;
    /**
     * The animFrames row for weaponType. It is null after reset, so only configured units can run
     * the sprite selection in update.
     */
    public int[] frames;
    /**
     * Countdown of the current chargeState. draw also uses chargeTimer / 2 % 2 to flicker the
     * charge glow.
     */
    public int chargeTimer;
    float extraAngle;
    float extraOffset;
    /// <summary>
    /// 移動ベクトル
    /// </summary>
    private Vector3 velocity = new Vector3();
    /// <summary>
    /// 描画位置
    /// </summary>
    private Vector3 drawPosition = new Vector3();
    /// <summary>
    /// 生成（スポーン）時の座標
    /// </summary>
    private Vector3 spawnPos = new Vector3();
    /// <summary>
    /// 位置ベクトルの微調整に用いる
    /// </summary>
    private Vector3 jitter = new Vector3();
    /// <summary>
    /// 残像用
    /// </summary>
    private Vector3[] trail = new Vector3[32];
    private int randomDelay = 0;
    private int shakeLevel = 0;
    /// <summary>
    /// 着弾目標位置
    /// </summary>
    Vector3 hitPos = new Vector3();

    /**
     * The 32 trail vectors are created once here and then reused; copyPosition and the per-update
     * shift write into them instead of replacing them.
     */
    public Enemy() {
        for (int i = 0; i < 32; i++)
            trail[i] = new Vector3();
    }

    // region 内部ユーティリティメソッド

    private void spawnShot(Vector3 pos, int index) {
        // Spawns one stop-slot child as a mode 0 unit of kind index + 13 at pos. The position is
        // copied before configure because configure records spawnPos from position. The child
        // inherits type and variation, scores nothing because dropValue is 0, and has this as
        // owner, so it dies when this unit is defeated. If the pool is empty, no child appears.
        Enemy proj = pool.acquireEnemy();
        if (proj != null) {
            proj.reset();
            proj.setState(getState());
            proj.fire = -1;
            proj.copyPosition(pos);
            proj.configure(type, index + 13, 0, variation);
            proj.dropValue = 0;
            proj.owner = this;
        }
    }

    /// <summary>
    /// 指定された攻撃タイプに応じた弾丸を generate する
    /// </summary>
    private void spawnAttack(Vector3 pos, int attackType, Player player) {
        // Fires one volley of attackType from pos at the player. Each shot is a pooled Enemy: it
        // is reset, and one branch sets its position, velocity, lifetime and gravity; the common
        // tail then configures it as a mode 2 shot whose kind is the branch's shootType. An empty
        // pool skips only that shot. A type without a branch, such as 29 or 30, still gets a kind
        // 0 shot with reset's defaults: zero velocity, lifetime 120 and gravity -0.01.
        int count = 1;
        // 散弾系攻撃は扇状に複数発射する
        int spreadIndex = -1;
        if (attackType == 7) spreadIndex = 0;
        if (attackType == 8) spreadIndex = 1;
        if (attackType == 9) spreadIndex = 2;
        // Types 7, 8 and 9 fire 1, 3 and 4 shots. Every other type fires one, so the
        // angleSpread[0][i] reads in other branches always use index 0.
        if (spreadIndex != -1) count = angleSpread[spreadIndex].length;

        for (int i = 0; i < count; i++) {
            int shootType = 0;
            Enemy proj = pool.acquireEnemy();
            if (proj == null) continue;
            proj.reset();
            proj.setState(getState());
            proj.fire = -1;

            if (attackType >= 7 && attackType <= 9) {
                // The aimed branches measure the bearing as atan2(dz, dx), from +x, and pass it
                // with the pitch to setFromAngles. Movement in update uses atan2(dx, dz) with sin
                // for x and cos for z, so yaw values from the two places must not be mixed.
                float dx = player.position.x - pos.x;
                float dz = player.position.z - pos.z;
                float horiz = (float) Math.sqrt(dx * dx + dz * dz);
                float yaw = (float) Math.atan2(dz, dx);
                float pitch = (float) Math.atan2(player.position.y - pos.y, horiz);

                // The third setFromAngles argument differs per branch: 0.4 here, 0.5 for the
                // random and flanking types, 0.6 for type 31, and 2.6 for types 25 to 28.
                tmpAim.setFromAngles(yaw + angleSpread[spreadIndex][i], pitch, 0.4f);
                proj.copyPosition(pos);
                proj.addVelocity(tmpAim);

                proj.gravityY = 0.0f;
                proj.lifetime = 120;
                shootType = 0;
            } else if (attackType >= 4 && attackType <= 6) {
                // 放物線弾
                int time = 90;
                // Lobbed shots plan a flight of exactly time updates. Horizontal speed is distance
                // / time along the possibly jittered ground direction, and vy solves pos.y + vy·t
                // + ½·g·t² = player.y - 2 at t = time. Example: type 4 with player.y - 2 equal to
                // pos.y gives vy = (0 - 0.5·8100·(-0.005)) / 90 = 20.25 / 90 = 0.225. Types 5 and
                // 6 fly 80 updates under -0.01.
                float gravity = -0.005f;
                if (attackType == 5 || attackType == 6) {
                    time = 80;
                    gravity = -0.01f;
                }

                tmpAim.copyFrom(player.position);
                // Distance is measured from position, not pos. Every call in this class passes
                // position as pos, so the two agree.
                tmpAim.subtract(position);
                tmpAim.y = 0.0f;
                float distance = tmpAim.length();
                tmpAim.normalize();

                // Type 6 leads the target. It aims at player.position + velocity·time, where the
                // player would be after time updates at its current velocity, flattened to the
                // ground plane. distance still refers to the player's current spot.
                if (attackType == 6) {
                    // プレイヤーの移動先を狙う
                    tmpAim.copyFrom(player.getVelocity());
                    tmpAim.y = 0.0f;
                    tmpAim.scale(time);
                    tmpAim.add(player.position);
                    tmpAim.subtract(position);
                    tmpAim.y = 0.0f;
                    tmpAim.normalize();
                }

                // Types 5 and 6 add up to 0.4 to x and z of the direction before renormalising,
                // and scale the distance by a random 0.9 to 1.1, so repeated volleys land around
                // the target rather than on it.
                if (attackType == 5 || attackType == 6) {
                    tmpAim.x += (Platform.randomFloat() - 0.5f) * 0.8f;
                    tmpAim.z += (Platform.randomFloat() - 0.5f) * 0.8f;
                    distance *= Platform.randomFloat() * 0.2f + 0.9f;
                    tmpAim.normalize();
                }

                tmpAim.scale(distance / time);
                // vy uses the continuous formula, but update adds gravityY once per update before
                // moving, so the landing height differs slightly from player.y - 2. The shot ends
                // on any collision hit or when its time updates run out.
                float vy = (player.position.y - 2.0f - pos.y - 0.5f * time * time * gravity) / time;

                proj.copyPosition(pos);
                proj.gravityY = gravity;
                proj.velocity.set(tmpAim.x, vy, tmpAim.z);
                proj.lifetime = time;
                shootType = 0;
            } else if (attackType >= 10 && attackType <= 12) {
                // Types 10 to 12 fire one shot at a random bearing and a random pitch between 0
                // and π/2, with lifetime 80. As kind 1 it is steered toward the player by update
                // while lifetime is above 50, so for its first 30 updates.
                tmpAim.setFromAngles(Platform.randomFloat() * 3.1415927f * 2.0f,
                        Platform.randomFloat() * 3.1415927f * 0.5f, 0.5f);
                proj.copyPosition(pos);
                proj.addVelocity(tmpAim);
                proj.gravityY = 0.0f;
                proj.lifetime = 80;
                shootType = 1;
            } else if (attackType >= 19 && attackType <= 21) {
                // Types 19 to 21 strike from the side. yaw is the bearing from the player toward
                // pos. The shot starts at setFromAngles(yaw, 0, 10) from the player's previous
                // position and moves along yaw + π with argument 0.5, a twentieth of the start
                // offset. So after 20 of its 40 updates it crosses that spot and then travels an
                // equal distance beyond. Type 20 turns the start 90 degrees to one side, plus 180
                // degrees at random; type 21 picks any bearing.
                float dx = pos.x - player.position.x;
                float yaw = (float) Math.atan2(pos.z - player.position.z, dx);
                if (attackType == 20) {
                    yaw = yaw + 1.5707964f + Platform.randomInRange(0, 1) * 3.1415927f;
                }
                if (attackType == 21) {
                    yaw += 6.2831855f * Platform.randomFloat();
                }

                tmpPos.setFromAngles(yaw, 0.0f, 10.0f);
                tmpPos.add(player.getPreviousPosition());
                tmpAim.setFromAngles(yaw + 3.1415927f, 0.0f, 0.5f);
                proj.copyPosition(tmpPos);
                proj.gravityY = 0.0f;
                proj.addVelocity(tmpAim);
                proj.lifetime = 40;
                shootType = 2;
            } else if (attackType == 25) {
                float dx = player.position.x - pos.x;
                float dz = player.position.z - pos.z;
                float horiz = (float) Math.sqrt(dx * dx + dz * dz);
                float yaw = (float) Math.atan2(dz, dx);
                float pitch = (float) Math.atan2(player.position.y - pos.y, horiz);

                tmpAim.setFromAngles(yaw + angleSpread[0][i], pitch, 2.6f);
                proj.copyPosition(pos);
                proj.addVelocity(tmpAim);

                proj.gravityY = 0.0f;
                proj.lifetime = 120;
                shootType = 3;
            } else if (attackType >= 26 && attackType <= 27) {
                // マシンガン
                float dx = player.position.x - pos.x;
                // Types 26 and 27 are gunfire from a muzzle point on the unit, not from pos. The
                // kind 4 shots draw as beams, longer when the owner's weaponType is 8.
                float dz = player.position.z - pos.z;
                float horiz = (float) Math.sqrt(dx * dx + dz * dz);
                float yaw = (float) Math.atan2(dz, dx);
                float pitch = (float) Math.atan2(player.position.y - pos.y, horiz);

                tmpPos.copyFrom(position);
                // Side offset, height and flash size depend on weaponType. 0 and 2 use -0.2, +0.5
                // and 0.5; 4 uses 0, +1.0 and 0.9; 5 uses -0.55, +0.65 and 0.9; 8 uses -0.82, +0.8
                // and 1.2. Any other value keeps 0, no lift and 0.5.
                float sideOffset = 0.0f;
                float flashScale = 0.5f;
                // 武器タイプごとの発射口位置
                if (weaponType != 0 && weaponType != 2) {
                    if (weaponType == 4) {
                        sideOffset = 0.0f;
                        tmpPos.y += 1.0;
                        flashScale = 0.9f;
                    } else if (weaponType == 5) {
                        sideOffset = -0.55f;
                        tmpPos.y += 0.65;
                        flashScale = 0.9f;
                    } else if (weaponType == 8) {
                        sideOffset = -0.82f;
                        tmpPos.y += 0.8;
                        flashScale = 1.2f;
                    }
                } else {
                    sideOffset = -0.2f;
                    tmpPos.y += 0.5;
                    flashScale = 0.5f;
                }

                // player.getYaw() is the angle here. The (−sideOffset, −0.4) offset is
                // rotated by it into world x and z.
                tmpPos.x += FloatMath.sin(player.getYaw()) * -sideOffset + FloatMath.cos(player.getYaw()) * -0.4f;
                // Example at yaw 0: sin is 0 and cos is 1, so x moves by -0.4 and z by sideOffset.
                // For weaponType 5 the muzzle sits at x - 0.4, z - 0.55 and y + 0.65 from
                // position.
                tmpPos.z += sideOffset * FloatMath.cos(player.getYaw()) + FloatMath.sin(player.getYaw()) * -0.4f;
                tmpAim.setFromAngles(yaw + angleSpread[0][i], pitch, 2.6f);
                proj.copyPosition(tmpPos);
                proj.addVelocity(tmpAim);
                proj.gravityY = 0.0f;
                proj.lifetime = 120;

                // Two additive billboard flashes share the muzzle point: frame 25 for 4 updates
                // and frame 26 for 8, both starting at flashScale with a scale speed of 0.2.
                // Either one is skipped if the particle pool is empty.
                Particle flash = pool.acquireParticle();
                if (flash != null) {
                    flash.reset();
                    flash.setLifetime(4);
                    flash.setFrame(25);
                    flash.setScale(flashScale);
                    flash.setScaleSpeed(0.2f);
                    flash.setColorRgb(1.0f, 1.0f, 1.0f);
                    flash.enableAdditive();
                    flash.setBillboard(true);
                    flash.copyPosition(tmpPos);
                }

                flash = pool.acquireParticle();
                if (flash != null) {
                    flash.reset();
                    flash.setLifetime(8);
                    flash.setFrame(26);
                    flash.setScale(flashScale);
                    flash.setScaleSpeed(0.2f);
                    flash.setColorRgb(1.0f, 1.0f, 1.0f);
                    flash.enableAdditive();
                    flash.setBillboard(true);
                    flash.copyPosition(tmpPos);
                }
                shootType = 4;
            } else if (attackType == 28) {
                // Type 28 fires the kind 4 beam from pos, but places its flashes at a separate
                // point 1.2 back, 0.6 sideways and 1.0 up, rotated by the player's yaw. The first
                // flash is stretched to 8 along z.
                float dx = player.position.x - pos.x;
                float dz = player.position.z - pos.z;
                float horiz = (float) Math.sqrt(dx * dx + dz * dz);
                float yaw = (float) Math.atan2(dz, dx);
                float pitch = (float) Math.atan2(player.position.y - pos.y, horiz);

                tmpAim.setFromAngles(yaw + angleSpread[0][i], pitch, 2.6f);
                proj.copyPosition(pos);
                proj.addVelocity(tmpAim);
                proj.gravityY = 0.0f;
                proj.lifetime = 120;
                shootType = 4;

                tmpPos.copyFrom(position);
                tmpPos.x += FloatMath.sin(player.getYaw()) * 0.6f + FloatMath.cos(player.getYaw()) * -1.2f;
                tmpPos.z += FloatMath.cos(player.getYaw()) * -0.6f + FloatMath.sin(player.getYaw()) * -1.2f;
                tmpPos.y += 1.0;
                Particle flash = pool.acquireParticle();
                if (flash != null) {
                    flash.reset();
                    flash.setLifetime(10);
                    flash.setFrame(70);
                    flash.setScaleXYZ(0.8f, 0.8f, 8.0f);
                    flash.setFadeOut(true);
                    flash.setColorRgb(1.0f, 1.0f, 1.0f);
                    flash.enableAdditive();
                    flash.setBillboard(true);
                    flash.copyPosition(tmpPos);
                }

                flash = pool.acquireParticle();
                if (flash != null) {
                    flash.reset();
                    flash.setLifetime(10);
                    flash.setFrame(70);
                    flash.setScale(1.6f);
                    flash.setFadeOut(true);
                    flash.setColorRgb(1.0f, 1.0f, 1.0f);
                    flash.enableAdditive();
                    flash.setBillboard(true);
                    flash.copyPosition(tmpPos);
                }
            } else if (attackType == 31) {
                // Type 31 fires a slower kind 0 sprite shot from a point raised above pos, with
                // one expanding flash at position + 0.7 in y.
                float dx = player.position.x - pos.x;
                float dz = player.position.z - pos.z;
                float horiz = (float) Math.sqrt(dx * dx + dz * dz);
                float yaw = (float) Math.atan2(dz, dx);
                float pitch = (float) Math.atan2(player.position.y - pos.y, horiz);

                tmpAim.setFromAngles(yaw + angleSpread[0][i], pitch, 0.6f);
                // Y軸オフセット+0.69, Z軸オフセット-0.26
                proj.setPosition(pos.x, pos.y + 0.69f, pos.z - 0.26f);
                proj.addVelocity(tmpAim);
                proj.gravityY = 0.0f;
                proj.lifetime = 120;
                shootType = 0;

                tmpPos.copyFrom(position);
                tmpPos.y += 0.7;
                Particle flash = pool.acquireParticle();
                if (flash != null) {
                    flash.reset();
                    flash.setLifetime(10);
                    flash.setFrame(19);
                    flash.setScale(1.0f);
                    flash.setScaleSpeed(0.6f);
                    flash.setColorRgb(1.0f, 1.0f, 1.0f);
                    flash.enableAdditive();
                    flash.setBillboard(true);
                    flash.copyPosition(tmpPos);
                }
            } else if (attackType == 32) {
                // 乱れ撃ち
                tmpAim.setFromAngles(Platform.randomFloat() * 3.1415927f * 2.0f,
                        Platform.randomFloat() * 3.1415927f * 0.5f, 0.5f);
                // Type 32 repeats the random launch of types 10 to 12: lifetime 80 and kind 1, so
                // it homes. update adds it to weaponType 8 gunfire whenever berserkCooldown
                // allows.
                proj.copyPosition(pos);
                proj.addVelocity(tmpAim);
                proj.gravityY = 0.0f;
                proj.lifetime = 80;
                shootType = 1;
            }

            // -------------------------------
            // 共通処理
            // -------------------------------
            proj.configure(type, shootType, 2, variation);
            // dropValue 0 means destroying a shot scores nothing, and owner ties the shot's life
            // to the shooter. hitPos freezes the player's position at firing time; draw uses it as
            // the beam direction from the owner.
            proj.dropValue = 0;
            proj.owner = this;
            proj.hitPos.copyFrom(player.position);
        }
    }

    private void addVelocity(Vector3 v) {
        // Replaces velocity with a copy of v, whatever the name says. Each shot calls it once
        // right after reset, when velocity is zero, so the effect is the same as adding.
        this.velocity.copyFrom(v);
    }

    /// <summary>
    /// Get the effective aiming range for a given weapon type.
    /// </summary>
    private static float getAttackRange(int weaponType) {
        // Ranges by weaponType: 0 gives 15, 1 gives 18, 3 gives 40, 6 gives 100 and 8 gives 25,
        // while 2, 4, 5 and 7 keep 20. Any other value returns 0. Such a unit never has horiz
        // below its range, so it never fires, and its farRange of -2 makes distance-band movers
        // always approach.
        float range = 20.0f;
        switch (weaponType) {
            case 0:
                range = 15.0f;
                break;
            case 1:
                range = 18.0f;
                break;
            case 2:
            case 4:
            case 5:
            case 7:
                break;
            case 3:
                range = 40.0f;
                break;
            case 6:
                range = 100.0f;
                break;
            case 8:
                range = 25.0f;
                break;
            default:
                range = 0.0f;
                break;
        }
        return range;
    }

    /// <summary>
    /// Compute the unit direction vector from this object to a target position.
    /// </summary>
    private Vector3 computeAimDir(Vector3 targetPos) {
        // Returns the shared static tmpAim, not a new vector. Callers must use or copy the
        // direction before the next aim calculation.
        tmpAim.copyFrom(targetPos);
        tmpAim.subtract(position);
        tmpAim.normalize();
        return tmpAim;
    }

    private boolean isDefeated() {
        // Shots and children poll this on their owner every update to know when to die with it.
        return health <= 0 || defeated;
    }

    /// <summary>
    /// Test whether terrain blocks the straight line to the player.
    /// </summary>
    private boolean isPathBlocked() {
        // Builds the full vector from this position to the player and asks testBody whether it
        // crosses terrain in currentRegion; any nonzero result counts as blocked. It allocates a
        // new Vector3 per call and runs up to twice in one update for a charging moveType 6 unit.
        Player player = pool.getPlayer();
        Vector3 dir = new Vector3();
        dir.copyFrom(player.getPosition());
        dir.subtract(position);
        return testBody(currentRegion, dir) != 0;
    }

    // endregion
    // region 敵タイプの設定
    public final void resetCooldown() {
        fire = 0;
    }

    public final void setMarkerType(int markerType) {
        this.markerType = markerType;
    }

    /// <summary>
    /// 種別・サブタイプ・モード (0 = 通常、1 = 特殊、2 = 弾) ・難易度に従って設定する
    /// </summary>
    public final void configure(int type, int kind, int mode, int variation) {
        // Must run after reset and after the position is set, because modes 0 and 1 record
        // spawnPos from position. Mode 2 only sets appearance and size. Modes 0 and 1 load a
        // unitStats row and randomise their timers. In mode 1, types 0, 4, 5 and 7 replace the
        // kind argument; other types keep it.
        this.kind = kind;
        this.mode = mode;
        this.type = type;
        this.variation = variation;

        stepTimer = 0;
        if (this.mode == 2) {
            // Shot kinds 0 and 1 are visible 0.6-scale sprites. Kinds 2 to 4 hide the body quad
            // with sprite -1 and draw as beams or particles instead. Kinds 3 and 4 shrink both
            // radii to 0.1 for the thin beams. fade is set to 1, so shots never fade in.
            if (kind != 0 && kind != 1) {
                sprite = -1;
                scale = 1.5f;
            } else {
                sprite = 17;
                scale = 0.6f;
            }

            if (kind == 3 || kind == 4) {
                radius = 0.1f;
                hitRadius = 0.1f;
            }

            fade = 1.0f;
        } else if (this.mode == 0) {
            // Column meanings are listed above unitStats. Scale is in hundredths, so 250 gives
            // 2.5, and both radii become half of that, 1.25.
            int[] classData = Enemy.unitStats[kind];
            moveType = classData[0];
            animType = classData[1];
            moveDuration = classData[2];
            waitDuration = classData[3];
            moveSpeed = classData[4] * 0.01f;
            attackType = classData[5];
            instantAttack = classData[6];
            attackInterval = classData[7];
            maxHealth = classData[8];
            scale = classData[10] * 0.01f;
            dropValue = classData[11];
            weaponType = classData[12];

            frames = Enemy.animFrames[weaponType];

            radius = hitRadius = scale * 0.5f;
            // jumpHeight lands between 4 and 6. waitTimer and tick start at random values, so
            // units spawned together do not move in step. The first cooldown is the interval plus
            // up to the interval again, for example 80 to about 160 updates for an interval of 80,
            // unless instantAttack is 1.
            jumpHeight = Platform.randomFloat() * 2.0f + 4.0f;
            waitTimer = Platform.randomInRange(0, waitDuration);
            attackCooldown = attackInterval + Platform.randomInRange(0, attackInterval);
            if (instantAttack == 1)
                attackCooldown = 0;
            tick = Platform.randomInRange(0, 30);
            if (this.variation == 1)
                maxHealth = classData[13];
            health = maxHealth;
            // spawnPos is where units with weaponType 0, 1, 2 or 4 head after 800 updates without
            // an attack.
            spawnPos.copyFrom(position);
            idleTimer = 0;
            wandering = false;

            // Kinds 2 and 4 add 30 to the weapon range: kind 2 with weaponType 1 reaches 48, and
            // kind 4 with weaponType 2 reaches 50.
            attackRange = getAttackRange(weaponType);
            if (kind == 2 || kind == 4)
                attackRange += 30.0f;
        } else if (this.mode == 1) {
            // Special units take their kind from type. Type 4 also rebuilds all nine stop slots
            // and zeroes activeStopCount, which discards any earlier slot state shared with other
            // instances.
            if (this.type == 0) {
                kind = 8;
            } else if (this.type == 4) {
                kind = 9;

                activeStopCount = 0;

                // Each triple is read as x, z, y: the Vector3 built below takes columns 0, 2 and 1
                // as x, y and z, so every slot sits at height 11. Slot index i matches the row
                // number here and stays with its Locator through later sorting.
                int[][] stopPos = {{393, 467, 11}, {378, 475, 11}, {352, 483, 11}, {332, 493, 11}, {303, 503, 11},
                        {289, 470, 11}, {312, 458, 11}, {338, 447, 11}, {361, 435, 11}};
                for (int i = 0; i < stopSlots.length; i++) {
                    stopSlots[i] = new Locator(this);
                    stopSlots[i].setPosition(new Vector3(stopPos[i][0], stopPos[i][2], stopPos[i][1]));
                    stopSlots[i].index = i;
                }
            } else if (this.type == 5) {
                kind = 6;
            } else if (this.type == 7) {
                kind = 11;
            }

            // Mode 1 starts at fade 0, so it fades in over five updates, and clears the
            // scripted-move state. The row loading below repeats the mode 0 code except for the
            // +30 range of kinds 2 and 4, so a change to either copy must be made in both.
            fade = 0.0f;
            pattern = 0;
            targetIndex = -1;
            subPhase = 0;
            subTimer = 0;
            stepIndex = 0;

            // 値の設定
            int[] classData = Enemy.unitStats[kind];

            moveType = classData[0];
            animType = classData[1];

            moveDuration = classData[2];
            waitDuration = classData[3];
            moveSpeed = classData[4] * 0.01f;
            attackType = classData[5];
            instantAttack = classData[6];
            attackInterval = classData[7];
            maxHealth = classData[8];

            scale = classData[10] * 0.01f;
            dropValue = classData[11];
            weaponType = classData[12];

            frames = Enemy.animFrames[weaponType];

            radius = hitRadius = scale * 0.5f;
            jumpHeight = Platform.randomFloat() * 2.0f + 4.0f;
            waitTimer = Platform.randomInRange(0, waitDuration);
            attackCooldown = attackInterval + Platform.randomInRange(0, attackInterval);
            if (instantAttack == 1)
                attackCooldown = 0;
            tick = Platform.randomInRange(0, 30);
            if (this.variation == 1)
                maxHealth = classData[13];
            health = maxHealth;
            spawnPos.copyFrom(position);
            idleTimer = 0;
            wandering = false;

            attackRange = getAttackRange(weaponType);

            // Cleared so this unit's death path runs its explosion once.
            exploded = false;
        }
    }

    // endregion
    // region レンダリング draw()
    // ***************************************************
    // 描画
    // ***************************************************//
    @Override
    public final void draw(GL10 gl) {
        // Nothing is drawn while deathTimer is above 0, that is, after a special unit's explosion
        // until its removal. The order is shot beams, shot trails, body quad, charge glow,
        // side-step jets and dying flash. Each additive pass restores GL_ONE_MINUS_SRC_ALPHA
        // afterwards, and each pass that turns off depth writes turns them back on.
        if (deathTimer <= 0) {
            if (mode == 2 && kind == 4) {
                // Kind 4 beam. Bearing and pitch run from the owner's position to hitPos, the
                // player's position when the shot fired. The quad is centred on drawPosition,
                // turned by -bearing about y and by pitch about z, turned 90 degrees about x, and
                // stretched along x by 2, or by 14 when the owner's weaponType is 8.
                float dX = hitPos.x - owner.position.x;
                float dZ = hitPos.z - owner.position.z;

                String hitPosMessage = "bulletpos 1 x:" + hitPos.x + "  y:" + hitPos.y + "  z:" + hitPos.z;
                Platform.reset();
                String ownerMessage = "bulletpos 2 x:" + owner.position.x + "  y:" + owner.position.y + "  z:" + owner.position.z;
                Platform.reset();
                String drawMessage = "bulletpos 3 x:" + drawPosition.x + "  y:" + drawPosition.y + "  z:" + drawPosition.z;
                Platform.reset();

                float horiz = (float) Math.sqrt(dX * dX + dZ * dZ);
                float ldRadian = (float) Math.atan2(dZ, dX);
                float pitch = (float) Math.atan2(hitPos.y - owner.position.y, horiz);

                gl.glColor4f(0.3f, 1.0f, 0.3f, 1.0f);
                gl.glDepthMask(false);// 深度バッファを読み込み専用にする
                gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);

                gl.glPushMatrix();
                {
                    gl.glTranslatef(drawPosition.x, drawPosition.y, drawPosition.z);
                    gl.glRotatef((float) Math.toDegrees(-ldRadian), 0.0f, 1.0f, 0.0f);// y軸周りの回転
                    gl.glRotatef((float) Math.toDegrees(pitch), 0.0f, 0.0f, 1.0f);// z軸周りの回転。
                    gl.glRotatef(90f, 1f, 0f, 0f);

                    if (owner.weaponType == 8) {
                        gl.glScalef(14.0f, 3.0f, 4.0f);
                    } else {
                        gl.glScalef(2.0f, 0.08f, 0.1f);
                    }
                    meshTop.setTextureId(30);
                    meshTop.draw(gl);
                }
                gl.glPopMatrix();

                gl.glDepthMask(true);
                gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
            } else if (mode == 2 && kind == 3) {
                // Kind 3 beam, drawn like the kind 4 beam but 0.4 higher and always with the 2 by
                // 0.08 by 0.1 stretch.
                float dX = hitPos.x - owner.position.x;
                float dZ = hitPos.z - owner.position.z;

                String hitPosMessage = "bulletpos 1 x:" + hitPos.x + "  y:" + hitPos.y + "  z:" + hitPos.z;
                Platform.reset();
                String ownerMessage = "bulletpos 2 x:" + owner.position.x + "  y:" + owner.position.y + "  z:" + owner.position.z;
                Platform.reset();
                String drawMessage = "bulletpos 3 x:" + drawPosition.x + "  y:" + drawPosition.y + "  z:" + drawPosition.z;
                Platform.reset();

                float horiz = (float) Math.sqrt(dX * dX + dZ * dZ);
                float ldRadian = (float) Math.atan2(dZ, dX);
                float pitch = (float) Math.atan2(hitPos.y - owner.position.y, horiz);

                gl.glDepthMask(false);// 深度バッファを読み込み専用にする
                gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);

                for (int i = 0; i <= 0; i++) {
                    gl.glPushMatrix();
                    gl.glColor4f(0.2f, 1.0f, 0.2f, 1.0f);
                    gl.glTranslatef(drawPosition.x, drawPosition.y + 0.4f, drawPosition.z);
                    gl.glRotatef((float) Math.toDegrees(-ldRadian), 0.0f, 1.0f, 0.0f);// y軸周りの回転
                    gl.glRotatef((float) Math.toDegrees(pitch), 0.0f, 0.0f, 1.0f);// z軸周りの回転。
                    gl.glRotatef(90f, 1f, 0f, 0f);

                    gl.glScalef(2.0f, 0.08f, 0.1f);
                    meshTop.setTextureId(30);
                    meshTop.draw(gl);
                    gl.glPopMatrix();
                }
                gl.glDepthMask(true);
                gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
            } else if (mode == 2 && sprite != -1) {
                // Trail for visible shots: kind 1 draws 16 ghost copies and other kinds 4,
                // starting at trail[0]. Each copy is 0.8 the size of the one before, so the fourth
                // is 0.512. trail[0] lags drawPosition by one update, so no copy lies on the body
                // itself.
                int max;
                switch (kind) {
                    case 1:
                        max = 16;
                        gl.glColor4f(0.05f, 0.3f, 0.05f, 1.0f);
                        break;
                    default:
                        max = 4;
                        gl.glColor4f(0.4f, 0.4f, 0.4f, 1.0f); // 灰
                        break;
                }
                gl.glDepthMask(false);// 深度バッファを読み込み専用にする
                gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);

                float v = 1.0f;
                for (int i = 0; i < max; i++) {
                    gl.glPushMatrix();
                    {
                        gl.glTranslatef(trail[i].x, trail[i].y, trail[i].z);// 平行移動
                        gl.glScalef(v, v, v);// 拡大

                        applyRotation(gl);

                        meshSide.setTextureId(18);
                        meshSide.draw(gl);
                    }
                    gl.glPopMatrix();
                    v *= 0.8f;
                }

                gl.glDepthMask(true);
                gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
            }

            gl.glPushMatrix();
            {
                // Body quad, skipped for kind 2 shots and hidden sprites. It is offset by jitter
                // while shaking.
                if ((mode != 2 || kind != 2) && sprite != -1) {
                    gl.glTranslatef(drawPosition.x + jitter.x, drawPosition.y + jitter.y, drawPosition.z + jitter.z);
                    if (dying) {
                        gl.glScalef(scale * dyingProgress, scale * dyingProgress, scale * dyingProgress);
                    } else if (fade < 1.0f) {
                        // During fade-in the body is squeezed and stretched. At fade 0.2, reached
                        // after the first update, a kind 6 unit of scale 3 is 0.6 wide and 3 +
                        // 0.8·20 = 19 tall. It returns to 3 by 3 by 3 as fade reaches 1.
                        float s = scale + (1.0f - fade) * 20.0f;
                        gl.glScalef(scale * fade, s, scale * fade);
                    } else if (shakeLevel != 0) {
                        // shakeLevel n stretches y and z by 1 + 0.03·n, so 1.3 at 10; update
                        // lowers it by one each update.
                        gl.glScalef(scale, scale * (0.3f * shakeLevel / 10.0f + 1.0f),
                                scale * (0.3f * shakeLevel / 10.0f + 1.0f));
                    } else {
                        gl.glScalef(scale, scale, scale);
                    }

                    applyRotation(gl);

                    if (explodeTimer > 0) {
                        // Colour priority is explosion, then fade, then damage flash, then heavy
                        // shake, then white. During the explosion, level falls from 1 to 0 over 90
                        // updates and alpha from 1 to 0.5, so the unit darkens as it blows up.
                        float level = explodeTimer / 90.0f;
                        gl.glColor4f(level, level, level, 0.5f * level + 0.5f);
                    } else if (fade < 1.0f) {
                        gl.glColor4f(fade, fade, fade, 1.0f);
                    } else if (damageFlash > 0) {
                        // 攻撃を受けた時の色変更(赤色)
                        gl.glColor4f(1.0f, 0.0f, 0.0f, 1.0f);
                    } else if (shakeLevel > 5) {
                        gl.glColor4f(0.6f, 0.0f, 0.0f, 1.0f);
                    } else {
                        gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
                    }

                    gl.glRotatef(wobbleAngle, 1f, 0f, 0f);
                    // The sway modes pivot about a point 0.5 below the quad centre (animType 4 and
                    // 5) or 0.5 above it (animType 6) by translating, transforming and translating
                    // back. tick·12 degrees completes a sine period in 30 updates, giving a
                    // 20-degree rock or a 10 percent squash. animType 6 uses tick·4, a 90-update,
                    // 10-degree sway.
                    if (animType == 4) {
                        gl.glTranslatef(0.0f, -0.5f, 0.0f);
                        gl.glRotatef((float) Math.sin(Math.toRadians(tick * 12)) * 20.0f, 1.0f, 0.0f, 0.0f);
                        gl.glTranslatef(0.0f, 0.5f, 0.0f);
                    } else if (animType == 5) {
                        gl.glTranslatef(0.0f, -0.5f, 0.0f);
                        gl.glScalef(1.0f, (float) Math.sin(Math.toRadians(tick * 12)) * 0.1f + 1.0f, 1.0f);
                        gl.glTranslatef(0.0f, 0.5f, 0.0f);
                    } else if (animType == 6) {
                        gl.glTranslatef(0.0f, 0.5f, 0.0f);
                        gl.glRotatef((float) Math.sin(Math.toRadians(tick * 4)) * 10.0f, 1.0f, 0.0f, 0.0f);
                        gl.glTranslatef(0.0f, -0.5f, 0.0f);
                    }

                    meshSide.setTextureId(sprite);
                    meshSide.draw(gl);
                }
            }
            gl.glPopMatrix();

            // Updates since the current side step began. Right after reset it equals
            // sideStepDuration, at least 120, so the jets below stay off until the first reversal.
            int timeRemain = sideStepDuration - sideStepTimer;

            // チャージ中の発光
            if (weaponType == 3 && mode == 0 && chargeState == 2) {
                // Charge glow while a mode 0 weaponType 3 unit holds its firing window. It sits 1
                // unit to the side, rotated by the player's yaw, and 0.8 up, at double size. It
                // alternates textures 25 and 26 every two updates: chargeTimer 40 gives 40 / 2 % 2
                // = 0 and texture 25, and 38 gives 19 % 2 = 1 and texture 26.
                gl.glDepthMask(false);// 深度バッファを読み込み専用にする
                gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);

                gl.glPushMatrix();
                {
                    gl.glColor4f(0.8f, 0.8f, 0.8f, 0.5f);

                    Vector3 top = new Vector3();
                    top.copyFrom(drawPosition);

                    Player player = pool.getPlayer();
                    top.x += FloatMath.sin(player.getYaw()) * 0.0f + FloatMath.cos(player.getYaw()) * -1.0f;
                    top.z += FloatMath.cos(player.getYaw()) * 0.0f + FloatMath.sin(player.getYaw()) * -1.0f;
                    top.y += 0.8;

                    gl.glTranslatef(top.x, top.y, top.z);// 平行移動
                    gl.glScalef(2.0f, 2.0f, 2.0f);// 拡大

                    applyRotation(gl);
                    meshSide.setTextureId(chargeTimer / 2 % 2 + 25);
                    meshSide.draw(gl);
                }
                gl.glPopMatrix();

                gl.glDepthMask(true);
                gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
            }

            // 横移動直後の噴射
            if (timeRemain < 12 && weaponType == 8 && mode == 1) {
                // Jets for the first 12 updates of a mode 1 weaponType 8 side step: two
                // triple-size quads 1 unit either side, 0.6 along the other rotated axis and 1.8
                // down. Texture timeRemain / 3 + 21 steps from 21 to 24. sideDir -1 draws them
                // with meshSide, the other direction with meshRight.
                if (sideDir == -1) {
                    Player player = pool.getPlayer();
                    tmpPos.copyFrom(drawPosition);
                    tmpPos.x += FloatMath.sin(player.getYaw()) * -1.0f + FloatMath.cos(player.getYaw()) * -0.6f;
                    tmpPos.z += FloatMath.cos(player.getYaw()) * 1.0f + FloatMath.sin(player.getYaw()) * -0.6f;
                    tmpPos.y -= 1.8;

                    gl.glPushMatrix();
                    {
                        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);

                        gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

                        gl.glTranslatef(tmpPos.x, tmpPos.y, tmpPos.z);// 平行移動

                        applyRotation(gl);

                        gl.glScalef(3.0f, 3.0f, 3.0f);

                        meshSide.setTextureId(timeRemain / 3 + 21);
                        meshSide.draw(gl);

                        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
                    }
                    gl.glPopMatrix();

                    tmpPos.copyFrom(drawPosition);
                    tmpPos.x += FloatMath.sin(player.getYaw()) * 1.0f + FloatMath.cos(player.getYaw()) * -0.6f;
                    tmpPos.z += FloatMath.cos(player.getYaw()) * -1.0f
                            + FloatMath.sin(player.getYaw()) * -0.6f;
                    tmpPos.y -= 1.8;

                    gl.glPushMatrix();
                    {
                        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);

                        gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

                        gl.glTranslatef(tmpPos.x, tmpPos.y, tmpPos.z);// 平行移動

                        applyRotation(gl);

                        gl.glScalef(3.0f, 3.0f, 3.0f);

                        meshSide.setTextureId(timeRemain / 3 + 21);
                        meshSide.draw(gl);

                        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
                    }
                    gl.glPopMatrix();
                } else {
                    Player player = pool.getPlayer();
                    tmpPos.copyFrom(drawPosition);
                    tmpPos.x += FloatMath.sin(player.getYaw()) * -1.0f + FloatMath.cos(player.getYaw()) * -0.6f;
                    tmpPos.z += FloatMath.cos(player.getYaw()) * 1.0f + FloatMath.sin(player.getYaw()) * -0.6f;
                    tmpPos.y -= 1.8;

                    gl.glPushMatrix();
                    {
                        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);

                        gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

                        gl.glTranslatef(tmpPos.x, tmpPos.y, tmpPos.z);// 平行移動

                        applyRotation(gl);

                        gl.glScalef(3.0f, 3.0f, 3.0f);

                        meshRight.setTextureId(timeRemain / 3 + 21);
                        meshRight.draw(gl);

                        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
                    }
                    gl.glPopMatrix();

                    tmpPos.copyFrom(drawPosition);
                    tmpPos.x += FloatMath.sin(player.getYaw()) * 1.0f + FloatMath.cos(player.getYaw()) * -0.6f;
                    tmpPos.z += FloatMath.cos(player.getYaw()) * -1.0f
                            + FloatMath.sin(player.getYaw()) * -0.6f;
                    tmpPos.y -= 1.8;

                    gl.glPushMatrix();
                    {
                        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);

                        gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

                        gl.glTranslatef(tmpPos.x, tmpPos.y, tmpPos.z);// 平行移動

                        applyRotation(gl);

                        gl.glScalef(3.0f, 3.0f, 3.0f);

                        meshRight.setTextureId(timeRemain / 3 + 21);
                        meshRight.draw(gl);

                        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
                    }
                    gl.glPopMatrix();
                }
            }

            // Dying flash. It is centred on position rather than drawPosition, is four times the
            // unit scale, and fades as dyingProgress rises toward 1.
            if (dying) {
                gl.glPushMatrix();
                {
                    gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
                    gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f - dyingProgress);
                    gl.glTranslatef(position.x, position.y, position.z);// 平行移動

                    applyRotation(gl);
                    gl.glTranslatef(-0.1f, 0.0f, 0.0f);
                    gl.glScalef(scale * 4.0f, scale * 4.0f, scale * 4.0f);// 拡大
                    meshSide.setTextureId(30);
                    meshSide.draw(gl);

                    gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
                }
                gl.glPopMatrix();
            }
        }
    }

    // endregion
    // region State Management
    // ***************************************************
    // 初期化
    // ***************************************************//
    /// <summary>
    /// 敵の残像の位置も同じ位置にそろえる
    /// </summary>
    @Override
    public final void copyPosition(Vector3 pos) {
        // Moves every trail entry as well, so a pooled object reused somewhere new does not draw
        // ghost copies reaching back to where it last was.
        super.copyPosition(pos);
        for (byte i = 0; i < trail.length; i++)
            trail[i].copyFrom(pos);
    }

    /// <summary>
    /// データを初期化する
    /// </summary>
    @Override
    public final void reset() {
        // Returns every field to a known default before configure. super.kind is the inherited
        // GameObject field, hidden by this class's own kind; the two hold separate values.
        super.reset();
        super.kind = 1;
        variation = 0;
        kind = 0;
        mode = 0;
        lifetime = 120;
        sprite = 0;
        velocity.set(0.0f, 0.0f, 0.0f);
        drawPosition.set(0.0f, 0.0f, 0.0f);
        jitter.set(0.0f, 0.0f, 0.0f);
        grounded = false;
        health = 1;
        maxHealth = 1;
        dropValue = 10;
        markerType = -1;
        gravityY = -0.01f;
        owner = null;
        scale = 1.0f;
        radius = 0.5f;
        hitRadius = 0.5f;
        wobbleAngle = 0.0f;
        jumpHeight = 0.0f;
        groundHeight = 0.0f;
        damageFlash = 0;
        shakeTimer = 0;
        attackCooldown = 0;
        dashTimer = 0;
        dashAttack = 0;
        moveStep = 0;
        waitTimer = 0;
        fade = 0.0f;
        explodeTimer = 0;
        deathTimer = 0;
        tick = 0;
        type = 0;
        pattern = 0;
        targetIndex = 0;
        subPhase = 0;
        subTimer = 0;
        stepIndex = 0;
        defeated = false;
        moveType = 0;
        animType = 0;
        moveDuration = 0;
        waitDuration = 0;
        moveSpeed = 0.0f;
        attackType = 0;
        instantAttack = 0;
        attackInterval = 0;
        weaponType = 0;
        attackRange = 0.0f;
        randomDelay = Platform.randomInRange(25, 50);
        reflective = false;
        chargeState = 0;
        chargeTimer = 0;
        lockonYaw = 0.0f;
        lockonPitch = 0.0f;
        dashCooldown = 0;
        sideStepTimer = 0;
        // sideDir starts at 1, so the first reversal makes it -1. sideStepDuration is randomised
        // so that timeRemain starts large.
        sideDir = 1;
        wallHit = false;
        berserkCooldown = 0;
        idleTimer = 0;
        wandering = false;
        frames = null;
        stepTimer = 0;
        exploded = false;
        attackAnim = false;
        attackFrame = 0;
        extraAngle = 0.0f;
        extraOffset = 0.0f;
        hitPos.set(0.0f, 0.0f, 0.0f);
        stage = 0;
        savedWaitDuration = 0;
        sideStepDuration = Platform.randomInRange(120, 260);
    }

    /**
     * Kind 2 shots ignore damage. A reflective kind 0 shot keeps its health and launches a
     * SkillEffect along the normalised direction from the player, with y replaced by 0.5.
     * Otherwise health drops and clamps at 0, so 3 health taking 5 damage ends at 0, and further
     * damage is ignored. The flash and shake timers are raised without cutting longer ones short,
     * and fade jumps to 1, ending any fade-in.
     */
    public final void takeDamage(int damage) {
        // 無敵
        if (mode == 2 && kind == 2) {
            return;
        }

        // 跳ね返り
        if (mode == 2 && kind == 0 && reflective) {
            Player player = pool.getPlayer();
            SkillEffect effect = pool.acquireSkillEffect();
            if (effect != null) {
                Vector3 vel = new Vector3(0.0f, 0.0f, 0.0f);
                Vector3.subtract(position, player.getPosition(), vel);
                vel.normalize();
                vel.scale(1.0f);
                vel.y = 0.5f;

                effect.reset();
                effect.copyPosition(position);
                effect.setVelocity(vel);
                effect.setType(7);
                effect.enableGravity();
                effect.setPower(60);
                effect.setRange(2.0f);
                effect.setTimerLimit(60);
                effect.setModel(sprite);
            }

            return;
        }

        if (health > 0) {
            health = Math.max(0, health - damage);
            damageFlash = Math.max(3, damageFlash);
            shakeTimer = Math.max(6, shakeTimer);
            fade = 1.0f;
        }
    }

    // endregion
    // region Update AI Logic
    // ***************************************************
    // 更新
    // ***************************************************//
    @Override
    public final void update() {
        // 最遠距離
        float farRange = this.attackRange - 2.0f;
        // 最近警告距離
        float nearRange = farRange - 2.0f;

        // Push-out vector, filled only when a unit overlaps the player and added to this update's
        // movement. farRange and nearRange split distances into bands: with attackRange 15 they
        // are 13 and 11, so distance-band movers approach beyond 13, back off inside 11 and strafe
        // in between.
        Vector3 vec = new Vector3(0.0f, 0.0f, 0.0f);// 押し出しベクトル

        defeated = false;

        // The fade-in advances even when health is 0.
        if (fade < 1.0f) {
            fade = Math.min(1.0f, fade + 0.2f);
        }

        // These visual timers decay before anything below reads them.
        damageFlash = Math.max(0, damageFlash - 1);
        shakeTimer = Math.max(0, shakeTimer - 1);
        shakeLevel = Math.max(0, shakeLevel - 1);

        tick++;

        // A shot or child whose owner is defeated loses all its health here, skips the live branch
        // and reaches the death path in this same update.
        if (owner != null && owner.isDefeated()) {
            health = 0;
            owner = null;
        }

        // Everything inside runs only while health is above 0 and ends at the return below. The
        // death and removal sequence follows it.
        if (health > 0) {
            berserkCooldown = Math.max(0, berserkCooldown - 1);
            stepTimer++;
            sideStepTimer = Math.max(0, sideStepTimer - 1);
            // wallHit clears once 10 updates of the current side step have passed, so a wall can
            // trigger another reversal.
            if (sideStepDuration - sideStepTimer >= 10) {
                wallHit = false;
            }
            // A dash freezes the attack cooldown.
            if (dashTimer == 0) {
                attackCooldown = Math.max(0, attackCooldown - 1);
            }
            lifetime = Math.max(0, lifetime - 1);
            if (waitTimer > 0) {
                waitTimer--;
                if (mode == 1 && waitTimer == 0) {
                    int target = this.targetIndex;
                    int step = this.stepIndex;
                }
            }
            dashCooldown = Math.max(0, dashCooldown - 1);

            // Random jitter of up to 0.4 per axis while shakeTimer runs; draw adds it to the body
            // position.
            if (shakeTimer > 0) {
                jitter.set(Platform.randomFloat() * 0.8f - 0.4f, Platform.randomFloat() * 0.8f - 0.4f,
                        Platform.randomFloat() * 0.8f - 0.4f);
            } else {
                jitter.set(0.0f, 0.0f, 0.0f);
            }

            Player player = pool.getPlayer();
            // A shot touches the player within radius + 1.3. The player takes the hit only when
            // isReadyToAttack() allows it. A homing kind 1 shot is removed at once with a burst;
            // other kinds end through the lifetime checks.
            if (mode == 2) {
                if (Vector3.distance(position, player.getPosition()) < this.getRadius() + 1.3f && !dying) {
                    // 当たり
                    if (player.isReadyToAttack()) {
                        player.takeHit();

                        if (kind == 1) {
                            deactivate();

                            Particle burst = pool.acquireParticle();
                            if (burst != null) {
                                tmpPos.copyFrom(position);

                                burst.reset();
                                burst.setLifetime(10);
                                burst.setFrame(28);
                                burst.setScale(1.6f);
                                burst.setScaleSpeed(1.2f);
                                burst.setColorRgb(1.0f, 1.0f, 1.0f);
                                burst.enableAdditive();
                                burst.setBillboard(true);
                                burst.copyPosition(tmpPos);
                            }
                        }
                    }

                    // Setting lifetime to 0 makes any touching shot deactivate later in this
                    // same update, through the lifetime checks below.
                    lifetime = 0;
                }
            } else {
                // 通常の敵
                float dis = Vector3.distance(position, player.getPosition());

                // Contact checks for units within radius + 2.5: a dashing unit hits within radius
                // + 1.5, and a non-dashing unit other than weaponType 6 is pushed out when closer
                // than radius + 0.5.
                if (dis < this.getRadius() + 2.5f) {
                    if (dashAttack == 1 && Vector3.distance(position, player.getPosition()) < this.getRadius() + 1.5f
                            && player.isReadyToAttack() && !dying) {// 当たり
                        player.takeHit();
                        lifetime = 0;
                    }

                    // めり込み防止
                    if (dashAttack != 1 && weaponType != 6 && dis < this.getRadius() + 0.5f) {
                        // Example: radius 1.25 at distance 1.0 gives an overlap of 0.75. vec
                        // points horizontally from the player toward the unit with length 0.75,
                        // and the unit moves that far out during this update's collision move.
                        float overlap = this.getRadius() + 0.5f - dis;
                        Vector3.subtract(position, player.getPosition(), vec);
                        vec.y = 0.0f;
                        vec.normalize();
                        vec.scale(overlap);
                    }
                }
                // Units with attackType 30 ram the player: touching within radius + 1.3 hits the
                // player and removes the unit at once.
                if (Vector3.distance(position, player.getPosition()) < this.getRadius() + 1.3f
                        && player.isReadyToAttack() && !dying && attackType == 30) {
                    // 当たり
                    player.takeHit();

                    // This removal skips the death branch, so it adds no score.
                    deactivate();

                    // A rammer of kind 13 or more frees the stop slot whose index is kind - 13 and
                    // lowers activeStopCount, so the spawner may fill that slot again.
                    if (kind >= 13) {
                        for (int i = 0; i < stopSlots.length; i++) {
                            if (stopSlots[i].getIndex() == kind - 13) {
                                stopSlots[i].setEnabled(false);
                                activeStopCount--;
                                String message = "temptemptemp i2   " + activeStopCount + "  i " + i;
                                Platform.reset();
                            }
                        }
                    }

                    Particle burst = pool.acquireParticle();
                    if (burst != null) {
                        tmpPos.copyFrom(position);

                        burst.reset();
                        burst.setLifetime(10);
                        burst.setFrame(28);
                        burst.setScale(1.6f);
                        burst.setScaleSpeed(1.2f);
                        burst.setColorRgb(1.0f, 1.0f, 1.0f);
                        burst.enableAdditive();
                        burst.setBillboard(true);
                        burst.copyPosition(tmpPos);
                    }
                }
            }

            // While dying, the AI is skipped and only dyingProgress advances; gravity and the
            // collision move below still run.
            if (dying) {
                dyingProgress += 0.01f;
                if (dyingProgress >= 1.0f) {
                    dying = false;
                    dyingProgress = 0.0f;
                }
            } else if (mode != 2) {
                // playerYaw = atan2(dx, dz) is measured from +z, so sin gives the x part and cos
                // the z part. A player straight along +x gives π/2 and a velocity of (moveSpeed,
                // 0, 0). horiz is the ground distance used by the bands and the attack check.
                float dx = player.position.x - position.x;
                float dz = player.position.z - position.z;
                float horiz = (float) Math.sqrt(dx * dx + dz * dz);
                float playerYaw = (float) Math.atan2(dx, dz);
                float playerPitch = (float) Math.atan2(player.position.y - position.y, horiz);

                boolean canMove = waitTimer == 0;

                idleTimer = Math.min(800, idleTimer + 1);

                // 長時間攻撃していなければ生成位置へ戻る
                if ((weaponType >= 0 && weaponType <= 2 || weaponType == 4) && idleTimer == 800) {
                    // After 800 updates without an attack, units with weaponType 0, 1, 2 or 4 aim
                    // at spawnPos instead. horiz still measures distance to the player, so the
                    // bands still react to the player.
                    playerYaw = (float) Math.atan2(spawnPos.x - position.x, spawnPos.z - position.z);
                }

                if (moveType != 7) {
                    // During a dash the velocity is kept for 30 updates. When the dash ends,
                    // horizontal motion stops and dashAttack clears.
                    if (dashTimer > 0) {
                        dashTimer = Math.max(0, dashTimer - 1);
                        if (dashTimer == 0) {
                            velocity.x = 0.0f;
                            velocity.z = 0.0f;
                            dashAttack = 0;
                        }
                    } else if (canMove) {
                        // 落下中は移動しない
                        if (moveStep == 0 && (animType != 1 || grounded)) {
                            // A direction is chosen once per movement phase. moveType 1 heads
                            // toward the player with a random deviation of up to 60 degrees either
                            // way.
                            if (moveType == 1) {
                                float moveYaw = playerYaw + (float) Math.toRadians(Platform.randomFloat() * 120.0f - 60.0f);
                                velocity.x = FloatMath.sin(moveYaw) * this.moveSpeed;
                                velocity.z = FloatMath.cos(moveYaw) * this.moveSpeed;
                            } else if (moveType == 2) {
                                // moveType 2 moves straight away from the player.
                                float moveYaw = playerYaw + (float) Math.toRadians(180.0);
                                velocity.x = FloatMath.sin(moveYaw) * this.moveSpeed;
                                velocity.z = FloatMath.cos(moveYaw) * this.moveSpeed;
                            } else if (moveType == 3) {
                                // moveType 3 moves at right angles to the player bearing, on a
                                // side picked at random.
                                float moveYaw = playerYaw + (float) Math.toRadians(90.0);
                                if (Platform.randomInRange(0, 1) == 0) {
                                    moveYaw += (float) Math.toRadians(180.0);
                                }
                                velocity.x = FloatMath.sin(moveYaw) * this.moveSpeed;
                                velocity.z = FloatMath.cos(moveYaw) * this.moveSpeed;
                            } else if (moveType == 4) {
                                // moveType 4 strafes at 90 degrees, narrowed to 45 degrees toward
                                // the player when beyond farRange, so it closes in while circling.
                                float shiftAngle = (float) Math.toRadians(90.0);
                                if (farRange < horiz) {
                                    shiftAngle *= 0.5f;
                                }
                                float moveYaw = playerYaw + (Platform.randomInRange(0, 1) == 0 ? shiftAngle * -1.0f : shiftAngle);
                                velocity.x = FloatMath.sin(moveYaw) * this.moveSpeed;
                                velocity.z = FloatMath.cos(moveYaw) * this.moveSpeed;
                            } else if (moveType == 11) {
                                // moveType 11 (kind 12). It may get a scripted relocation, and
                                // otherwise uses the three distance bands with separate x and z
                                // speeds.
                                float speedX = this.moveSpeed;
                                float speedZ = this.moveSpeed;

                                // プレイヤーが一定位置を越えたら目的地へ移動する
                                if (kind == 12 && (type == 2 && player.position.x >= 155.0f && stage < 3
                                        || type == 4 && player.position.x >= 462.0f && stage < 3
                                        || type == 4 && player.position.x >= 412.0f && player.position.z >= 188.0f && stage < 3)) {
                                    // Trigger: once the player passes the coordinates for type 2
                                    // or type 4 while stage is below 3, stage 0 becomes 1, and
                                    // waitDuration is saved and zeroed so the unit moves without
                                    // pauses. Both speeds double, with z raised to 2.5 times for
                                    // type 2, giving 0.16 and 0.2 for a moveSpeed of 0.08.
                                    if (stage == 0) {
                                        savedWaitDuration = waitDuration;
                                        waitDuration = 0;
                                        stage = 1;
                                    }

                                    if (type == 2) {
                                        speedX = 2.0f * this.moveSpeed;
                                        speedZ = this.moveSpeed * 2.5f;
                                        // In stage 1, type 2 replaces the bearing and horiz with
                                        // those toward a fixed goal, so the movement below steers
                                        // toward the goal instead of the player.
                                        if (stage == 1) {
                                            //到着地点を取得
                                            Vector3 goal = new Vector3(145.0f, 1.8f, 1.4f);
                                            float gx = goal.x - position.x;
                                            float gz = goal.z - position.z;
                                            playerYaw = (float) Math.atan2(gx, gz);
                                            horiz = (float) Math.sqrt(gz * gz + gx * gx);
                                        }
                                    } else {
                                        speedX = 2.0f * this.moveSpeed;
                                        speedZ = this.moveSpeed * 2.0f;
                                    }
                                    idleTimer = 0;
                                    wandering = false;
                                }

                                if (type == 2) {
                                    if (stage == 1) {
                                        // Type 2 heads at the goal within 60 degrees either way
                                        // until within 4 units, then stage 2 returns it to the
                                        // player bands. Stage 3 is set by the attack check.
                                        if (4.0f < horiz) {
                                            float moveYaw = playerYaw + (float) Math.toRadians(Platform.randomFloat()
                                                    * 120.0f - 60.0f);
                                            velocity.x = speedX * FloatMath.sin(moveYaw);
                                            velocity.z = speedZ * FloatMath.cos(moveYaw);
                                        } else {
                                            //移動終了
                                            stage = 2;
                                        }
                                    } else if (farRange < horiz) {
                                        float moveYaw = playerYaw + (float) Math.toRadians(Platform.randomFloat()
                                                * 120.0f - 60.0f);
                                        velocity.x = speedX * FloatMath.sin(moveYaw);
                                        velocity.z = speedZ * FloatMath.cos(moveYaw);
                                    } else if (nearRange > horiz) {
                                        float moveYaw = playerYaw + (float) Math.toRadians(180.0f
                                                + Platform.randomFloat() * 120.0f - 60.0f);
                                        velocity.x = speedX * FloatMath.sin(moveYaw);
                                        velocity.z = speedZ * FloatMath.cos(moveYaw);
                                    } else {
                                        float moveYaw = playerYaw + (float) Math.toRadians(Platform.randomInRange(0, 1)
                                                == 0 ? 90 : -90);
                                        velocity.x = speedX * FloatMath.sin(moveYaw);
                                        velocity.z = speedZ * FloatMath.cos(moveYaw);
                                    }
                                } else if (farRange < horiz) {
                                    //最遠距離より離れた場合。プレイヤーに接近する
                                    float moveYaw = playerYaw
                                            + (float) Math.toRadians(Platform.randomFloat() * 120.0f - 60.0f);
                                    // Bands for other types: approach within 60 degrees beyond
                                    // farRange, retreat within 60 degrees inside nearRange, and
                                    // strafe at 90 degrees on a random side in between.
                                    velocity.x = speedX * FloatMath.sin(moveYaw);
                                    velocity.z = speedZ * FloatMath.cos(moveYaw);
                                } else if (nearRange > horiz) {
                                    //最近距離より近づいた場合。プレイヤーから離れる
                                    float moveYaw = playerYaw + (float) Math.toRadians(180.0f
                                            + Platform.randomFloat() * 120.0f - 60.0f);
                                    velocity.x = speedX * FloatMath.sin(moveYaw);
                                    velocity.z = speedZ * FloatMath.cos(moveYaw);
                                } else {
                                    float moveYaw = playerYaw + (float) Math.toRadians(Platform.randomInRange(0, 1) == 0
                                            ? 90 : -90);
                                    velocity.x = speedX * FloatMath.sin(moveYaw);
                                    velocity.z = speedZ * FloatMath.cos(moveYaw);
                                }
                            } else if (moveType == 5) {
                                // moveType 5 uses the same three bands at moveSpeed on both axes.
                                if (farRange < horiz) {
                                    float moveYaw = playerYaw
                                            + (float) Math.toRadians(Platform.randomFloat() * 120.0f - 60.0f);
                                    velocity.x = FloatMath.sin(moveYaw) * this.moveSpeed;
                                    velocity.z = FloatMath.cos(moveYaw) * this.moveSpeed;
                                } else if (nearRange > horiz) {
                                    float moveYaw = playerYaw + (float) Math.toRadians(180.0f
                                            + Platform.randomFloat() * 120.0f - 60.0f);
                                    velocity.x = FloatMath.sin(moveYaw) * this.moveSpeed;
                                    velocity.z = FloatMath.cos(moveYaw) * this.moveSpeed;
                                } else {
                                    float moveYaw = playerYaw + (float) Math.toRadians(Platform.randomInRange(0, 1) == 0
                                            ? 90 : -90);
                                    velocity.x = FloatMath.sin(moveYaw) * this.moveSpeed;
                                    velocity.z = FloatMath.cos(moveYaw) * this.moveSpeed;
                                }
                            } else if (moveType == 9) {
                                // moveType 9 heads straight at the player in every phase.
                                velocity.x = FloatMath.sin(playerYaw) * this.moveSpeed;// X成分
                                velocity.z = FloatMath.cos(playerYaw) * this.moveSpeed;// Z成分
                            } else if (moveType == 8) {
                                // moveType 8 approaches beyond farRange and dashes within it. At
                                // speed horiz / 20 for 30 updates it covers 1.5 × horiz: with
                                // horiz 10 it moves 0.5 per update and travels 15, past the
                                // player's spot unless collision stops it. A 200-update cooldown
                                // follows.
                                if (farRange < horiz) {
                                    velocity.x = FloatMath.sin(playerYaw) * this.moveSpeed;
                                    velocity.z = FloatMath.cos(playerYaw) * this.moveSpeed;
                                } else if (farRange >= horiz && dashCooldown == 0) {
                                    // 突進攻撃
                                    float dashSpeed = horiz / 20.0f;
                                    velocity.x = FloatMath.sin(playerYaw) * dashSpeed;
                                    velocity.z = FloatMath.cos(playerYaw) * dashSpeed;
                                    dashTimer = 30;
                                    dashAttack = 1;
                                    dashCooldown = 200;
                                }
                            } else if (moveType == 12) {
                                // moveType 12 triggers when player.z is 131 or less. The unit
                                // heads at moveSpeed toward a fixed goal and, within 4 units,
                                // moves straight to stage 3. Outside stage 1 it approaches and
                                // dashes like moveType 8.
                                if (player.position.z <= 131.0f && stage < 3) {
                                    if (stage == 0) {
                                        savedWaitDuration = waitDuration;
                                        waitDuration = 0;
                                        stage = 1;
                                    }

                                    if (stage == 1) {
                                        Vector3 goal = new Vector3(477.0f, 14.0f, -172.0f);
                                        //到着地点 角度計算
                                        float gx = goal.x - position.x;
                                        float gz = goal.z - position.z;
                                        playerYaw = (float) Math.atan2(gx, gz);
                                        horiz = (float) Math.sqrt(gx * gx + gz * gz);
                                    }
                                    idleTimer = 0;
                                    wandering = false;
                                }

                                if (stage == 1) {
                                    if (4.0 < horiz) {
                                        velocity.x = FloatMath.sin(playerYaw) * this.moveSpeed;
                                        velocity.z = FloatMath.cos(playerYaw) * this.moveSpeed;
                                    } else {
                                        //移動終了
                                        stage = 3;
                                    }
                                } else if (farRange < horiz) {
                                    velocity.x = FloatMath.sin(playerYaw) * this.moveSpeed;
                                    velocity.z = FloatMath.cos(playerYaw) * this.moveSpeed;
                                } else if (farRange >= horiz && dashCooldown == 0) {
                                    float dashSpeed = horiz / 20.0f;
                                    velocity.x = FloatMath.sin(playerYaw) * dashSpeed;
                                    velocity.z = FloatMath.cos(playerYaw) * dashSpeed;
                                    dashTimer = 30;
                                    dashAttack = 1;
                                    dashCooldown = 200;
                                }
                            } else if (moveType == 6) {
                                // 射撃系 (チャージ)
                                float range = this.attackRange;
                                // The charge checks the 3D distance to getAimPosition(), while
                                // firing uses the ground distance horiz, so the two can disagree
                                // near the range limit.
                                float dist = Vector3.distance(player.getAimPosition(), position);
                                if (chargeState == 0) {
                                    // State 0 holds the cooldown at 99 and starts an 80-update
                                    // charge once the player is within attackRange with a clear
                                    // line.
                                    attackCooldown = 99;
                                    if (dist <= range && !isPathBlocked()) {
                                        Platform.reset();
                                        chargeState = 1;
                                        chargeTimer = 80;
                                    }
                                } else if (chargeState == 1) {
                                    attackCooldown = 99;
                                    chargeTimer = Math.max(0, chargeTimer - 1);
                                    if (chargeTimer <= 0) {
                                        // After the charge, the firing window opens for 40 updates
                                        // and the cooldown drops to 0, so the attack check later
                                        // in this update can fire. Kind 5 (attackType 25, interval
                                        // 5) then refires every 5 updates, about eight shots per
                                        // window.
                                        chargeState = 2;
                                        chargeTimer = 40;
                                        // The bearing and pitch are stored at lock time;
                                        // lockonPitch holds playerPitch.
                                        lockonYaw = playerYaw;
                                        lockonPitch = playerPitch;
                                        attackCooldown = 0;
                                    }
                                } else if (chargeState == 2) {
                                    chargeTimer = Math.max(0, chargeTimer - 1);
                                    // The window closes early if the player leaves range or the
                                    // line becomes blocked; the unit then starts over from state
                                    // 0.
                                    if (chargeTimer <= 0 || dist > range || isPathBlocked()) {
                                        chargeState = 0;
                                    }
                                }
                            } else if (moveType == 10) {
                                // moveType 10: in each movement phase of a type-4 special unit,
                                // while fewer than maxStopSlots are active, one child spawns at
                                // the free slot nearest the player.
                                String message = "temptemptemp  MOVE_TYPE_STOP_ADD   " + activeStopCount;
                                Platform.reset();

                                // Spawns only while fewer than maxStopSlots (5) of the 9 slots are
                                // taken. activeStopCount must match the number of enabled slots;
                                // then a disabled slot always exists. If none is found, freeSlot
                                // stays 0.
                                if (type == 4 && activeStopCount < maxStopSlots) {
                                    for (int i = 0; i < stopSlots.length; i++) {
                                        stopSlots[i].setPosition(new Vector3(stopSlots[i].getPosition().x,
                                                stopSlots[i].getPosition().y, stopSlots[i].getPosition().z));
                                        stopSlots[i]
                                                .setDistance(Vector3
                                                        .distance(player.position, stopSlots[i].getPosition()));
                                    }

                                    // プレイヤーに近い順に並べる
                                    for (int i = 0; i < stopSlots.length; i++) {
                                        // Exchange sort, ascending by distance: 36 comparisons for
                                        // nine slots. It reorders the shared array permanently.
                                        for (int j = i + 1; j < stopSlots.length; j++) {
                                            if (stopSlots[i].getDistance() > stopSlots[j].getDistance()) {
                                                Locator slot = stopSlots[i];

                                                stopSlots[i] = stopSlots[j];
                                                stopSlots[j] = slot;
                                            }
                                        }
                                    }

                                    // After sorting, the first disabled slot is the nearest free
                                    // one.
                                    int freeSlot = 0;
                                    for (int i = 0; i < stopSlots.length; i++) {
                                        if (!stopSlots[i].isEnabled()) {
                                            freeSlot = i;
                                            break;
                                        }
                                    }

                                    String slotMessage = "temptemptemp i   " + freeSlot;
                                    Platform.reset();
                                    String indexMessage = "temptemptemp num " + stopSlots[freeSlot].getIndex();
                                    Platform.reset();
                                    String xMessage = "temptemptemp x   " + stopSlots[freeSlot].getPosition().x;
                                    Platform.reset();
                                    String zMessage = "temptemptemp x   " + stopSlots[freeSlot].getPosition().z;
                                    Platform.reset();
                                    String yMessage = "temptemptemp y   " + stopSlots[freeSlot].getPosition().y;
                                    Platform.reset();

                                    tmpPos.copyFrom(position);
                                    tmpPos.x = stopSlots[freeSlot].getPosition().x;

                                    tmpPos.z = stopSlots[freeSlot].getPosition().z;

                                    tmpPos.y = stopSlots[freeSlot].getPosition().y;

                                    // The child gets kind getIndex() + 13, which links it to this
                                    // slot for freeing on removal.
                                    spawnShot(tmpPos, stopSlots[freeSlot].getIndex());

                                    stopSlots[freeSlot].setEnabled(true);

                                    activeStopCount++;
                                }
                            }
                            // Leaving 0 here starts the phase, so no new direction is chosen until
                            // the phase ends.
                            moveStep++;
                        }

                        //浮遊
                        if (animType == 1 && grounded) {
                            // A grounded animType 1 unit hops: 0.35 upward for special units, 0.1
                            // for others.
                            if (mode == 1) {
                                velocity.y = 0.35f;
                            } else {
                                velocity.y = 0.1f;
                            }
                        }

                        // Phase length: with moveDuration 30, the first update leaves moveStep at
                        // 2 and the phase ends after 29 updates, when waitTimer takes
                        // waitDuration. With moveDuration 0 or 1 the phase ends in its first
                        // update, so the unit chooses a new direction whenever waitTimer is 0.
                        if (moveStep > 0) {
                            moveStep++;
                            if (moveStep >= moveDuration) {
                                moveStep = 0;
                                waitTimer = waitDuration;
                            }
                        }
                    } else if (animType != 1 || grounded) {
                        // While waiting, horizontal motion stops, except for an airborne animType
                        // 1 unit.
                        velocity.x = 0.0f;
                        velocity.z = 0.0f;
                    }
                } else {
                    // A moveType 7 dash counts down without zeroing velocity.
                    if (dashTimer > 0) {
                        dashTimer = Math.max(0, dashTimer - 1);
                        if (dashTimer == 0) {
                            Platform.reset();
                            dashAttack = 0;
                        }
                    }
                    if (canMove && moveStep == 0 && (animType != 1 || grounded)) {
                        if (moveType == 7) {
                            // 一定時間ごとに横移動の向きを反転する
                            if (sideStepTimer == 0) {
                                // Reversal: a new step length of 120 to 260 updates, sideDir
                                // flips, and the walk animation restarts.
                                sideStepTimer = Platform.randomInRange(120, 260);
                                sideStepDuration = sideStepTimer;
                                sideDir *= -1;
                                stepTimer = 0;
                            }

                            // sideDir -1 gives +90 degrees and +1 gives -90. Beyond 14 units the
                            // angle shrinks to 67.5 degrees, drifting toward the player; within 10
                            // units it grows to 112.5, drifting away.
                            float moveYaw = (float) Math.toRadians(sideDir == -1 ? 90 : -90);
                            String moveYawMessage = "poscheck    moveYaw\u3000      " + moveYaw;
                            Platform.reset();

                            if (14.0f < horiz) {
                                moveYaw *= 0.75f;
                            }
                            if (10.0f > horiz) {
                                moveYaw *= 1.25f;
                            }

                            String scaledYawMessage = "poscheck    moveYaw\u3000     " + moveYaw;
                            Platform.reset();
                            String playerYawMessage = "poscheck    playerYaw\u3000" + playerYaw;
                            Platform.reset();

                            float finalYaw = playerYaw + moveYaw;

                            String finalYawMessage = "poscheck    moveYaw\u3000     " + finalYaw;
                            Platform.reset();

                            velocity.x = FloatMath.sin(finalYaw) * this.moveSpeed;
                            velocity.z = FloatMath.cos(finalYaw) * this.moveSpeed;
                        }

                        moveStep++;
                    }

                    // A mode 0 moveType 7 unit inside nearRange ends its phase at once: moveStep
                    // set to moveDuration is reset by the block below, which also loads waitTimer.
                    if (mode == 0 && nearRange > horiz) {
                        moveStep = moveDuration;
                    }

                    if (moveStep > 0) {
                        moveStep++;
                        if (moveStep >= moveDuration) {
                            moveStep = 0;
                            waitTimer = waitDuration;
                        }
                    }
                }

                // 敵のモーション
                if (moveType != 7) {
                    // Sprite per weaponType. For 0 to 2, frames[moveStep / frames.length] with six
                    // frames and moveStep below 30 reaches at most index 4 (29 / 6), and shows
                    // frame 0 while waiting.
                    if (weaponType >= 0 && weaponType <= 2) {
                        sprite = frames[moveStep / frames.length];
                    } else if (weaponType == 3) {
                        // During the firing window the sprite flickers between the first two
                        // frames every two updates.
                        if (chargeState == 2) {
                            sprite = frames[chargeTimer / 2 % 2];
                        } else {
                            sprite = frames[0];
                        }
                    } else if (weaponType == 6) {
                        // weaponType 6 plays frames[attackFrame / 2] after each attack until
                        // attackFrame passes 8, then holds frame 0.
                        if (attackAnim) {
                            if (attackFrame > 8) {
                                attackFrame = 8;
                                attackAnim = false;
                            }
                            sprite = frames[attackFrame / 2];
                        } else {
                            sprite = frames[0];
                        }
                    } else if (weaponType == 7) {
                        sprite = frames[0];
                    } else if (weaponType == 5) {
                        // weaponType 5 alternates two frames every two steps. weaponType 4 does
                        // the same, using frames 2 and 3 while dashing.
                        sprite = frames[moveStep / 2 % 2];
                    } else if (weaponType == 4) {
                        if (dashTimer > 0) {
                            sprite = frames[dashTimer / 2 % 2 + 2];
                        } else {
                            sprite = frames[moveStep / 2 % 2];
                        }
                    }
                } else {
                    // Example for dir 0: stepTimer 0 and 1 show 104, 2 and 3 show 101, 4 and 5
                    // show 102, and 6 or more stay on 103.
                    int time = stepTimer / 2;
                    int dir;
                    if (sideDir == -1) {
                        dir = 1;
                    } else {
                        dir = 0;
                    }
                    int index = time >= walkFrames[dir].length - 1 ? walkFrames[dir].length - 1 : time;
                    sprite = walkFrames[dir][index];
                }

                // 突進中の噴射
                if (moveType == 8 && (moveStep % 6 == 0 && canMove || dashTimer > 0 && dashTimer % 6 == 0)) {
                    // Jets for moveType 8 appear every sixth moveStep when the unit may move, or
                    // every sixth dash update. There are two, 1.3 either side rotated by the
                    // player's yaw, 0.4 along the other axis and 0.5 down.
                    tmpPos.copyFrom(position);
                    tmpPos.x += FloatMath.sin(player.getYaw()) * -1.3f + FloatMath.cos(player.getYaw()) * 0.4f;
                    tmpPos.z += FloatMath.cos(player.getYaw()) * 1.3f + FloatMath.sin(player.getYaw()) * 0.4f;
                    tmpPos.y -= 0.5;

                    Particle jet = pool.acquireParticle();
                    if (jet != null) {
                        jet.reset();
                        jet.setLifetime(8);
                        jet.setFrame(20);
                        jet.setScale(1.0f);
                        jet.setScaleSpeed(0.6f);
                        jet.setMeshIndex(0);
                        jet.setColorRgb(1.0f, 1.0f, 1.0f);
                        jet.enableAdditive();
                        jet.setBillboard(true);
                        jet.copyPosition(tmpPos);
                    }

                    tmpPos.copyFrom(position);
                    tmpPos.x += FloatMath.sin(player.getYaw()) * 1.3f + FloatMath.cos(player.getYaw()) * 0.4f;
                    tmpPos.z += FloatMath.cos(player.getYaw()) * -1.3f + FloatMath.sin(player.getYaw()) * 0.4f;
                    tmpPos.y -= 0.5;

                    jet = pool.acquireParticle();
                    if (jet != null) {
                        jet.reset();
                        jet.setLifetime(8);
                        jet.setFrame(20);
                        jet.setScale(1.0f);
                        jet.setScaleSpeed(0.6f);
                        jet.setMeshIndex(0);
                        jet.setColorRgb(1.0f, 1.0f, 1.0f);
                        jet.enableAdditive();
                        jet.setBillboard(true);
                        jet.copyPosition(tmpPos);
                    }
                }
                // Runs every update, so the weaponType 6 animation reaches its cap 8 updates after
                // an attack.
                attackFrame++;

                // 射程内かつ射線が通っていれば攻撃
                if (horiz < this.attackRange && !isPathBlocked()) {
                    // Attack check: the player is within attackRange on the ground and the line is
                    // clear. Being in range resets the idle timer even when the cooldown has not
                    // run out.
                    idleTimer = 0;
                    wandering = false;
                    if (attackCooldown == 0) {
                        attackAnim = true;
                        attackFrame = 0;
                        // Type 25 fires straight. Types 26 to 28 fire gunfire, and a weaponType 8
                        // unit adds an attackType 32 spray whenever berserkCooldown is 0.
                        if (attackType == 25) {
                            Platform.reset();
                            spawnAttack(position, attackType, player);
                        } else if (attackType >= 26 && attackType <= 28) {
                            Platform.reset();
                            spawnAttack(position, attackType, player);
                            if (weaponType == 8 && berserkCooldown == 0) {
                                Platform.reset();
                                berserkCooldown = Platform.randomInRange(40, 80);
                                spawnAttack(position, 32, player);
                            }
                        } else if (attackType != 29 && attackType != 30) {
                            // Types 29 and 30 never fire here. Type 31 fires only while paused
                            // (waitTimer above 0), kind 2 fires its attackType whatever the timer,
                            // and 32 always fires. Any other type fires nothing, but the cooldown
                            // below still restarts.
                            if (attackType == 31 && waitTimer > 0 || kind == 2) {
                                if (kind == 2) {
                                    String message = "enemyType " + kind;
                                    Platform.reset();
                                }
                                spawnAttack(position, attackType, player);
                            } else if (attackType == 32) {
                                spawnAttack(position, attackType, player);
                            }
                        }
                        // Type 25 restarts at exactly attackInterval; other types add a random
                        // amount of up to the interval again.
                        if (attackType != 25) {
                            attackCooldown = attackInterval + Platform.randomInRange(0, attackInterval);
                        } else {
                            attackCooldown = attackInterval;
                        }
                    }
                    // Getting the player in range ends a moveType 11 relocation and restores its
                    // saved wait.
                    if (moveType == 11 && stage > 0 && stage <= 2) {
                        stage = 3;
                        waitDuration = savedWaitDuration;
                    }
                }

                if (moveType == 12) {
                    String message = "spptnspptnspptn  " + stage;
                    Platform.reset();
                }

                // animType 3 rocks by 5 degrees either way as moveStep alternates between even and
                // odd.
                if (animType == 3) {
                    if (moveStep % 2 == 0) {
                        wobbleAngle = -5.0f;
                    } else {
                        wobbleAngle = 5.0f;
                    }
                } else {
                    wobbleAngle = 0.0f;
                }
            }

            // animType 2 hovers. Outside a dash it adds gravity, plus a 0.02 lift while below
            // jumpHeight, so with -0.01 gravity it gains 0.01 per update, and vertical speed is
            // clamped to plus or minus 0.1. animType 6 gets no gravity.
            if (animType == 2) {
                if (dashTimer == 0) {
                    velocity.y += gravityY;
                    if (groundHeight < jumpHeight) {
                        velocity.y += 0.02f;
                    }
                    velocity.y = Math.max(-0.1f, Math.min(0.1f, velocity.y));
                }
            } else if (animType != 6) {
                velocity.y += gravityY;
            }

            // The shift runs from the end so each entry takes its neighbour's old value before
            // that neighbour is overwritten.
            for (int i = 31; i > 0; i--) {
                trail[i].copyFrom(trail[i - 1]);
            }
            // trail[0] takes drawPosition before it is recomputed below, so the trail lags the drawn
            // body by one update. trail[i] holds the drawn position from i updates earlier.
            trail[0].copyFrom(drawPosition);

            // Kind 2 shots fly straight with no collision, emit a stretched flash every other
            // update, and are removed when their lifetime reaches 0.
            if (mode == 2 && kind != 0 && kind != 1 && kind != 3 && kind != 4) {
                position.add(velocity);
                if (lifetime > 0) {
                    if (kind == 2 && lifetime % 2 == 0) {
                        Particle flash = pool.acquireParticle();
                        if (flash != null) {
                            flash.reset();
                            flash.setLifetime(4);
                            flash.enableAdditive();
                            flash.setColorRgb(1.0f, 1.0f, 1.0f);
                            flash.setFrame(30);
                            flash.setScaleXYZ(1.0f, 1.0f, 1.0f);
                            flash.setScaleSpeedXYZ(-0.1f, 3.0f, -0.1f);
                            flash.copyPosition(position);
                        }
                    }
                } else {
                    deactivate();
                }
            } else {
                // 誘導弾
                if (mode == 2 && kind == 1) {
                    tmpAim = computeAimDir(player.getPosition());
                    tmpAim.scale(0.8f);
                    // While lifetime is above 50 the shot turns toward the player, with
                    // velocity → 0.9·velocity + 0.08·dir. This settles at 0.08 / (1 - 0.9) = 0.8
                    // per frame. Example: a shot starting at 80 steers for its first 30 frames,
                    // then only its vertical speed is steered.
                    if (lifetime > 50) {
                        velocity.scale(0.9f);
                        tmpAim.scale(0.1f);
                        velocity.add(tmpAim);
                    } else {
                        velocity.y *= 0.9f;
                        tmpAim.y *= 0.1f;
                        velocity.y += tmpAim.y;
                    }
                }

                // move is velocity plus the push-out vec. Shots move in three steps of a third
                // each, combining hit bits, so collision is also tested at points in between.
                // weaponType 8 units use moveWithCollision with different flags, and other units
                // slide along the floor.
                int hit = 0;
                Vector3 move = new Vector3(velocity);
                move.add(vec);
                if (mode == 2) {
                    // 弾は3分割して移動判定する
                    move.divide(3.0f);
                    for (int i = 0; i < 3; i++) {
                        hit |= moveWithCollision(move, hitRadius, 0, 1);
                    }
                } else if (weaponType == 8) {
                    hit = moveWithCollision(move, hitRadius, 1, 0);
                } else {
                    hit = slideAlongFloor(move, radius, hitRadius, 0);
                }

                // Bit value 2 of the result marks the floor, and bit value 1, tested below, marks
                // a wall.
                grounded = (hit & 2) != 0;
                groundHeight = hitResult.distance;

                // A weaponType 8 unit that hits a wall ends its phase and zeroes sideStepTimer, so
                // its next move reverses. wallHit stops a repeat for 10 updates.
                if (weaponType == 8 && (hit & 1) != 0 && !wallHit) {
                    moveStep = 0;
                    wallHit = true;
                    sideStepTimer = 0;
                }

                // Shot kinds 0 and 1 keep sprite 17. Any collision bit or an expired lifetime
                // removes the shot.
                if (mode == 2) {
                    if (kind != 3 && kind != 4) {
                        sprite = 17;
                    }
                    if (hit != 0 || lifetime <= 0) {
                        deactivate();
                    }
                }
            }

            String message = "poscheck   x:" + position.x + "   y:" + position.y + "   z:" + position.z;
            Platform.reset();

            // 描画位置はカメラ側へ少しずらす
            drawPosition.copyFrom(position);
            // drawPosition is position moved 0.2 units toward the player.
            tmpAim = computeAimDir(player.getPosition());
            tmpAim.normalize();
            tmpAim.scale(0.2f);
            drawPosition.add(tmpAim);
            // Returning here means the code below runs only once health is 0.
            return;
        }

        // Death path. Mode 1 spends one update arming, 90 updates exploding and about 90 hidden
        // updates while deathTimer runs down to 1, roughly 180 in total, before final removal.
        // Modes 0 and 2 are removed in their first update at zero health.
        Platform.reset();
        if (deathTimer > 1) {
            deathTimer--;
        } else if (explodeTimer > 0) {
            // 爆発演出
            explodeTimer--;
            // exploded stays true so the later branches do not restart the explosion. The body
            // shakes by up to 0.4 per axis throughout.
            exploded = true;
            jitter.set(Platform.randomFloat() * 0.8f - 0.4f, Platform.randomFloat() * 0.8f - 0.4f,
                    Platform.randomFloat() * 0.8f - 0.4f);
            // Every sixth update, smoke and a spinning burst appear at a random point within 5
            // units on each axis.
            if (explodeTimer % 6 == 0) {
                tmpPos.copyFrom(position);
                tmpPos.x += (Platform.randomFloat() - 0.5f) * 10.0f;
                tmpPos.y += (Platform.randomFloat() - 0.5f) * 10.0f;
                tmpPos.z += (Platform.randomFloat() - 0.5f) * 10.0f;

                Particle smoke = pool.acquireParticle();
                if (smoke != null) {
                    smoke.reset();
                    smoke.setLifetime(6);
                    smoke.setFrame(31);
                    smoke.setScale(18.0f);
                    smoke.setScaleSpeed(0.01f);
                    smoke.copyPosition(tmpPos);
                }

                Particle burst = pool.acquireParticle();
                if (burst != null) {
                    burst.reset();
                    burst.setLifetime(8);
                    burst.setFrame(28);
                    burst.setSpin(Platform.randomInRange(0, 359));
                    burst.setScale(8.0f);
                    burst.setScaleSpeed(1.0f);
                    burst.enableAdditive();
                    burst.copyPosition(tmpPos);
                }
            }

            // The last explosion update adds a large burst, a ring and a fading glow, then
            // deathTimer hides the unit for 90 updates.
            if (explodeTimer == 0) {
                Particle burst = pool.acquireParticle();
                if (burst != null) {
                    burst.reset();
                    burst.setLifetime(24);
                    burst.setFrame(28);
                    burst.setSpin(Platform.randomInRange(0, 359));
                    burst.setScale(30.0f);
                    burst.setScaleSpeed(4.0f);
                    burst.enableAdditive();
                    burst.copyPosition(position);
                }

                Particle ring = pool.acquireParticle();
                if (ring != null) {
                    ring.reset();
                    ring.setLifetime(48);
                    ring.setFrame(29);
                    ring.setPitch(90.0f);
                    ring.setScale(30.0f);
                    ring.setScaleSpeed(2.0f);
                    ring.setColorRgb(1.0f, 1.0f, 1.0f);
                    ring.enableAdditive();
                    ring.setBillboard(false);
                    ring.copyPosition(position);
                }

                Particle glow = pool.acquireParticle();
                if (glow != null) {
                    glow.reset();
                    glow.setLifetime(60);
                    glow.setFrame(30);
                    glow.setScale(50.0f);
                    glow.setScaleSpeed(-0.1f);
                    glow.enableAdditive();
                    glow.setFadeOut(true);
                    glow.copyPosition(position);
                }

                deathTimer = 90;
            } else if (explodeTimer % 20 == 0) {
                // At explodeTimer 80, 60, 40 and 20 an orange ring spreads and the explosion sound
                // plays again.
                Particle ring = pool.acquireParticle();
                if (ring != null) {
                    ring.reset();
                    ring.setLifetime(30);
                    ring.setFrame(29);
                    ring.setPitch(90.0f);
                    ring.setScale(20.0f);
                    ring.setScaleSpeed(0.5f);
                    ring.setColorRgb(1.0f, 0.7f, 0.2f);
                    ring.enableAdditive();
                    ring.setBillboard(false);
                    ring.copyPosition(position);
                }
                soundPlayer.queuePlay(1, 7);
            }
        } else if (mode == 1 && !exploded) {
            // Arms the 90-update explosion and plays its sound; the branches above run it from the
            // next update.
            explodeTimer = 90;
            soundPlayer.queuePlay(1, 7);
        } else {
            // Final removal. Slot children free their slot, then dropValue is added to the
            // score; spawned children and shots carry dropValue 0.
            deactivate();

            // A slot child frees its slot, kind - 13, so the spawner can fill it again.
            if (kind >= 13) {
                for (int i = 0; i < stopSlots.length; i++) {
                    if (stopSlots[i].getIndex() == kind - 13) {
                        stopSlots[i].setEnabled(false);
                        activeStopCount--;
                        String message = "temptemptemp i   " + activeStopCount + "  i " + i;
                        Platform.reset();
                    }
                }
            }

            Platform.reset();
            // Adds dropValue, which is 0 for shots and children.
            GameProgress.addScore(dropValue);

            // Drops a Coin holding markerType, hovering at the unit's height above the ground.
            if (markerType != -1) {
                Coin marker = pool.acquireCoin();
                if (marker != null) {
                    marker.reset();
                    marker.copyPosition(position);
                    marker.setValue(markerType);
                    marker.setHoverOffset(position.y - groundHeight);
                }
            }

            // A visible shot leaves a short fading copy of its sprite that shrinks by scale / 8
            // per update.
            if (mode == 2) {
                if (sprite != -1) {
                    Particle debris = pool.acquireParticle();
                    if (debris != null) {
                        debris.reset();
                        debris.setLifetime(8);
                        debris.setFadeOut(true);
                        debris.setColorRgb(0.8f, 0.5f, 0.5f);
                        debris.setFrame(sprite);
                        debris.setScale(scale * 1.5f);
                        debris.setScaleSpeed(scale / -8.0f);
                        debris.setSpin(wobbleAngle);
                        debris.copyPosition(position);
                    }
                }
            } else if (mode == 0) {
                // A reflective unit launches its sprite as a SkillEffect away from the player
                // instead of breaking apart.
                if (reflective) {
                    Player player = pool.getPlayer();
                    SkillEffect effect = pool.acquireSkillEffect();
                    if (effect != null) {
                        Vector3 vel = new Vector3(0.0f, 0.0f, 0.0f);
                        Vector3.subtract(position, player.getPosition(), vel);
                        vel.normalize();
                        vel.scale(1.0f);
                        vel.y = 0.5f;

                        effect.reset();
                        effect.copyPosition(position);
                        effect.setVelocity(vel);
                        effect.setType(7);
                        effect.enableGravity();
                        effect.setPower(50);
                        effect.setRange(1.5f);
                        effect.setTimerLimit(60);
                        effect.setModel(sprite);
                    }
                } else {
                    // 撃破時の破片
                    Particle upperHalf = pool.acquireParticle();
                    // The body splits into two falling halves on meshes 2 and 3. The upper half is
                    // flung upward with a random spin of 10 to 30 on a random side; the lower half
                    // falls in place.
                    if (upperHalf != null) {
                        float spin = Platform.randomInRange(10, 30);
                        float spinDir = Platform.randomInRange(0, 1) == 0 ? spin * -1.0f : spin;
                        upperHalf.reset();
                        upperHalf.setMeshIndex(2);
                        upperHalf.setLifetime(20);
                        upperHalf.setFadeOut(false);
                        upperHalf.setColorRgb(0.8f, 0.5f, 0.5f);
                        upperHalf.setFrame(sprite);
                        upperHalf.setSpinSpeed(spinDir);
                        upperHalf.setScale(scale);
                        upperHalf.setFalling();
                        upperHalf.copyPosition(position);
                        upperHalf.setVelocity((Platform.randomFloat() - 0.5f) * 0.5f,
                                Platform.randomFloat() * 0.2f + 1.0f,
                                (Platform.randomFloat() - 0.5f) * 0.5f);
                    }

                    Particle lowerHalf = pool.acquireParticle();
                    if (lowerHalf != null) {
                        Platform.randomInRange(10, 30);
                        Platform.randomInRange(0, 1);
                        lowerHalf.reset();
                        lowerHalf.setMeshIndex(3);
                        lowerHalf.setLifetime(20);
                        lowerHalf.setFadeOut(false);
                        lowerHalf.setColorRgb(0.8f, 0.5f, 0.5f);
                        lowerHalf.setFrame(sprite);
                        lowerHalf.setScale(scale);
                        lowerHalf.setFalling();
                        lowerHalf.copyPosition(position);
                    }

                    // Units with weaponType above 2 also burst when destroyed.
                    if (weaponType != 0 && weaponType != 1 && weaponType != 2) {
                        Particle burst = pool.acquireParticle();
                        if (burst != null) {
                            tmpPos.copyFrom(position);
                            burst.reset();
                            burst.setLifetime(10);
                            burst.setFrame(28);
                            burst.setScale(1.6f);
                            burst.setScaleSpeed(1.2f);
                            burst.setColorRgb(1.0f, 1.0f, 1.0f);
                            burst.enableAdditive();
                            burst.setBillboard(true);
                            burst.copyPosition(tmpPos);
                        }
                    }
                }
            }
        }
    }

    // endregion
    // region アクセサ
    public final int getHealth() {
        return health;
    }

    public final int getMaxHealth() {
        return maxHealth;
    }

    /**
     * True for shots, mode 2.
     */
    public final boolean isShot() {
        return mode == 2;
    }

    // endregion
    // region IPhysicsEntity Hooks
    // GameObjectの物理法則設定を上書きする
    @Override
    public final float getRadius() {
        return radius;
    }

    @Override
    public final boolean isSolid() {
        // Only living units block movement; shots and units at zero health do not.
        return health > 0 && mode != 2;
    }

    @Override
    public final int getWeight() {
        // Weight matches isSolid: 1 for a living unit, 0 for shots and units at zero health.
        return (health > 0 && mode != 2) ? 1 : 0;
    }

    // endregion

}
