package jp.co.renvolin.powerdollsTPS.render;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLUtils;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

import jp.co.renvolin.powerdollsTPS.sound.Platform;

/**
 * Maps slot numbers to GL texture names and draws 2D quads in screen pixels (y down), through the
 * current modelview matrix. Tint and alpha come from the caller's glColor4f.
 */
public final class TextureHelper {
    // Alignment flags for drawNumber and drawTime. Every caller passes ALIGN_TOP | ALIGN_LEFT, so
    // (x, y) is always the top-left corner.
    public static final int ALIGN_TOP  = 16;
    public static final int ALIGN_LEFT = 8;

    // Font strip: the cell of glyph d starts at source x d * 26 + 1, y 1.
    private static final int GLYPH_PITCH = 26;
    // drawTime has no size arguments; it uses the 24 x 36 glyphs the slot-128 callers pass to
    // drawNumber.
    private static final int TIME_DIGIT_W = 24;
    private static final int TIME_DIGIT_H = 36;
    // drawTime's separator: the glyph cell right after 9.
    private static final int SEPARATOR_CELL = 10;
    private static final int HUD_SLOT = 126;

    private static int[] names;
    private static int[] widths;
    private static int[] heights;
    private static int count;
    private static FloatBuffer quadVertices;
    private static FloatBuffer quadTexCoords;

    /**
     * Forgets every slot without GL calls, so it can run before a context exists.
     */
    public static void clearTextures() {
        names   = new int[0];
        widths  = new int[0];
        heights = new int[0];
        count   = 0;
    }

    public static void initBuffers() {
        quadVertices  = Platform.createFloatBuffer(new float[8]);
        quadTexCoords = Platform.createFloatBuffer(new float[8]);
    }

    /**
     * Generates n texture names for slots 0 to n - 1. Call at the start of a scene's
     * loadTextures.
     */
    public static void generateTextures(final GL10 gl, final int n) {
        names   = new int[n];
        widths  = new int[n];
        heights = new int[n];
        gl.glGenTextures(n, names, 0);
        count = n;
    }

    /**
     * Deletes the names from the last generateTextures. Does nothing when none are held.
     */
    public static void deleteTextures(final GL10 gl) {
        if(count > 0) {
            gl.glDeleteTextures(count, names, 0);
        }
        count = 0;
    }

    /**
     * Uploads bmp into the slot's texture and recycles it. The bitmap size is kept so draw calls
     * can pass source rects in pixels. A null bitmap is skipped.
     */
    public static void uploadBitmap(final GL10 gl, final int slot, final Bitmap bmp) {
        if(bmp == null) {
            return;
        }
        gl.glBindTexture(GL10.GL_TEXTURE_2D, names[slot]);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
        widths[slot]  = bmp.getWidth();
        heights[slot] = bmp.getHeight();
        bmp.recycle();
    }

    /**
     * Same as uploadBitmap, with repeat wrapping for the stage materials whose texture
     * coordinates scroll.
     */
    public static void uploadBitmapRepeating(final GL10 gl, final int slot, final Bitmap bmp) {
        if(bmp == null) {
            return;
        }
        gl.glBindTexture(GL10.GL_TEXTURE_2D, names[slot]);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
        uploadBitmap(gl, slot, bmp);
    }

    public static int getTextureId(final int slot) {
        return names[slot];
    }

    /**
     * Draws the source pixel rect (srcX, srcY, srcW, srcH) of the slot's bitmap into the screen
     * rect (dstX, dstY, dstW, dstH).
     */
    public static void drawTextureRegion(final GL10 gl, final int slot, final int dstX, final int dstY
                                         , final int srcX, final int srcY, final int dstW, final int dstH
                                         , final int srcW, final int srcH) {
        final float texW = widths[slot];
        final float texH = heights[slot];
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, names[slot]);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        putQuad(quadTexCoords, srcX / texW, srcY / texH, (srcX + srcW) / texW, (srcY + srcH) / texH);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, quadTexCoords);
        drawQuad(gl, dstX, dstY, dstW, dstH);
    }

    public static void drawRectRegion(final GL10 gl, final int slot, final Rect dst, final Rect src) {
        drawTextureRegion(gl, slot, dst.left, dst.top, src.left, src.top, dst.width(), dst.height(), src.width(), src.height());
    }

    /**
     * Fills (0, 0) to (w, h) in the current colour, untextured. GL_TEXTURE_2D is left disabled.
     */
    public static void drawRect(final GL10 gl, final int w, final int h) {
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        drawQuad(gl, 0, 0, w, h);
    }

    /**
     * Draws a w x h region of the HUD atlas (slot 126) at 1:1 size.
     */
    public static void drawSprite(final GL10 gl, final int dstX, final int dstY, final int srcX, final int srcY
                                  , final int w, final int h) {
        drawTextureRegion(gl, HUD_SLOT, dstX, dstY, srcX, srcY, w, h, w, h);
    }

    /**
     * Draws value in decimal from the font strip, left to right from (x, y), each glyph digitW x
     * digitH at 1:1 size. digits == -1 draws as many digits as needed (0 draws "0"); otherwise
     * exactly that many low digits, zero-padded.
     */
    public static void drawNumber(final GL10 gl, final int slot, final int value, final int digits
                                  , final int x, final int y, final int digitW, final int digitH, final int align) {
        int n = digits;
        if(n == -1) {
            n = 1;
            for(int rest = value / 10; rest > 0; rest /= 10) {
                ++n;
            }
        }
        int divisor = 1;
        for(int i = 1; i < n; ++i) {
            divisor *= 10;
        }
        for(int i = 0; i < n; ++i) {
            drawGlyph(gl, slot, value / divisor % 10, x + i * digitW, y, digitW, digitH);
            divisor /= 10;
        }
    }

    /**
     * Draws a frame count (30 per second) as MM:SS from (x, y), with two-digit minutes.
     */
    public static void drawTime(final GL10 gl, final int slot, final int frames, final int x, final int y, final int align) {
        final int seconds = frames / 30;
        drawNumber(gl, slot, seconds / 60, 2, x, y, TIME_DIGIT_W, TIME_DIGIT_H, align);
        drawGlyph(gl, slot, SEPARATOR_CELL, x + 2 * TIME_DIGIT_W, y, TIME_DIGIT_W, TIME_DIGIT_H);
        drawNumber(gl, slot, seconds % 60, 2, x + 3 * TIME_DIGIT_W, y, TIME_DIGIT_W, TIME_DIGIT_H, align);
    }

    private static void drawGlyph(final GL10 gl, final int slot, final int cell, final int x, final int y
                                  , final int w, final int h) {
        drawTextureRegion(gl, slot, x, y, cell * GLYPH_PITCH + 1, 1, w, h, w, h);
    }

    // Corner order top-left, bottom-left, top-right, bottom-right, for a triangle strip.
    private static void putQuad(final FloatBuffer buffer, final float left, final float top
                                , final float right, final float bottom) {
        buffer.put(0, left);
        buffer.put(1, top);
        buffer.put(2, left);
        buffer.put(3, bottom);
        buffer.put(4, right);
        buffer.put(5, top);
        buffer.put(6, right);
        buffer.put(7, bottom);
    }

    private static void drawQuad(final GL10 gl, final int x, final int y, final int w, final int h) {
        putQuad(quadVertices, x, y, x + w, y + h);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, quadVertices);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
    }
}
