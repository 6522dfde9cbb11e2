/*
 * Passive state kept for its owning Enemy: setters store an enabled flag, a distance and a
 * position, and getters return them.
 */
package jp.co.renvolin.powerdollsTPS.actor;

import jp.co.renvolin.powerdollsTPS.render.Vector3;

/**
 * Holds a position and distance belonging to an Enemy.
 */
public final class Locator {

    final Enemy owner;
    boolean enabled;
    float distance;
    int index;
    Vector3 position;

    Locator(Enemy owner) {
        this.owner = owner;
        enabled = false;
        distance = 0.0F;
        index = 0;
        position = new Vector3();
    }

    /**
     * Returns the internal vector itself, so a caller that changes it changes this Locator.
     */
    public final Vector3 getPosition() {
        return position;
    }

    public final void setDistance(float value) {
        distance = value;
    }

    /**
     * Copies the components into the existing vector, so later changes to value do not reach this
     * Locator.
     */
    public final void setPosition(Vector3 value) {
        position.set(value.x, value.y, value.z);
    }

    public final void setEnabled(boolean value) {
        enabled = value;
    }

    public final float getDistance() {
        return distance;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final int getIndex() {
        return index;
    }
}
