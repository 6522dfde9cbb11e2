/*
 * A pooled pickup that spins, falls by a fixed gravity step on each update and hops back up from a
 * stored floor height. It deactivates itself once the player comes within 3 units. The floor
 * height is set by snapToFloor or setHoverOffset, and reset clears it to 0.
 */
package jp.co.renvolin.powerdollsTPS.actor;

import javax.microedition.khronos.opengles.GL10;
import jp.co.renvolin.powerdollsTPS.render.Vector3;

public final class Coin extends GameObject
{
    private int value;
    private float floorY;
    private Vector3 velocity;
    
    public Coin() {
        super();
        this.velocity = new Vector3();
    }
    
    public final void snapToFloor() {
        if (GameObject.world.hitTestAll(this.position, GameObject.gravity, 1, GameObject.hitResult)) {
            // The floor is placed 1 unit above the downward hit point. For example, y 10 with a
            // hit 7 below gives floorY 4. On a miss, floorY keeps its old value.
            this.floorY = this.position.y - GameObject.hitResult.distance + 1.0f;
        }
    }
    
    public final void setHoverOffset(final float height) {
        // Unlike snapToFloor, this height is absolute and is not measured from any surface.
        this.floorY = 1.0f + height;
    }
    
    public final void setValue(final int value) {
        this.value = value;
    }
    
    @Override
    public final void draw(final GL10 gl10) {
    }
    
    @Override
    public final void reset() {
        super.reset();
        this.kind = 2;
        this.value = 0;
        this.floorY = 0.0f;
        this.velocity.set(0.0f, 0.0f, 0.0f);
    }
    
    @Override
    public final void update() {
        this.yaw += 6.0f;
        this.velocity.y -= 0.01f;
        this.position.add(this.velocity);
        // Bounce back up when reaching the floor.
        if (this.position.y < this.floorY) {
            this.position.y = this.floorY;
            // This also drops any sideways drift. With 0.01 taken off each update, the coin rises
            // 0.19 + 0.18 + ... + 0.01 = 1.9 units before falling again.
            this.velocity.set(0.0f, 0.2f, 0.0f);
        }
        // The coin is collected when it comes within 3 units of the player.
        if (Vector3.distance(this.position, GameObject.pool.getPlayer().getPosition()) < 3.0f) {
            this.deactivate();
        }
    }
}
