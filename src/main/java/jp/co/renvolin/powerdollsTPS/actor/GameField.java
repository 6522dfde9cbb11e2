/*
 * Holds one loaded stage. loadStage() reads materials, draw regions, a background region,
 * collision triangles and enemy squads from one binary resource in that order, uploads the
 * textures and derives region center points. Each update() spawns from the squads in order as
 * currentRegion advances, animates the boss HP gauge and decides when the stage is finished. The
 * collision triangles answer movement and ray queries, with the static sweepPosition as shared
 * scratch. setGame() and setPool() must run before update(), and loadStage() before drawing or
 * querying.
 */
package jp.co.renvolin.powerdollsTPS.actor;

import java.util.ArrayList;
import java.util.LinkedList;

import javax.microedition.khronos.opengles.GL10;

import jp.co.renvolin.powerdollsTPS.render.TextureHelper;
import jp.co.renvolin.powerdollsTPS.render.Vector3;
import jp.co.renvolin.powerdollsTPS.sound.ByteReader;
import jp.co.renvolin.powerdollsTPS.sound.Config;
import jp.co.renvolin.powerdollsTPS.sound.Platform;

/*
 * GameField.java
 *
 * Manages the arena: loads stage geometry, performs ray/sphere collision
 * queries against a mesh of triangular regions, and drives enemy spawning.
 */
public final class GameField extends Config {

    /**
     * Static, so every GameField shares them; update() spawns and counts enemies through pool and
     * calls game.startHelp().
     */
    protected static BattleScene game;
    protected static ObjectPool pool;

    // true when the game is cleared
    private boolean finished;

    // Current boss that is being attacked
    private Enemy boss;

    private int gaugeDisplay;   // Current value of HP gauge (for animation)
    private int gaugeVelocity;  // Speed which the gauge moves (for animation)
    private int remaining;
    private boolean waiting;
    /**
     * Centroids of group-0 collision triangles of one material, visited through the shuffled
     * indices in scatterOrder.
     */
    private Vector3[] scatterPoints;
    private int[] scatterOrder;
    private int scatterIndex;
    /**
     * Six entries set by reset(); the first three are rewritten from the player's weapons when a
     * boss spawns.
     */
    private int[] turnSequence;
    float tick;
    /**
     * Rises by 0.05 per update and wraps back by 1, so it repeats about every 20 updates.
     */
    private float wave;
    private float slowTick;
    private boolean defeatStarted;
    private int defeatTimer;
    private int stageIndex;
    private int difficulty;
    private int regionCount;
    private boolean[] regionFlags;
    private int enemyCount;
    private boolean[] enemyFlags;
    private int cursorA;
    private int cursorB;
    private int materialCount;
    private int[] materialData;
    /**
     * Per-material UV scroll read as integer thousandths, so a stored 5 becomes 0.005.
     */
    float[] uvScrollX;
    float[] uvScrollY;

    private int currentRegion;  // 現在いるRegion
    private int regionTotal;
    /**
     * Indexed by region number; a region's center is valid only after markDone(), which
     * getRegionCenter() checks.
     */
    private RegionMaterial[] regions;
    private int enemySquadCount;
    private int squadCursor;
    private RegionNode[] squads;
    /**
     * Background geometry, loaded after the regions with id -1 and drawn first.
     */
    private RegionMaterial fieldRegion;
    private int collisionCount;
    /**
     * Collision triangles; their neighbors[] entries index this array, with -1 for an open edge.
     */
    private FieldRegion[] collisions;
    private int lastFocus;
    private LinkedList pendingHits;
    private LinkedList deferredHits;
    private Vector3 offset;

    // Scratch buffer for vector math.
    static Vector3[] scratchVectors;
    /**
     * Scratch point shared by sweepCollision() and castCollision(): from shifted by the x and z of
     * to.
     */
    private static Vector3 sweepPosition;
    protected static Vector3 gravity;

    public static final void setPool(ObjectPool pool) {
        GameField.pool = pool;
    }

    public static final void setGame(BattleScene game) {
        GameField.game = game;
    }

    /**
     * Maps a design-resolution coordinate to the view; if designWidth were 800 and the view 1600
     * wide, 121 would map to 242.
     */
    private static int toScreenX(int x) {
        return (int) ((float) x / Platform.designWidth * Platform.getViewWidth());
    }

    private static int toScreenY(int y) {
        return (int) ((float) y / Platform.designHeight * Platform.getViewHeight());
    }

    static {
        scratchVectors = new Vector3[8];
        sweepPosition = new Vector3();
        gravity = new Vector3(0.0F, -1.0F, 0.0F);
    }

    /**
     * The static block creates the array with null entries; this call fills all eight, so it must
     * run before they are used.
     */
    public static void initScratchVectors() {
        for (int i = 0; i < 8; i++) {
            scratchVectors[i] = new Vector3();
        }
    }

    /**
     * Collects centroids of group-0 triangles whose material index equals materialIndex, then
     * shuffles the visit order by swapping each position with one from Platform.randomInRange(0,
     * length - 1). No match gives empty arrays.
     */
    private void buildScatterPoints(int materialIndex) {
        ArrayList list = new ArrayList();

        for (int i = 0; i < collisionCount; i++) {
            if (collisions[i].materialIndex == materialIndex && collisions[i].getGroupId() == 0) {
                Vector3 point = new Vector3();
                collisions[i].getCentroid(point);
                list.add(point);
            }
        }

        scatterPoints = (Vector3[]) list.toArray(new Vector3[0]);
        scatterOrder = new int[scatterPoints.length];

        for (int i = 0; i < scatterPoints.length; i++) {
            scatterOrder[i] = i;
        }

        for (int i = 0; i < scatterPoints.length; i++) {
            int swapIndex = Platform.randomInRange(0, scatterPoints.length - 1);
            int temp = scatterOrder[i];
            scatterOrder[i] = scatterOrder[swapIndex];
            scatterOrder[swapIndex] = temp;
        }

        scatterIndex = 0;
        list.clear();
    }

    public GameField() {
        lastFocus = -1;
        pendingHits = new LinkedList();
        deferredHits = new LinkedList();
        offset = new Vector3();
    }

    public static void preload() {
    }

    public static void unload() {
    }

    public final int getStageIndex() {
        return stageIndex;
    }

    public final void setCurrentRegion(int region) {
        currentRegion = region;
    }

    /**
     * The background is drawn shifted by offset without depth test or depth writes, then the depth
     * buffer is cleared so it never hides the regions. At most three regions follow: previous,
     * next, then current; with currentRegion 0 that is regions 1 and 0, and outside
     * 0..regionTotal-1 only the background.
     */
    public final void drawRegions(GL10 gl) {
        gl.glPushMatrix();
        gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);

        gl.glPushMatrix();
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glDepthMask(false);
        gl.glTranslatef(offset.x, offset.y, offset.z);
        fieldRegion.draw(gl);
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glDepthMask(true);
        gl.glPopMatrix();

        gl.glClear(GL10.GL_DEPTH_BUFFER_BIT);

        if (currentRegion >= 0 && currentRegion < regionTotal) {
            int prev = currentRegion - 1;
            if (prev >= 0) {
                regions[prev].draw(gl);
            }
            int next = currentRegion + 1;
            if (next < regionTotal) {
                regions[next].draw(gl);
            }
            regions[currentRegion].draw(gl);
        }

        gl.glPopMatrix();
    }

    /**
     * Difficulty 1 loads the resource named with an "h" suffix, such as stage3h for stage 3. An
     * exception ends loading where it happened, and reset() runs in either case.
     */
    public final void loadStage(GL10 gl, int stage, int difficulty) {
        try {
            int i = 0;

            Platform.reset();
            this.stageIndex = stage;
            this.difficulty = difficulty;
            String stageName = "stage" + stage;
            String stateMessage = "GameField::state:" + stageName + "  index:" + stage;
            Platform.reset();

            String resourceName;
            if (difficulty == 1) {
                resourceName = stageName + "h";
            } else {
                resourceName = stageName;
            }

            ByteReader reader = new ByteReader(Platform.loadRawResource(resourceName));

            // Material i gets texture id i; the same ids go to region loading and to the texture
            // upload below.
            materialCount = reader.readInt();
            int[] materialIds = new int[materialCount];

            String[] textureNames = new String[materialCount];
            String materialMessage = "GameField::materialNum:" + materialCount;
            Platform.reset();

            for (i = 0; i < materialCount; i++) {
                materialIds[i] = i;
            }

            regionTotal = reader.readInt();
            regions = new RegionMaterial[regionTotal];
            String regionMessage = "　　Region " + regionTotal;
            Platform.reset();
            materialData = new int[materialCount];
            uvScrollX = new float[materialCount];
            uvScrollY = new float[materialCount];

            for (i = 0; i < materialCount; i++) {
                // The int read first is passed to readString() as its length; one int of material
                // data and two scroll ints follow.
                textureNames[i] = reader.readString(reader.readInt());
                materialData[i] = reader.readInt();
                uvScrollX[i] = reader.readInt() * 0.001F;
                uvScrollY[i] = reader.readInt() * 0.001F;
                String textureMessage = "　　Texture " + i + "  " + textureNames[i];
                Platform.reset();
            }

            for (i = 0; i < regionTotal; i++) {
                regions[i] = new RegionMaterial(this, i);
                regions[i].load(reader, materialCount, materialIds);
                String regionLabel = "　　Region " + i;
                Platform.reset();
            }

            fieldRegion = new RegionMaterial(this, -1);
            fieldRegion.load(reader, materialCount, materialIds);
            collisionCount = reader.readInt();
            collisions = new FieldRegion[collisionCount];
            String collisionMessage = "　　Collision " + collisionCount;
            Platform.reset();

            for (i = 0; i < collisionCount; i++) {
                collisions[i] = new FieldRegion();
                collisions[i].load(reader, i);
            }

            enemySquadCount = reader.readInt();
            squads = new RegionNode[enemySquadCount];
            String squadMessage = "　　EnemySquad " + enemySquadCount;
            Platform.reset();

            for (i = 0; i < enemySquadCount; i++) {
                squads[i] = new RegionNode(this);
                squads[i].read(reader);
            }

            // Textures are loaded by name only after every section is parsed and the reader is
            // cleared, and are uploaded as repeating textures.
            reader.clear();

            for (i = 0; i < materialCount; i++) {
                TextureHelper.uploadBitmapRepeating(gl, materialIds[i], Platform.loadImageResource(textureNames[i]));
            }

            Vector3 point = new Vector3();

            // For each triangle edge, flags stores the neighbour's group id, or -1 for an open
            // edge. A triangle's material index serves as its region index: where the neighbour's
            // material is the next one, the edge midpoint feeds that region's center and each
            // further edge averages with it, so midpoints at x 0, 4 and 8 give 0, then 2, then 5.
            for (i = 0; i < collisionCount; i++) {
                int collisionRegion = collisions[i].getMaterialIndex();

                for (int j = 0; j < 3; j++) {
                    int neighbor = collisions[i].neighbors[j];

                    if (neighbor == -1) {
                        collisions[i].flags[j] = -1;
                    } else {
                        collisions[i].flags[j] = collisions[neighbor].getGroupId();

                        if (collisionRegion + 1 == collisions[neighbor].getMaterialIndex()) {
                            collisions[i].getEdgeMidpoint(j, point);

                            if (regions[collisionRegion].isDone()) {
                                point.add(regions[collisionRegion].getCenter());
                                point.divide(2.0F);
                            }

                            regions[collisionRegion].setCenter(point);
                            regions[collisionRegion].markDone();
                        }
                    }
                }
            }

            RayHit hit = new RayHit();

            // Each region first runs markHits() with one shared RayHit; regions that got no center
            // from a shared edge take one from findNextLink() when it returns non-null.
            for (i = 0; i < regionTotal; i++) {
                regions[i].markHits(hit);

                if (!regions[i].isDone()) {
                    Vector3 next = regions[i].findNextLink();
                    if (next != null) {
                        regions[i].setCenter(next);
                        regions[i].markDone();
                    }
                }
            }

            buildScatterPoints(regionTotal - 1);
        } catch (Exception e) {
            String error = "GameField::create() error " + e.toString();
            Platform.reset();
        }

        reset();
    }

    public final void setOffset(Vector3 value) {
        offset.copyFrom(value);
    }

    /**
     * Moves a sphere of the given radius from `from` by the x and z of `to`, resolves it with
     * resolveSphere() against triangles walked from start, then casts a downward ray for the
     * floor. With no start, the nearest group-0 triangle below from is used; if there is none it
     * returns false with from unchanged. from's x and z receive the result, y is kept.
     */
    public final boolean sweepCollision(FieldRegion start, Vector3 from, Vector3 to, float radius, RayHit result) {
        boolean found = false;

        pendingHits.clear();
        deferredHits.clear();

        if (start == null) {
            if (!hitTestAll(from, gravity, 0, result)) {
                return found;
            }

            start = result.region;
        }

        sweepPosition.copyFrom(from);
        sweepPosition.x += to.x;
        sweepPosition.z += to.z;
        pendingHits.add(start);
        int bounces = 3;

        // Triangles for which resolveSphere() returns false become floor candidates; a true return
        // restarts the walk from start with both lists emptied, and on the third such return the
        // position falls back to from.
        while (!pendingHits.isEmpty()) {
            FieldRegion first = (FieldRegion) pendingHits.getFirst();
            pendingHits.removeFirst();

            if (!first.resolveSphere(sweepPosition, radius, pendingHits, deferredHits, collisions)) {
                deferredHits.add(first);
                continue;
            }

            bounces--;

            if (bounces <= 0) {
                sweepPosition.copyFrom(from);
                break;
            }

            pendingHits.clear();
            deferredHits.clear();
            pendingHits.add(start);
        }

        from.x = sweepPosition.x;
        from.z = sweepPosition.z;
        // Each ray test is limited to the best distance so far, starting at 10000, so result ends
        // with the nearest floor hit.
        float nearest = 10000.0F;
        found = false;

        while (!deferredHits.isEmpty()) {
            FieldRegion first = (FieldRegion) deferredHits.getFirst();
            deferredHits.removeFirst();

            if (first.intersectRay(from, gravity, nearest, result)) {
                nearest = result.distance;
                found = true;
            }
        }

        return found;
    }

    /**
     * Walks triangle adjacency from `start`. lastRegion stops the walk from stepping straight
     * back. collide() returns -1 when the walk stops inside the current triangle: a ray is cast
     * along `out` from the end point. It returns -2 when blocked: result.hit is set and the ray is
     * cast from `from`. It returns -3 to restart from `start` in mode 0. Returns false when start
     * is null.
     */
    public final boolean castCollision(FieldRegion start, Vector3 from, Vector3 to, Vector3 out, int mode, int ignoreFlags, RayHit result) {
        if (start != null) {
            int lastRegion = -1;
            result.hit = false;
            FieldRegion current = start;

            while (true) {
                int next = current.collide(from, to, mode, ignoreFlags, lastRegion);

                if (next == -1) {
                    sweepPosition.copyFrom(from);
                    sweepPosition.x += to.x;
                    sweepPosition.z += to.z;
                    return current.intersectRay(sweepPosition, out, 10000.0F, result);
                }

                if (next == -2) {
                    result.hit = true;
                    return start.intersectRay(from, out, 10000.0F, result);
                }

                if (next == -3) {
                    lastRegion = -1;
                    mode = 0;
                    result.hit = true;
                    current = start;
                    continue;
                }

                // Any other return value is the index of the neighbouring triangle to step into.
                lastRegion = current.getRegionId();
                current = collisions[next];
            }
        }

        return false;
    }

    /**
     * Tests every triangle, or in mode 0 only group-0 ones, limiting each test to the nearest
     * distance so far; when true is returned, result holds the nearest hit.
     */
    public final boolean hitTestAll(Vector3 from, Vector3 to, int mode, RayHit result) {
        int i = 0;
        result.hit = false;
        float nearest = 10000.0F;
        boolean found = false;

        for (; i < collisionCount; i++) {
            if (mode == 0 && collisions[i].getGroupId() != 0) {
                continue;
            }

            if (collisions[i].intersectRay(from, to, nearest, result)) {
                nearest = result.distance;
                found = true;
            }
        }

        return found;
    }

    /**
     * False when currentRegion is negative, with out left untouched.
     */
    public final boolean hitCurrentRegion(Vector3 start, Vector3 end, Vector3 out) {
        return currentRegion >= 0 ? regions[currentRegion].findLink(start, end, out) : false;
    }

    public final int getCurrentRegion() {
        return currentRegion;
    }

    /**
     * Null for a region out of range or one that got no center in loadStage().
     */
    public final Vector3 getRegionCenter(int region) {
        return region >= 0 && region < regionTotal && regions[region].isDone() ? regions[region].getCenter() : null;
    }

    /**
     * Drawn only while a boss exists. The fill width scales gaugeDisplay to at most 294 design
     * pixels with integer math: max health 200 and gaugeDisplay 100 give 147.
     */
    public final void drawGauge(GL10 gl) {
        if (boss != null) {
            gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
            TextureHelper.drawTextureRegion(gl, 127, toScreenX(121), toScreenY(37), 1, 347, toScreenX(326), toScreenY(50), 326, 50);
            int gaugeWidth = gaugeDisplay * 294 / boss.getMaxHealth();
            TextureHelper.drawTextureRegion(gl, 127, toScreenX(137), toScreenY(55), 1, 397, toScreenX(gaugeWidth), toScreenY(19), gaugeWidth, 19);
        }
    }

    public final void finish() {
        finished = true;
    }

    public final boolean isFinished() {
        return finished;
    }

    /**
     * Restarts play on the loaded stage: squads from the first, region 0, no boss, a zero gauge
     * and the default turnSequence; loaded geometry is kept.
     */
    public final void reset() {
        finished = false;

        for (int i = 0; i < regionCount; i++) {
            regionFlags[i] = true;
        }

        for (int i = 0; i < enemyCount; i++) {
            enemyFlags[i] = true;
        }

        cursorA = 0;
        cursorB = 0;
        squadCursor = 0;
        currentRegion = 0;
        boss = null;
        gaugeDisplay = 0;
        gaugeVelocity = 0;
        remaining = 0;
        waiting = false;
        tick = 0.0F;
        wave = 0.0F;
        slowTick = 0.0F;
        turnSequence = new int[] {1, 2, 7, 6, 8, 9};
        defeatStarted = false;
        defeatTimer = 0;
    }

    public final void update() {
        if (finished || waiting) {
            return;
        }

        tick += 1.0F;
        wave += 0.05F;

        if (wave > 1.0F) {
            wave -= 1.0F;
        }

        slowTick += 0.01F;

        // Squads are handled strictly in order, and at most one action happens per update. A squad
        // acts only when its region matches the current region. Squads for regions already passed
        // are skipped.
        if (squadCursor < enemySquadCount) {
            RegionNode squad = squads[squadCursor];

            if (squad.region == currentRegion) {
                // An inactive squad is first activated by the branch below and spawns only from
                // the next update.
                if (squad.active) {
                    // Bit 2 of flags marks a boss squad. It spawns a single enemy that becomes the
                    // boss, and on stages 0 and 4 the field pauses until clearWaiting().
                    if ((squad.flags & 2) != 0) {
                        Enemy enemy = pool.acquireEnemy();

                        // With no free enemy, squadCursor stays put and the boss spawn is retried
                        // next update.
                        if (enemy != null) {
                            enemy.reset();
                            enemy.setState(squad.region);
                            enemy.resetCooldown();
                            enemy.copyPosition(squad.center);
                            enemy.configure(stageIndex, 0, 1, difficulty);
                            boss = enemy;
                            squadCursor++;

                            if (stageIndex != 7) {
                                soundPlayer.queueBgm(6, true);
                            } else {
                                soundPlayer.queueBgm(7, true);
                            }

                            if (stageIndex == 0 || stageIndex == 4) {
                                waiting = true;
                            }

                            if (stageIndex == 0) {
                                game.startHelp(2);
                            } else if (stageIndex == 4) {
                                game.startHelp(7);
                            }

                            // A missing weapon state (-1) becomes 1 if 1 is not yet used, else 2;
                            // the third slot gets 1 if absent, else 2. States 3 and 5 give 3, 5,
                            // 1; 3 and none give 3, 1, 2; none and none give 1, 2, 2.
                            Player doll = pool.getPlayer();
                            int stateA = Player.getStateValue(doll.getMainWeapon());
                            int stateB = Player.getStateValue(doll.getSubWeapon());
                            int flag;

                            if (stateA == -1) {
                                turnSequence[0] = 1;
                                flag = 1;
                            } else {
                                turnSequence[0] = stateA;
                                flag = stateA != 1 ? 0 : 1;
                            }

                            if (stateB == -1) {
                                if (flag != 0) {
                                    turnSequence[1] = 2;
                                } else {
                                    turnSequence[1] = 1;
                                    flag = 1;
                                }
                            } else {
                                turnSequence[1] = stateB;
                                flag = stateB != 1 ? flag : 1;
                            }

                            if (flag != 0) {
                                turnSequence[2] = 2;
                            } else {
                                turnSequence[2] = 1;
                            }
                        }
                    } else if (squad.unitCount == 0 && squad.markerType != -1) {
                        Coin coin = pool.acquireCoin();

                        if (coin != null) {
                            coin.reset();
                            coin.copyPosition(squad.center);
                            coin.setValue(squad.markerType);
                            coin.snapToFloor();
                        }

                        squadCursor++;
                    } else if (squad.spawned < squad.unitCount) {
                        Enemy enemy = pool.acquireEnemy();

                        if (enemy != null) {
                            enemy.reset();
                            enemy.setState(squad.region);
                            enemy.resetCooldown();
                            enemy.copyPosition(squad.center);
                            enemy.configure(stageIndex, squad.unitKinds[squad.spawned], 0, difficulty);

                            if (squad.spawned == squad.unitCount - 1) {
                                enemy.setMarkerType(squad.markerType);
                            }

                            squad.spawned++;
                        }
                    } else {
                        // All units spawned: move on without waiting for them to be defeated.
                        squadCursor++;
                    }
                } else if (pool.getActiveCount() > squad.maxActive && (squad.flags & 2) == 0) {
                } else {
                    squad.active = true;
                }
            } else if (squad.region < currentRegion) {
                // A squad for a later region blocks the cursor until currentRegion reaches it.
                squadCursor++;
            }
        }

        if (boss != null) {
            // From 0 with health 200, velocity jumps to 200 and the bar grows by 200/40 = 5 per
            // update, full after 40 updates; damage lowers the display at once, and velocity then
            // falls by 1 per update toward the new health.
            gaugeDisplay = Math.min(boss.getHealth(), gaugeDisplay + gaugeVelocity / 40);
            gaugeVelocity = Math.max(boss.getHealth(), gaugeVelocity - 1);

            if (!boss.isActive()) {
                finished = true;
            }
        }

        // Stage 5 also ends when cleared: once every squad is passed and no enemy is active, a
        // timer starts that is never cancelled, and finished is set on its 31st update, counting
        // the starting one.
        if (stageIndex == 5) {
            String message = "getEnemyObjectNum:" + pool.getActiveCount();
            Platform.reset();

            if (pool.getActiveCount() == 0 && squadCursor == enemySquadCount && !defeatStarted) {
                defeatStarted = true;
                defeatTimer = 0;
            }

            if (defeatStarted) {
                defeatTimer++;

                if (defeatTimer > 30) {
                    finished = true;
                }
            }
        }
    }

    public final boolean hasBoss() {
        return boss != null;
    }

    public final boolean isWaiting() {
        return waiting;
    }

    public final void clearWaiting() {
        waiting = false;
    }

    public final boolean hasRemaining() {
        return remaining > 0;
    }
}
