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
    protected static float rollDegrees;
    protected static MeshSprite meshFront;
    protected static MeshSprite meshBack;
    protected static MeshSprite meshRight;
    protected static MeshSprite meshTop;
    private static Vector3 probe;
    protected static Vector3 gravity;
    protected static RayHit hitResult;
    private boolean active;
    private int state;
    protected float speed;
    protected float speedZ;
    protected int kind;
    protected FieldRegion currentRegion;
    protected Vector3 position;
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
    
    /**
     * Yaw is negated before the radians-to-degrees conversion, so a positive yaw turns the other
     * way in GL. Both angles are shared by every object.
     */
    public static void setAngles(final float yaw, final float pitch) {
        GameObject.yawDegrees = (float)Math.toDegrees(-yaw);
        GameObject.rollDegrees = (float)Math.toDegrees(pitch);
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
     * Order matters: the yaw about Y is applied first, then the roll about Z is applied in the
     * already-yawed frame. Swapping the two calls changes the result.
     */
    public static void applyRotation(final GL10 gl10) {
        gl10.glRotatef(GameObject.yawDegrees, 0.0f, 1.0f, 0.0f);
        gl10.glRotatef(GameObject.rollDegrees, 0.0f, 0.0f, 1.0f);
    }
    
    public static void prepare() {
    }
    
    /**
     * Each mesh is two triangles forming a quad. It has 18 position floats (6 vertices × 3) and 12
     * texture floats (6 × 2), so the vertex count is length / 3 = 6.
     */
    public static void initMeshes() {
        final float[] array = { 0.0f,  0.5f, -0.5f,  0.0f, -0.5f, -0.5f,  0.0f, -0.5f,  0.5f,  0.0f, -0.5f,  0.5f,  0.0f,  0.5f,  0.5f,  0.0f, 0.5f, -0.5f};
        final float[] array2 = { 0.0f,  0.0f,  0.0f,  1.0f,  1.0f,  1.0f,  1.0f,  1.0f,  1.0f,  0.0f,  0.0f,  0.0f};
        (GameObject.meshSide = new MeshSprite()).init(array, array2, array.length / 3);
        // This is the upper half of the side quad (y 0 to 0.5), sampling v 0 to 0.5 of the
        // texture.
        final float[] array3 = {  0.0f,  0.5f, -0.5f,  0.0f,  0.0f, -0.5f,  0.0f,  0.0f,  0.5f,  0.0f,  0.0f,  0.5f,  0.0f,  0.5f,  0.5f,  0.0f,0.5f, -0.5f};
        final float[] array4 = {  0.0f,  0.0f,  0.0f,  0.5f,  1.0f,  0.5f,  1.0f,  0.5f,  1.0f,  0.0f,  0.0f,  0.0f};
        (GameObject.meshFront = new MeshSprite()).init(array3, array4, array3.length / 3);
        // This is the lower half (y -0.5 to 0), sampling v 0.5 to 1.
        final float[] array5 = { 0.0f,  0.0f, -0.5f,  0.0f, -0.5f, -0.5f,  0.0f, -0.5f,  0.5f,  0.0f, -0.5f,  0.5f,  0.0f,  0.0f,  0.5f,  0.0f, 0.0f, -0.5f};
        final float[] array6 = { 0.0f,  0.5f,  0.0f,  1.0f,  1.0f,  1.0f,  1.0f,  1.0f,  1.0f,  0.5f,  0.0f,  0.5f};
        (GameObject.meshBack = new MeshSprite()).init(array5, array6, array5.length / 3);
        // This quad lies in the z = 0 plane and spans x 0 to -1, unlike the others, which lie in x
        // = 0.
        final float[] array7 = {  0.0f,  0.5f,  0.0f,  0.0f, -0.5f,  0.0f, -1.0f, -0.5f,  0.0f, -1.0f, -0.5f,  0.0f, -1.0f,  0.5f,  0.0f,  0.0f, 0.5f,  0.0f};
        final float[] array8 = { 0.0f,  0.0f,  0.0f,  1.0f,  1.0f,  1.0f,  1.0f,  1.0f,  1.0f,  0.0f,  0.0f,  0.0f};
        (GameObject.meshTop = new MeshSprite()).init(array7, array8, array7.length / 3);
        final float[] array9 = { 0.0f,  0.5f, -0.5f,  0.0f, -0.5f, -0.5f,  0.0f, -0.5f,  0.5f,  0.0f, -0.5f,  0.5f,  0.0f,  0.5f,  0.5f,  0.0f, 0.5f, -0.5f};
        // The geometry is the same as meshSide, but u is mirrored (1 - u), so the texture appears
        // flipped.
        final float[] array10 = { 1.0f,  0.0f,  1.0f,  1.0f,  0.0f,  1.0f,  0.0f,  1.0f,  0.0f,  0.0f,  1.0f,  0.0f};
        (GameObject.meshRight = new MeshSprite()).init(array9, array10, array9.length / 3);
    }
    
    // Result flags: 1 = the ray hit something, 2 = the object is on the ground.
    public final int testBody(final FieldRegion underRegion, final Vector3 velocity) {
        int n = 0;
        // hitResult is one shared static, so every collision call overwrites it. Read the result
        // before making the next collision call on any object.
        GameObject.world.castCollision(underRegion, this.position, velocity, GameObject.gravity, 0, 1, GameObject.hitResult);
        // The ground threshold grows as the object falls. With velocity.y = -0.1, the object is
        // grounded when the hit is closer than 0.6.
        if (GameObject.hitResult.distance < 0.5f - velocity.y) {
            n = 2;
        }
        if (GameObject.hitResult.hit) {
            n |= 0x1;
        }
        return n;
    }
    
    /**
     * This returns the same flags as testBody. vector3 is the caller's velocity, and its y may be
     * changed in place.
     */
    public final int slideAlongFloor(final Vector3 vector3, final float n, final float distance, final int n2) {
        // Sweep in six sub-steps so thin geometry is not skipped.
        final Vector3 vector4 = new Vector3(vector3.x / 6.0f, vector3.y / 6.0f, vector3.z / 6.0f);
        for (int i = 0; i < 6; ++i) {
            GameObject.world.sweepCollision(this.currentRegion, this.position, vector4, n, GameObject.hitResult);
            // The region is carried forward so each sub-step starts where the previous one ended.
            // Only the last sub-step's hit feeds the ground test below.
            this.currentRegion = GameObject.hitResult.region;
        }
        int n3;
        if (GameObject.hitResult.distance < distance - vector3.y) {
            n3 = 2;
            final Vector3 position = this.position;
            // This snaps to the hit point, then lifts by distance. For example, a hit at 1.2 with
            // distance 1.0 gives a net move of -0.2.
            position.y -= GameObject.hitResult.distance;
            final Vector3 position2 = this.position;
            position2.y += distance;
            // n2 picks the landing response. 1 damps velocity.y by half of distance, 2 reverses
            // it, and any other value leaves it as it is.
            if (n2 == 1) {
                vector3.y -= 0.5f * distance;
            }
            else if (n2 == 2) {
                vector3.y *= -1.0f;
            }
        }
        else {
            n3 = 0;
            this.position.y += vector3.y;
        }
        if (GameObject.hitResult.hit) {
            n3 |= 0x1;
        }
        return n3;
    }
    
    public final int moveWithCollision(final Vector3 vector3, final float distance, final int n, final int n2) {
        int n3 = 0;
        // probe is the position after only the horizontal part of the move. Only the region-less
        // global hit test uses it.
        GameObject.probe.copyFrom(this.position);
        final Vector3 probe = GameObject.probe;
        probe.x += vector3.x;
        final Vector3 probe2 = GameObject.probe;
        probe2.z += vector3.z;
        final boolean b = (this.currentRegion != null) ? GameObject.world.castCollision(this.currentRegion, this.position, vector3, GameObject.gravity, n, n2, GameObject.hitResult) : GameObject.world.hitTestAll(GameObject.probe, GameObject.gravity, n2, GameObject.hitResult);
        if (b) {
            final Vector3 position = this.position;
            position.x += vector3.x;
            final Vector3 position2 = this.position;
            position2.z += vector3.z;
            int n4;
            if (GameObject.hitResult.distance < distance - vector3.y) {
                n4 = 2;
                final Vector3 position3 = this.position;
                position3.y -= GameObject.hitResult.distance;
                final Vector3 position4 = this.position;
                position4.y += distance;
                if (n == 1) {
                    vector3.y -= 0.5f * distance;
                }
                else if (n == 2) {
                    vector3.y *= -1.0f;
                }
            }
            else {
                n4 = 0;
                this.position.y += vector3.y;
            }
            this.currentRegion = GameObject.hitResult.region;
            if (GameObject.hitResult.hit) {
                n3 = (n4 | 0x1);
            }
            else {
                n3 = n4;
            }
        }
        else {
            // With no hit, the object leaves every region and takes the full move without any
            // floor clamp. The method returns 0.
            this.currentRegion = null;
            this.position.add(vector3);
        }
        return n3;
    }
    
    public void draw(final GL10 gl10) {
    }
    
    public void copyPosition(final Vector3 vector3) {
        this.position.copyFrom(vector3);
    }
    
    /**
     * Subclasses set their own kind after calling this. The direction vector is not cleared.
     */
    public void reset() {
        this.active = true;
        this.kind = -1;
        this.state = -1;
        this.position.set(0.0f, 0.0f, 0.0f);
        this.speed = 0.0f;
        this.speedZ = 0.0f;
        this.currentRegion = null;
    }
    
    public void update() {
    }
    
    public final void setSpeed(final float speed) {
        this.speed = speed;
    }
    
    public final void setPosition(final float x, final float y, final float z) {
        this.position.set(x, y, z);
    }
    
    public final void setState(final int state) {
        this.state = state;
    }
    
    public final void setSpeedZ(final float speedZ) {
        this.speedZ = speedZ;
    }
    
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
        return this.position;
    }
    
    public final float getSpeed() {
        return this.speed;
    }
    
    public final float getSpeedZ() {
        return this.speedZ;
    }
    
    public final boolean isActive() {
        return this.active;
    }
    
    public final void deactivate() {
        this.active = false;
    }
    
    public final int getState() {
        return this.state;
    }
    
    /**
     * This is built from speed and speedZ, not from position. The same instance is returned and
     * overwritten on every call.
     */
    public final Vector3 getRenderPosition() {
        this.direction.setFromAngles(this.speed, this.speedZ, 1.0f);
        return this.direction;
    }
}
