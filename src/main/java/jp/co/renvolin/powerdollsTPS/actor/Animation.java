/*
 * Plays a 2D sprite animation. Queued BulletSpawn keyframes move the sprite frame in straight
 * lines, a texture list can be cycled, and a scroll offset and alpha change by fixed steps.
 * update() reads keyframes in order through keyframeIndex according to phase, then advances
 * cycling, scroll and fade. draw() renders frame at its position plus the offset. reset() must run
 * before addKeyframe() or update().
 */
package jp.co.renvolin.powerdollsTPS.actor;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

import jp.co.renvolin.powerdollsTPS.render.TextureHelper;

public final class Animation {

    /**
     * Only reset() creates this list; the constructor leaves it null.
     */
    ArrayList keyframes;
    /**
     * Integer texture ids cycled by update(); when null or empty, draw() uses frame.textureId.
     */
    ArrayList textures;
    BulletSpawn frame;
    boolean playing;
    int phase;
    int keyframeIndex;
    int elapsed;
    int duration;
    float startX;
    float startY;
    float targetX;
    float targetY;
    int elapsedFrames;
    float offsetX;
    float offsetY;
    float alpha;
    float scrollStepX;
    float scrollStepY;
    float alphaStep;
    int looping;
    int frameCounter;
    int framesPerStep;
    int endMode;
    int textureSlot;
    boolean finished;

    /**
     * Stops playing and restores the movement, scroll, fade and cycling defaults; phase is left as
     * it is.
     */
    public final void reset() {
        playing = false;
        frame = null;
        keyframes = null;
        frame = new BulletSpawn(this);
        keyframes = new ArrayList();
        textures = null;
        duration = 0;
        elapsed = 0;
        looping = 0;
        frameCounter = 0;
        framesPerStep = 0;
        endMode = 0;
        textureSlot = 0;
        offsetY = offsetX = 0.0F;
        alpha = 1.0F;
        scrollStepX = scrollStepY = 0.0F;
        alphaStep = 0.0F;
        finished = false;
        keyframeIndex = 0;
        elapsedFrames = 0;
    }

    /**
     * Queues a move of frame to (x, y), starting from wherever frame is when the step is read and
     * spread over frames updates.
     */
    public final void addKeyframe(int x, int y, int frames) {
        BulletSpawn keyframe = new BulletSpawn(this);
        keyframe.type = 1;
        keyframe.x = x;
        keyframe.y = y;
        keyframe.frames = frames;
        keyframes.add(keyframe);
    }

    public Animation() {
        playing = false;
        phase = 0;
        keyframeIndex = 0;
        elapsed = 0;
        duration = 0;
        elapsedFrames = 0;
        offsetY = offsetX = 0.0F;
        alpha = 1.0F;
        scrollStepX = scrollStepY = 0.0F;
        alphaStep = 0.0F;
        looping = 0;
        frameCounter = 0;
        framesPerStep = 0;
        endMode = 0;
        textureSlot = 0;
        frame = new BulletSpawn(this);
    }

    /**
     * Draws only while playing, at frame's position plus the offset truncated to int, using
     * textures[textureSlot] when a list is set.
     */
    public final void draw(GL10 gl) {
        int i = frame.textureId;
        if (playing) {
            gl.glColor4f(1.0F, 1.0F, 1.0F, alpha);
            gl.glScalef(1.0F, 1.0F, 1.0F);
            TextureHelper.drawTextureRegion(gl, textures == null || textures.isEmpty() ? i : ((Integer) textures.get(textureSlot)).intValue(), (int) (offsetX + frame.x), (int) (offsetY + frame.y), frame.srcX, frame.srcY, frame.width, frame.height, frame.srcWidth, frame.srcHeight);
        }
    }

    /**
     * Phase 0 skips every queued keyframe. Phase 1 consumes keyframes until a type 1 or 2 switches
     * to phase 2. Phase 2 advances the move by one step per call, also after the last keyframe
     * was read, until the move is done.
     */
    public final void update() {
        while (keyframeIndex < keyframes.size() || phase == 2 && elapsedFrames < duration) {
            BulletSpawn keyframe = keyframeIndex < keyframes.size() ? (BulletSpawn) keyframes.get(keyframeIndex) : null;
            if (phase == 0) {
                keyframeIndex++;
                continue;
            }
            if (phase == 1) {
                if (keyframe.type != 0) {
                    if (keyframe.type == 1) {
                        phase = 2;
                        startX = frame.x;
                        startY = frame.y;
                        targetX = keyframe.x;
                        targetY = keyframe.y;
                        duration = keyframe.frames;
                        elapsedFrames = 0;
                    } else if (keyframe.type == 2) {
                        phase = 2;
                        looping = keyframe.looping;
                        endMode = keyframe.endMode;
                        framesPerStep = keyframe.framesPerStep;
                        // Starting at -1 gives the first texture an extra update: with
                        // framesPerStep 2 the counter runs 0 to 3, four updates, while later
                        // textures last three.
                        frameCounter = -1;
                    }
                }
                keyframeIndex++;
                continue;
            }
            if (phase != 2) {
                continue;
            }
            elapsedFrames++;
            // From startX 0 to targetX 100 with duration 4, successive calls put frame.x at 25,
            // 50, 75 and 100, then phase 1 lets the next call read a keyframe.
            frame.x = startX + ((targetX - startX) * (float) elapsedFrames) / (float) duration;
            frame.y = startY + ((targetY - startY) * (float) elapsedFrames) / (float) duration;
            if (elapsedFrames >= duration) {
                phase = 1;
            }
            // One move step per call; keyframes read in phase 0 or 1 don't end the loop, so
            // several can be consumed in one call.
            break;
        }
        if (looping == 1 && textures != null && !textures.isEmpty()) {
            frameCounter++;
            if (frameCounter > framesPerStep) {
                frameCounter = 0;
                textureSlot++;
                if (textureSlot >= textures.size()) {
                    // At the list end, endMode 1 holds the last texture, 0 wraps to the first, and
                    // 2 stops cycling and playing so draw() shows nothing.
                    if (endMode == 1) {
                        looping = 0;
                        textureSlot = textures.size() - 1;
                        finished = false;
                    } else if (endMode == 0) {
                        textureSlot = 0;
                    } else if (endMode == 2) {
                        looping = 0;
                        playing = false;
                        finished = false;
                    }
                }
            }
        }
        if (playing) {
            offsetX += scrollStepX;
            offsetY += scrollStepY;
            // draw() draws the sprite with this alpha, so a positive alphaStep fades it in.
            // Only the upper bound of 1 is clamped.
            alpha += alphaStep;
            if (alpha > 1.0F) {
                alpha = 1.0F;
            }
        }
    }
}
