/*
 * A hook that SpriteManager.update invokes when a sprite is newly pressed while selection mode is
 * on.
 */
package jp.co.renvolin.powerdollsTPS.sound;

public interface Callback {
    public abstract void onSelected();
}
