/*
 * Keeps fixed sets of preallocated actors plus one player, and updates and draws the live ones
 * each frame. The sets are 16 enemies, 32 particles, 2 skill effects and 8 coins. init fills and
 * deactivates every slot, and the acquire methods hand out the first inactive one, which the
 * caller makes live by calling reset. update runs the player first and can freeze everything else;
 * it culls enemies left behind by the world's region and sums their weights. drawAll draws enemies
 * first, then the groups that skip depth writes, and the player last.
 */
package jp.co.renvolin.powerdollsTPS.actor;

import javax.microedition.khronos.opengles.GL10;

public final class ObjectPool
{
    /**
     * This is separate from GameObject.world. update reads it whenever an enemy is live, so
     * setWorld must be called first.
     */
    private static GameField world;
    private GameObject[] objects;
    private GameObject[] particles;
    private SkillEffect[] skillEffects;
    private Coin[] coins;
    /**
     * Sum of getWeight over live enemies from the last unfrozen update. With the default weight of
     * 1, this is just the live enemy count.
     */
    private int activeCount;
    private Player player;
    
    public ObjectPool() {
        super();
        this.objects = new GameObject[16];
        this.particles = new GameObject[32];
        this.skillEffects = new SkillEffect[2];
        this.coins = new Coin[8];
    }
    
    public static final void setWorld(final GameField world) {
        ObjectPool.world = world;
    }
    
    public final Player getPlayer() {
        return this.player;
    }
    
    public final void drawAll(final GL10 gl10) {
        // Enemies draw first with depth writes on, so the later groups are depth-tested against
        // them.
        for (int i = 0; i < this.objects.length; ++i) {
            if (this.objects[i] != null && this.objects[i].isActive()) {
                this.objects[i].draw(gl10);
            }
        }
        // Depth writes stay off for the groups drawn after this point, so they do not occlude each
        // other. Depth writes are turned back on before the player draws.
        gl10.glDepthMask(false);
        // Fog and face culling are not re-enabled in this method, so they stay off for the player
        // and for whatever draws next.
        gl10.glDisable(GL10.GL_FOG);
        gl10.glDisable(GL10.GL_CULL_FACE);
        for (int j = 0; j < this.skillEffects.length; ++j) {
            if (this.skillEffects[j] != null && this.skillEffects[j].isActive()) {
                this.skillEffects[j].draw(gl10);
            }
        }
        for (int k = 0; k < this.particles.length; ++k) {
            if (this.particles[k] != null && this.particles[k].isActive()) {
                this.particles[k].draw(gl10);
            }
        }
        for (int l = 0; l < this.coins.length; ++l) {
            if (this.coins[l] != null && this.coins[l].isActive()) {
                this.coins[l].draw(gl10);
            }
        }
        gl10.glDepthMask(true);
        if (this.player != null) {
            this.player.draw(gl10);
        }
    }
    
    public final void setPlayer(final Player player) {
        this.player = player;
    }
    
    public final void init() {
        this.activeCount = 0;
        // Every slot is created and then deactivated, so the acquire methods can find free
        // entries. objects holds only Enemy and particles holds only Particle, which the acquire
        // casts rely on.
        for (int i = 0; i < this.objects.length; ++i) {
            (this.objects[i] = new Enemy()).reset();
            this.objects[i].deactivate();
        }
        for (int j = 0; j < this.particles.length; ++j) {
            (this.particles[j] = new Particle()).reset();
            this.particles[j].deactivate();
        }
        for (int k = 0; k < this.skillEffects.length; ++k) {
            (this.skillEffects[k] = new SkillEffect()).reset();
            this.skillEffects[k].deactivate();
        }
        for (int l = 0; l < this.coins.length; ++l) {
            (this.coins[l] = new Coin()).reset();
            this.coins[l].deactivate();
        }
    }
    
    public final void update() {
        if (this.player != null) {
            this.player.update();
        }
        // While the punch timer runs, only the player advances and everything else freezes.
        if (this.player != null && this.player.getPunchTimer() > 0) {
            return;
        }
        // While frozen, activeCount keeps its last value because the early return skips this
        // recount.
        int activeCount = 0;
        for (int i = 0; i < this.objects.length; ++i) {
            if (this.objects[i] != null && this.objects[i].isActive()) {
                this.objects[i].update();
                // Retires an enemy whose state is more than one below the current region. For
                // example, with region 5, states 3 and below are deactivated and state 4 survives.
                if (this.objects[i].getState() < ObjectPool.world.getCurrentRegion() - 1) {
                    this.objects[i].deactivate();
                }
                // Checked again because update or the cull above may have just deactivated it.
                if (this.objects[i].isActive()) {
                    activeCount += this.objects[i].getWeight();
                }
            }
        }
        this.activeCount = activeCount;
        // Coins update after the player, so their 3-unit pickup test uses this frame's player
        // position.
        for (int j = 0; j < this.coins.length; ++j) {
            if (this.coins[j] != null && this.coins[j].isActive()) {
                this.coins[j].update();
            }
        }
        for (int k = 0; k < this.particles.length; ++k) {
            if (this.particles[k] != null && this.particles[k].isActive()) {
                this.particles[k].update();
            }
        }
        for (int l = 0; l < this.skillEffects.length; ++l) {
            if (this.skillEffects[l] != null && this.skillEffects[l].isActive()) {
                this.skillEffects[l].update();
            }
        }
    }
    
    public final void dispose() {
        for (int i = 0; i < this.objects.length; ++i) {
            if (this.objects[i] != null) {
                // prepare is static and resolved by the named class, so each loop calls the same
                // method once per filled slot. For enemies, particles and coins, that method is
                // GameObject.prepare.
                GameObject.prepare();
            }
        }
        for (int j = 0; j < this.particles.length; ++j) {
            if (this.particles[j] != null) {
                GameObject.prepare();
            }
        }
        for (int k = 0; k < this.skillEffects.length; ++k) {
            if (this.skillEffects[k] != null) {
                SkillEffect.prepare();
            }
        }
        for (int l = 0; l < this.coins.length; ++l) {
            if (this.coins[l] != null) {
                Coin.prepare();
            }
        }
        if (this.player != null) {
            Player.prepare();
        }
    }
    
    /**
     * Returns the first inactive enemy without activating it. Calling again before reset returns
     * the same slot, and null means all 16 are live.
     */
    public final Enemy acquireEnemy() {
        for (int i = 0; i < this.objects.length; ++i) {
            if (this.objects[i] != null && !this.objects[i].isActive()) {
                return (Enemy)this.objects[i];
            }
        }
        return null;
    }
    
    /**
     * Same rule as acquireEnemy, over the 32 particle slots.
     */
    public final Particle acquireParticle() {
        for (int i = 0; i < this.particles.length; ++i) {
            if (this.particles[i] != null && !this.particles[i].isActive()) {
                return (Particle)this.particles[i];
            }
        }
        return null;
    }
    
    public final SkillEffect acquireSkillEffect() {
        for (int i = 0; i < this.skillEffects.length; ++i) {
            if (this.skillEffects[i] != null && !this.skillEffects[i].isActive()) {
                return this.skillEffects[i];
            }
        }
        return null;
    }
    
    /**
     * Returns null when all 8 coins are live, so a caller spawning coins must handle a full pool.
     */
    public final Coin acquireCoin() {
        for (int i = 0; i < this.coins.length; ++i) {
            if (this.coins[i] != null && !this.coins[i].isActive()) {
                return this.coins[i];
            }
        }
        return null;
    }
    
    public final GameObject[] getObjects() {
        // Returns the live array, not a copy, so callers see and can change every slot.
        return this.objects;
    }
    
    public final int getActiveCount() {
        return this.activeCount;
    }
}
