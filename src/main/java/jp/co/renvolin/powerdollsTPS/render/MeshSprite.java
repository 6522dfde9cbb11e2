package jp.co.renvolin.powerdollsTPS.render;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

import jp.co.renvolin.powerdollsTPS.sound.Platform;

/**
 * Textured triangle mesh with one GL_TRIANGLES batch per material. textureIds holds
 * TextureHelper slot numbers, not GL names. colorBuffers is null when the mesh has no vertex
 * colours.
 */
public class MeshSprite {
    protected int count;
    protected int[] vertexCounts;
    protected int[] textureIds;
    protected FloatBuffer[] vertexBuffers;
    protected FloatBuffer[] texCoordBuffers;
    protected FloatBuffer[] colorBuffers;

    public MeshSprite() {
        super();
    }

    /**
     * Makes a single batch from xyz (3 floats per vertex) and uv (2 per vertex), without colours.
     */
    public void init(final float[] xyz, final float[] uv, final int vertexCount) {
        this.count = 1;
        this.vertexBuffers = new FloatBuffer[] { Platform.createFloatBuffer(xyz) };
        this.texCoordBuffers = new FloatBuffer[] { Platform.createFloatBuffer(uv) };
        this.colorBuffers = null;
        this.vertexCounts = new int[] { vertexCount };
        this.textureIds = new int[1];
    }

    /**
     * Sets the first batch's texture slot.
     */
    public void setTextureId(final int slot) {
        this.textureIds[0] = slot;
    }

    /**
     * Draws every batch with the current matrix, which is left unchanged. The current colour
     * tints the texture.
     */
    public void draw(final GL10 gl) {
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        if(this.colorBuffers != null) {
            gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        } else {
            gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        }
        for(int i = 0; i < this.count; ++i) {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, TextureHelper.getTextureId(this.textureIds[i]));
            gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, this.vertexBuffers[i]);
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, this.texCoordBuffers[i]);
            if(this.colorBuffers != null) {
                gl.glColorPointer(4, GL10.GL_FLOAT, 0, this.colorBuffers[i]);
            }
            gl.glDrawArrays(GL10.GL_TRIANGLES, 0, this.vertexCounts[i]);
        }
    }
}
