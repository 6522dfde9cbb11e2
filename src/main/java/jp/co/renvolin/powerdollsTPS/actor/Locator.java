package jp.co.renvolin.powerdollsTPS.actor;

import jp.co.renvolin.powerdollsTPS.render.Vector3;

/**
 * Holds a position and speed belonging to an Enemy.
 */
public final class Locator {

    final Enemy owner;
    boolean enabled;
    float speed;
    int index;
    Vector3 position;

    Locator(Enemy obj) {
        owner = obj;
        enabled = false;
        speed = 0.0F;
        index = 0;
        position = new Vector3();
    }

    /**
     * Returns the internal vector, so changes made through it alter this locator.
     */
    public final Vector3 getPosition() {
        return position;
    }

    public final void setSpeed(float value) {
        speed = value;
    }

    public final void setPosition(Vector3 value) {
        // Copies the components, so the caller's vector is not kept.
        position.set(value.x, value.y, value.z);
    }

    public final void setEnabled(boolean value) {
        enabled = value;
    }

    public final float getSpeed() {
        return speed;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final int getIndex() {
        return index;
    }
}
