/*
 * A short-lived pooled 3D effect. Callers reset() it and set motion, color, scale and mesh through
 * the setters. Each update() moves it by velocity plus accumulated gravity, fades, spins and
 * scales it, and deactivates it when its lifetime runs out. draw() renders one of four shared
 * meshes chosen by meshIndex, with frame as the texture id, so initMeshTable() must have run
 * first.
 */
package jp.co.renvolin.powerdollsTPS.actor;

import javax.microedition.khronos.opengles.GL10;

import jp.co.renvolin.powerdollsTPS.render.MeshSprite;
import jp.co.renvolin.powerdollsTPS.render.Vector3;

public final class Particle extends GameObject {

    private Vector3 velocity;
    private float velocityScale;
    private float gravityY;
    private int frame;
    /**
     * Counts down from lifetime; a lifetime of 10 gives nine moving updates, and the tenth
     * deactivates the particle.
     */
    private int remainingFrames;
    private int lifetime;
    private float colorR;
    private float colorG;
    private float colorB;
    /**
     * Alpha ceiling; with fadeOut, alpha falls linearly from it toward 0.
     */
    private float maxAlpha;
    private float alpha;
    private boolean fadeOut;
    private float spin;
    private float spinSpeed;
    private float scaleX;
    private float scaleY;
    private float scaleZ;
    private float scaleSpeedX;
    private float scaleSpeedY;
    private float scaleSpeedZ;
    private boolean additive;
    private boolean billboard;
    private int meshIndex;
    /**
     * Filled by initMeshTable(); every particle draws from this one table.
     */
    private static MeshSprite[] meshes;

    /**
     * Must run before any draw(). meshIndex selects one of these four entries, so it must stay
     * within 0..3.
     */
    public static void initMeshTable() {
        meshes = new MeshSprite[4];
        meshes[0] = meshSide;
        meshes[1] = meshTop;
        meshes[2] = meshUpper;
        meshes[3] = meshLower;
    }

    public final void setFalling() {
        // This is added to velocity.y on every update, so it accumulates: with the default
        // velocityScale of 1, velocity.y falls by 0.1 per update.
        gravityY = -0.1F;
    }

    public final void setSpin(float value) {
        spin = value;
    }

    public final void setVelocity(float x, float y, float z) {
        velocity.set(x, y, z);
    }

    public final void setFadeOut(boolean value) {
        fadeOut = value;
    }

    public final void setColorRgba(float r, float g, float b, float maxA) {
        colorR = r;
        colorG = g;
        colorB = b;
        maxAlpha = maxA;
    }

    public Particle() {
        velocity = new Vector3();
    }

    @Override
    public final void draw(GL10 gl) {
        // Culling is off so both faces of the mesh show. Additive blending applies only to this
        // particle, and afterwards the blend function is set to source-alpha,
        // one-minus-source-alpha.
        gl.glDisable(GL10.GL_CULL_FACE);
        gl.glPushMatrix();
        gl.glColor4f(colorR, colorG, colorB, alpha);

        if (additive) {
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
        }

        gl.glTranslatef(position.x, position.y, position.z);

        if (billboard) {
            // Billboarding orients the mesh through applyRotation() before spin is applied about
            // X.
            applyRotation(gl);
            gl.glRotatef(spin, 1.0F, 0.0F, 0.0F);
        } else {
            // Without billboarding, yaw and pitch are used as rotation angles in degrees about
            // Y and Z.
            gl.glRotatef(yaw, 0.0F, 1.0F, 0.0F);
            gl.glRotatef(pitch, 0.0F, 0.0F, 1.0F);
            gl.glRotatef(spin, 1.0F, 0.0F, 0.0F);
        }

        gl.glScalef(scaleX, scaleY, scaleZ);

        // frame is used as the mesh's texture id; the mesh is shared, so this is set anew on each
        // draw.
        meshes[meshIndex].setTextureId(frame);
        meshes[meshIndex].draw(gl);

        gl.glPopMatrix();
        if (additive) {
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        }

        gl.glEnable(GL10.GL_CULL_FACE);
    }

    public final void copyVelocity(Vector3 other) {
        velocity.copyFrom(other);
    }

    public final void setBillboard(boolean value) {
        billboard = value;
    }

    @Override
    public final void reset() {
        // Sets kind to 4 and restores the defaults: white, fully opaque, fading, billboarded, mesh
        // 0, with no motion and no change in spin or scale.
        super.reset();
        kind = 4;
        velocity.set(0.0F, 0.0F, 0.0F);
        velocityScale = 1.0F;
        gravityY = 0.0F;
        frame = 0;
        remainingFrames = 0;
        lifetime = 0;
        colorR = 1.0F;
        colorG = 1.0F;
        colorB = 1.0F;
        maxAlpha = 1.0F;
        alpha = 1.0F;
        fadeOut = true;
        spin = 0.0F;
        spinSpeed = 0.0F;
        scaleZ = scaleY = scaleX = 1.0F;
        scaleSpeedZ = scaleSpeedY = scaleSpeedX = 0.0F;
        additive = false;
        billboard = true;
        meshIndex = 0;
    }

    public final void setSpinSpeed(float value) {
        spinSpeed = value;
    }

    public final void setColorRgb(float r, float g, float b) {
        colorR = r;
        colorG = g;
        colorB = b;
        // Resets maxAlpha to 1, unlike setColorRgba().
        maxAlpha = 1.0F;
    }

    public final void setLifetime(int value) {
        lifetime = value;
        // Also restarts the countdown, so calling it mid-life renews the particle.
        remainingFrames = value;
    }

    @Override
    public final void update() {
        remainingFrames--;

        // Checked after decrementing, so the particle does not move or fade on its final update.
        if (remainingFrames == 0) {
            deactivate();
            return;
        }

        // Velocity is multiplied by velocityScale (1 by default, so no damping) before the vertical
        // change is added.
        velocity.scale(velocityScale);
        velocity.y += gravityY;
        position.x += velocity.x;
        position.y += velocity.y;
        position.z += velocity.z;

        if (fadeOut) {
            // With lifetime 10 and maxAlpha 0.8, remainingFrames 5 gives alpha 0.4.
            alpha = (float) remainingFrames / lifetime * maxAlpha;
        } else {
            alpha = maxAlpha;
        }

        // Spin and scale change by fixed amounts per update, with no limit.
        spin += spinSpeed;
        scaleX += scaleSpeedX;
        scaleY += scaleSpeedY;
        scaleZ += scaleSpeedZ;
    }

    public final void setScale(float value) {
        scaleZ = value;
        scaleY = value;
        scaleX = value;
    }

    public final void setScaleXYZ(float x, float y, float z) {
        scaleX = x;
        scaleY = y;
        scaleZ = z;
    }

    public final void setMeshIndex(int value) {
        meshIndex = value;
    }

    public final void enableAdditive() {
        additive = true;
    }

    public final void setScaleSpeed(float value) {
        scaleSpeedZ = value;
        scaleSpeedY = value;
        scaleSpeedX = value;
    }

    public final void setScaleSpeedXYZ(float x, float y, float z) {
        scaleSpeedX = x;
        scaleSpeedY = y;
        scaleSpeedZ = z;
    }

    public final void setFrame(int value) {
        frame = value;
    }
}
