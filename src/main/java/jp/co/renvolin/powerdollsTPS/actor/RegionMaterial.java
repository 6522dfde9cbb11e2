/*
 * Loads and draws one block of textured, coloured triangle lists, one list per material, and keeps
 * the links read after them. load fills parallel arrays indexed by material, with positions scaled
 * by 0.1. draw binds each non-empty material's texture and buffers and applies the owner's
 * per-material UV scroll. markHits casts each link's destination along GameField.gravity through
 * the owner's hit test and records the hit region's material index, which findNextLink then
 * compares with regionIndex + 1.
 */
package jp.co.renvolin.powerdollsTPS.actor;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

import jp.co.renvolin.powerdollsTPS.render.MeshSprite;
import jp.co.renvolin.powerdollsTPS.render.TextureHelper;
import jp.co.renvolin.powerdollsTPS.render.Vector3;
import jp.co.renvolin.powerdollsTPS.sound.ByteReader;
import jp.co.renvolin.powerdollsTPS.sound.Platform;

final class RegionMaterial extends MeshSprite
{
   /**
    * Starts at the origin and changes only through setCenter, which copies the values so the
    * caller's vector stays separate.
    */
   private Vector3 center;
   private boolean done;
   /**
    * Index of this block; findNextLink looks for a link whose target is the next index.
    */
   private int regionIndex;
   private int cursor;
   private int linkCount;
   /**
    * Null until load reads a positive link count; linkCount bounds every loop over it.
    */
   private RegionLink[] links;
   final GameField owner;

   public RegionMaterial(final GameField owner, final int regionIndex)
   {
      this.center = new Vector3();
      this.done = false;
      this.owner = owner;
      this.regionIndex = regionIndex;
      this.cursor = 0;
      this.linkCount = 0;
      this.links = null;
      this.center.set(0.0f, 0.0f, 0.0f);
   }

   public final Vector3 getCenter()
   {
      return this.center;
   }

   @Override
   public final void draw(final GL10 gl)
   {
      // Texture and vertex arrays are always enabled, while the colour array is used only if
      // colour buffers exist, which is the case after load.
      gl.glEnable(GL10.GL_TEXTURE_2D);
      gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
      gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
      if (this.colorBuffers != null) {
         gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
      }
      else {
         gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
      }
      for (int i = 0; i < this.count; ++i) {
         if (this.vertexCounts[i] > 0) {
            // Scrolling materials shift their texture coordinates over time.
            if (this.owner.uvScrollX[i] != 0.0f || this.owner.uvScrollY[i] != 0.0f) {
               // The offset is tick times scroll speed, so 0.01 at tick 50 shifts by 0.5. Only
               // scrolling materials reset this matrix and return to GL_MODELVIEW.
               gl.glMatrixMode(GL10.GL_TEXTURE);
               gl.glLoadIdentity();
               gl.glTranslatef(this.owner.tick * this.owner.uvScrollX[i], this.owner.tick * this.owner.uvScrollY[i], 0.0f);
            }
            gl.glBindTexture(GL10.GL_TEXTURE_2D, TextureHelper.getTextureId(this.textureIds[i]));
            // GL_MODULATE multiplies the texture by the per-vertex colour.
            gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, this.vertexBuffers[i]);
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, this.texCoordBuffers[i]);
            if (this.colorBuffers != null) {
               gl.glColorPointer(4, GL10.GL_FLOAT, 0, this.colorBuffers[i]);
            }
            // Every three vertices form one triangle.
            gl.glDrawArrays(GL10.GL_TRIANGLES, 0, this.vertexCounts[i]);
            if (this.owner.uvScrollX[i] != 0.0f || this.owner.uvScrollY[i] != 0.0f) {
               gl.glLoadIdentity();
               gl.glMatrixMode(GL10.GL_MODELVIEW);
            }
         }
      }
   }

   /**
    * Only links whose hit test along GameField.gravity succeeds get a new targetIndex; the rest
    * keep their previous value, which is -1 after load.
    */
   public final void markHits(final RayHit rayHit)
   {
      for (int i = 0; i < this.linkCount; ++i) {
         if (this.owner.hitTestAll(this.links[i].pointB, GameField.gravity, 0, rayHit)) {
            this.links[i].targetIndex = rayHit.region.materialIndex;
         }
      }
   }

   public final void setCenter(final Vector3 center)
   {
      this.center.copyFrom(center);
   }

   /**
    * For each of count materials, reads a vertex count and then 3, 2 and 4 floats per vertex for
    * position, texture coordinate and colour, so 6 vertices take 18, 12 and 24 floats. textures
    * must have at least count entries.
    */
   public final void load(final ByteReader byteReader, final int count, final int[] textures)
   {
      try {
         this.count = count;
         final String message = "\u3000\u3000MaterialNum " + this.count;
         Platform.reset();
         this.vertexBuffers = new FloatBuffer[this.count];
         this.texCoordBuffers = new FloatBuffer[this.count];
         this.colorBuffers = new FloatBuffer[this.count];
         final float[][] positions = new float[this.count][];
         final float[][] texCoords = new float[this.count][];
         final float[][] colors = new float[this.count][];
         this.vertexCounts = new int[this.count];
         this.textureIds = new int[this.count];
         for (int i = 0; i < this.count; ++i) {
            this.vertexCounts[i] = byteReader.readInt();
            final int positionCount = this.vertexCounts[i] * 3;
            final int texCoordCount = this.vertexCounts[i] * 2;
            final int colorCount = this.vertexCounts[i] * 4;
            positions[i] = new float[positionCount];
            texCoords[i] = new float[texCoordCount];
            colors[i] = new float[colorCount];
            for (int j = 0; j < positionCount; ++j) {
               positions[i][j] = byteReader.readFloat();
               positions[i][j] *= 0.1f;
            }
            for (int k = 0; k < texCoordCount; ++k) {
               texCoords[i][k] = byteReader.readFloat();
            }
            for (int l = 0; l < colorCount; ++l) {
               colors[i][l] = byteReader.readFloat();
            }
            this.vertexBuffers[i] = Platform.createFloatBuffer(positions[i]);
            this.texCoordBuffers[i] = Platform.createFloatBuffer(texCoords[i]);
            this.colorBuffers[i] = Platform.createFloatBuffer(colors[i]);
            final String bufferMessage = "materialdata\u3000\u3000uvBuff " + i + "  " + this.texCoordBuffers[i];
            Platform.reset();
            this.textureIds[i] = textures[i];
            final String countMessage = "\u3000\u3000Material " + i + "  cnt " + this.vertexCounts[i];
            Platform.reset();
         }
         // Links follow all the material data in the stream, so the material loop must consume
         // exactly the counted floats; each link is an id and two points scaled by 0.1.
         this.linkCount = byteReader.readInt();
         if (this.linkCount > 0) {
            this.links = new RegionLink[this.linkCount];
            for (int linkIndex = 0; linkIndex < this.linkCount; ++linkIndex) {
               this.links[linkIndex] = new RegionLink(this.owner);
               final RegionLink regionLink = this.links[linkIndex];
               regionLink.targetIndex = -1;
               regionLink.regionId = byteReader.readInt();
               regionLink.pointA.x = byteReader.readFloat();
               regionLink.pointA.y = byteReader.readFloat();
               regionLink.pointA.z = byteReader.readFloat();
               regionLink.pointB.x = byteReader.readFloat();
               regionLink.pointB.y = byteReader.readFloat();
               regionLink.pointB.z = byteReader.readFloat();
               regionLink.pointA.scale(0.1f);
               regionLink.pointB.scale(0.1f);
            }
         }
         final String jumpMessage = "\u3000\u3000Jump " + this.linkCount;
         Platform.reset();
      }
      catch (Exception ex) {
         // Any exception is caught and not rethrown, so load keeps whatever was read before the
         // failure.
         final String errorMessage = "FieldRegion::create() error " + ex.toString();
         Platform.reset();
      }
   }

   /**
    * Takes the first link whose pointA lies within squared distance 3 (about 1.73 units) of
    * position; outFrom receives position itself and outTo that link's pointB. Returns false and
    * leaves both outputs untouched when no link qualifies.
    */
   public final boolean findLink(final Vector3 position, final Vector3 outFrom, final Vector3 outTo)
   {
      boolean found = false;
      for (int i = 0; i < this.linkCount; ++i) {
         if (Vector3.distanceSquared(this.links[i].pointA, position) <= 3.0f) {
            outFrom.copyFrom(position);
            outTo.copyFrom(this.links[i].pointB);
            found = true;
            break;
         }
      }
      return found;
   }

   public final boolean isDone()
   {
      return this.done;
   }

   public final void markDone()
   {
      this.done = true;
   }

   /**
    * Returns the pointA object itself rather than a copy, so writing to it moves the link; returns
    * null when no link targets regionIndex + 1.
    */
   public final Vector3 findNextLink()
   {
      for (int i = 0; i < this.linkCount; ++i) {
         if (this.regionIndex + 1 == this.links[i].targetIndex) {
            return this.links[i].pointA;
         }
      }
      return null;
   }
}
