/*
 * Abstract base with an index and a handle that starts at -1.
 */
package jp.co.renvolin.powerdollsTPS.sound;

public abstract class Record {
    protected int index   = 0;
    protected int handle  = -1;
    private Record() {/* nop. */}

}
