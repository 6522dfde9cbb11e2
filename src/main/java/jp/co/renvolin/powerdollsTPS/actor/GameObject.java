/*
 * Base class for the game's actors. Each object holds its own pose: position, yaw, pitch, region,
 * active flag, kind and state. All actors share a static context: the world, the pool, the battle
 * scene, five quad meshes and the view angles. The collision helpers all write to the single
 * static hitResult, so a result stays valid only until the next collision call by any object.
 * Subclasses override update, draw and reset, calling super.reset first and then setting their own
 * kind. The pool brings a slot to life with reset and retires it with deactivate.
 */
package jp.co.renvolin.powerdollsTPS.actor;

import javax.microedition.khronos.opengles.GL10;
import jp.co.renvolin.powerdollsTPS.render.MeshSprite;
import jp.co.renvolin.powerdollsTPS.render.Vector3;
import jp.co.renvolin.powerdollsTPS.sound.Config;

public class GameObject extends Config
{
    protected static BattleScene game;
    protected static GameField world;
    protected static ObjectPool pool;
    protected static MeshSprite meshSide;
    protected static float yawDegrees;
    protected static float pitchDegrees;
    protected static MeshSprite meshUpper;
    protected static MeshSprite meshLower;
    protected static MeshSprite meshRight;
    protected static MeshSprite meshTop;
    /**
     * Scratch vector shared by all objects, used for the horizontal look-ahead in
     * moveWithCollision.
     */
    private static Vector3 probe;
    /**
     * Unit downward ray direction used by every floor test, so changing it in place would alter
     * all of them.
     */
    protected static Vector3 gravity;
    protected static RayHit hitResult;
    private boolean active;
    private int state;
    protected float yaw;
    protected float pitch;
    /**
     * reset sets this to -1, and each subclass then sets its own value; Coin uses 2.
     */
    protected int kind;
    /**
     * Region reported by the last collision call. When it is null, moveWithCollision falls back to
     * a whole-world test.
     */
    protected FieldRegion currentRegion;
    protected Vector3 position;
    /**
     * Scratch vector for getFacing, which is why reset leaves it alone.
     */
    protected Vector3 direction;
    
    static {
        GameObject.probe = new Vector3();
        GameObject.gravity = new Vector3(0.0f, -1.0f, 0.0f);
        GameObject.hitResult = new RayHit();
    }
    
    public GameObject() {
        super();
        this.position = new Vector3();
        this.direction = new Vector3();
    }
    
    public static void setAngles(final float yaw, final float pitch) {
        // Converts radians to degrees. Yaw is negated, so applyRotation turns the matrix the
        // opposite way to the incoming yaw.
        GameObject.yawDegrees = (float)Math.toDegrees(-yaw);
        GameObject.pitchDegrees = (float)Math.toDegrees(pitch);
    }
    
    public static final void setWorld(final GameField world) {
        GameObject.world = world;
    }
    
    public static final void setPool(final ObjectPool pool) {
        GameObject.pool = pool;
    }
    
    public static final void setGame(final BattleScene game) {
        GameObject.game = game;
    }
    
    /**
     * Order matters: the yaw about Y is applied first, then the pitch about Z is applied in the
     * already-yawed frame. Swapping the two calls changes the result.
     */
    public static void applyRotation(final GL10 gl10) {
        // These are the shared angles from setAngles, not this object's own yaw and pitch.
        gl10.glRotatef(GameObject.yawDegrees, 0.0f, 1.0f, 0.0f);
        gl10.glRotatef(GameObject.pitchDegrees, 0.0f, 0.0f, 1.0f);
    }
    
    public static void prepare() {
    }
    
    public static void initMeshes() {
        // Each mesh is two triangles: six vertices of three floats, so length / 3 gives 6. Side,
        // upper, lower and right lie in the x = 0 plane, with z from -0.5 to 0.5.
        final float[] sidePositions = { 0.0f,  0.5f, -0.5f,  0.0f, -0.5f, -0.5f,  0.0f, -0.5f,  0.5f,  0.0f, -0.5f,  0.5f,  0.0f,  0.5f,  0.5f,  0.0f, 0.5f, -0.5f};
        final float[] sideTexCoords = { 0.0f,  0.0f,  0.0f,  1.0f,  1.0f,  1.0f,  1.0f,  1.0f,  1.0f,  0.0f,  0.0f,  0.0f};
        (GameObject.meshSide = new MeshSprite()).init(sidePositions, sideTexCoords, sidePositions.length / 3);
        // Upper covers y 0 to 0.5 with v 0 to 0.5, and lower covers y -0.5 to 0 with v 0.5 to 1,
        // so together they split the texture at its middle.
        final float[] upperPositions = {  0.0f,  0.5f, -0.5f,  0.0f,  0.0f, -0.5f,  0.0f,  0.0f,  0.5f,  0.0f,  0.0f,  0.5f,  0.0f,  0.5f,  0.5f,  0.0f,0.5f, -0.5f};
        final float[] upperTexCoords = {  0.0f,  0.0f,  0.0f,  0.5f,  1.0f,  0.5f,  1.0f,  0.5f,  1.0f,  0.0f,  0.0f,  0.0f};
        (GameObject.meshUpper = new MeshSprite()).init(upperPositions, upperTexCoords, upperPositions.length / 3);
        final float[] lowerPositions = { 0.0f,  0.0f, -0.5f,  0.0f, -0.5f, -0.5f,  0.0f, -0.5f,  0.5f,  0.0f, -0.5f,  0.5f,  0.0f,  0.0f,  0.5f,  0.0f, 0.0f, -0.5f};
        final float[] lowerTexCoords = { 0.0f,  0.5f,  0.0f,  1.0f,  1.0f,  1.0f,  1.0f,  1.0f,  1.0f,  0.5f,  0.0f,  0.5f};
        (GameObject.meshLower = new MeshSprite()).init(lowerPositions, lowerTexCoords, lowerPositions.length / 3);
        // Top lies in the z = 0 plane instead, with x from -1 to 0.
        final float[] topPositions = {  0.0f,  0.5f,  0.0f,  0.0f, -0.5f,  0.0f, -1.0f, -0.5f,  0.0f, -1.0f, -0.5f,  0.0f, -1.0f,  0.5f,  0.0f,  0.0f, 0.5f,  0.0f};
        final float[] topTexCoords = { 0.0f,  0.0f,  0.0f,  1.0f,  1.0f,  1.0f,  1.0f,  1.0f,  1.0f,  0.0f,  0.0f,  0.0f};
        (GameObject.meshTop = new MeshSprite()).init(topPositions, topTexCoords, topPositions.length / 3);
        // Same positions as side, but each u becomes 1 - u, so the texture appears mirrored left
        // to right.
        final float[] rightPositions = { 0.0f,  0.5f, -0.5f,  0.0f, -0.5f, -0.5f,  0.0f, -0.5f,  0.5f,  0.0f, -0.5f,  0.5f,  0.0f,  0.5f,  0.5f,  0.0f, 0.5f, -0.5f};
        final float[] rightTexCoords = { 1.0f,  0.0f,  1.0f,  1.0f,  0.0f,  1.0f,  0.0f,  1.0f,  0.0f,  0.0f,  1.0f,  0.0f};
        (GameObject.meshRight = new MeshSprite()).init(rightPositions, rightTexCoords, rightPositions.length / 3);
    }
    
    // Result flags: 1 = the ray hit something, 2 = the object is on the ground.
    public final int testBody(final FieldRegion underRegion, final Vector3 velocity) {
        int flags = 0;
        // Casts down from the given region with mode 0 and ignore flag 1, writing into the shared
        // hitResult.
        GameObject.world.castCollision(underRegion, this.position, velocity, GameObject.gravity, 0, 1, GameObject.hitResult);
        // The ground threshold grows as the object falls. For example, velocity.y -0.2 gives 0.5 +
        // 0.2 = 0.7, so a floor 0.6 below counts as ground.
        if (GameObject.hitResult.distance < 0.5f - velocity.y) {
            flags = 2;
        }
        if (GameObject.hitResult.hit) {
            flags |= 0x1;
        }
        return flags;
    }
    
    /**
     * This returns the same flags as testBody. velocity is the caller's, and its y may be changed
     * in place.
     */
    public final int slideAlongFloor(final Vector3 velocity, final float radius, final float distance, final int landing) {
        // Sweep in six sub-steps so thin geometry is not skipped.
        final Vector3 step = new Vector3(velocity.x / 6.0f, velocity.y / 6.0f, velocity.z / 6.0f);
        for (int i = 0; i < 6; ++i) {
            // Each sub-step starts from the region the previous one reported. Only the sixth
            // sweep's hitResult feeds the ground test below.
            GameObject.world.sweepCollision(this.currentRegion, this.position, step, radius, GameObject.hitResult);
            this.currentRegion = GameObject.hitResult.region;
        }
        int flags;
        if (GameObject.hitResult.distance < distance - velocity.y) {
            flags = 2;
            // Places the object distance units above the hit point. For example, with distance 0.5
            // and a hit 0.3 below, y rises by 0.2.
            this.position.y -= GameObject.hitResult.distance;
            this.position.y += distance;
            // landing picks the landing response. 1 damps velocity.y by half of distance, 2
            // reverses it, and any other value leaves it as it is.
            if (landing == 1) {
                velocity.y -= 0.5f * distance;
            }
            else if (landing == 2) {
                velocity.y *= -1.0f;
            }
        }
        else {
            flags = 0;
            // Airborne: y advances by the full velocity.y.
            this.position.y += velocity.y;
        }
        if (GameObject.hitResult.hit) {
            flags |= 0x1;
        }
        return flags;
    }
    
    public final int moveWithCollision(final Vector3 velocity, final float distance, final int mode, final int ignoreFlags) {
        int result = 0;
        // probe is the position after the horizontal part of the move, used only when no region is
        // known.
        GameObject.probe.copyFrom(this.position);
        GameObject.probe.x += velocity.x;
        GameObject.probe.z += velocity.z;
        // With a known region, the cast starts from it. Otherwise hitTestAll is tried at probe so
        // that a region can be found again.
        final boolean hit = (this.currentRegion != null) ? GameObject.world.castCollision(this.currentRegion, this.position, velocity, GameObject.gravity, mode, ignoreFlags, GameObject.hitResult) : GameObject.world.hitTestAll(GameObject.probe, GameObject.gravity, ignoreFlags, GameObject.hitResult);
        if (hit) {
            this.position.x += velocity.x;
            this.position.z += velocity.z;
            int flags;
            if (GameObject.hitResult.distance < distance - velocity.y) {
                flags = 2;
                this.position.y -= GameObject.hitResult.distance;
                this.position.y += distance;
                // mode is passed to castCollision and also picks the landing response, with the
                // same meaning as landing in slideAlongFloor.
                if (mode == 1) {
                    velocity.y -= 0.5f * distance;
                }
                else if (mode == 2) {
                    velocity.y *= -1.0f;
                }
            }
            else {
                flags = 0;
                this.position.y += velocity.y;
            }
            this.currentRegion = GameObject.hitResult.region;
            if (GameObject.hitResult.hit) {
                result = (flags | 0x1);
            }
            else {
                result = flags;
            }
        }
        else {
            // No hit: the object moves by the full velocity, returns 0 and loses its region, so
            // the next call falls back to hitTestAll.
            this.currentRegion = null;
            this.position.add(velocity);
        }
        return result;
    }
    
    public void draw(final GL10 gl10) {
    }
    
    public void copyPosition(final Vector3 position) {
        this.position.copyFrom(position);
    }
    
    public void reset() {
        // This is also how a pooled slot becomes live after acquire.
        this.active = true;
        this.kind = -1;
        this.state = -1;
        this.position.set(0.0f, 0.0f, 0.0f);
        this.yaw = 0.0f;
        this.pitch = 0.0f;
        this.currentRegion = null;
    }
    
    public void update() {
    }
    
    public final void setYaw(final float yaw) {
        this.yaw = yaw;
    }
    
    public final void setPosition(final float x, final float y, final float z) {
        this.position.set(x, y, z);
    }
    
    public final void setState(final int state) {
        this.state = state;
    }
    
    public final void setPitch(final float pitch) {
        this.pitch = pitch;
    }
    
    /**
     * These are defaults that subclasses can override. ObjectPool sums getWeight over live enemies
     * to get its active count.
     */
    public float getRadius() {
        return 1.0f;
    }
    
    public boolean isSolid() {
        return false;
    }
    
    public int getWeight() {
        return 1;
    }
    
    public final Vector3 getPosition() {
        // Returns the live vector, so a caller that changes it moves the object.
        return this.position;
    }
    
    public final float getYaw() {
        return this.yaw;
    }
    
    public final float getPitch() {
        return this.pitch;
    }
    
    public final boolean isActive() {
        return this.active;
    }
    
    public final void deactivate() {
        this.active = false;
    }
    
    public final int getState() {
        // ObjectPool deactivates an enemy whose state drops below the world's current region minus
        // one.
        return this.state;
    }
    
    /**
     * This is built from yaw and pitch, not from position. The same instance is returned and
     * overwritten on every call.
     */
    public final Vector3 getFacing() {
        this.direction.setFromAngles(this.yaw, this.pitch, 1.0f);
        return this.direction;
    }
}
