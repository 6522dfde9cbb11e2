/*
 * Represents one triangle of a field mesh loaded from a ByteReader, with per-edge neighbour
 * indices that join it to other triangles. collide tests one step against the three edges and
 * either hands over to a neighbour or stops, slides or reflects the velocity. resolveSphere pushes
 * a sphere off blocked edges and queues the open neighbours it overlaps. intersectRay tests a ray
 * against edge vectors that load caches, so load must run first. All three methods write into
 * GameField.scratchVectors, so those shared vectors hold nothing across calls.
 */
package jp.co.renvolin.powerdollsTPS.actor;

import java.util.LinkedList;

import jp.co.renvolin.powerdollsTPS.render.Vector3;
import jp.co.renvolin.powerdollsTPS.sound.ByteReader;
import jp.co.renvolin.powerdollsTPS.sound.Platform;

public final class FieldRegion
{
   /**
    * Set by load from its argument, not read from the stream.
    */
   private int regionId;
   /**
    * Triangle corners, already scaled by 0.1 from the stored values; edge i runs from vertices[i]
    * to vertices[(i + 1) % 3].
    */
   private Vector3[] vertices;
   /**
    * neighbors[i] is the index of the region across edge i, or -1 for an outer edge that blocks
    * movement; it indexes the regions array given to resolveSphere.
    */
   public int[] neighbors;
   /**
    * A flag of 1 also blocks edge i: always in resolveSphere, and in collide unless ignoreFlags is
    * non-zero.
    */
   public int[] flags;
   /**
    * Cached by load: edges[0] is v1 - v0 and edges[1] is v2 - v0, the two edges intersectRay uses.
    */
   private Vector3[] edges;
   /**
    * Read from the stream in load; RegionMaterial.markHits copies it straight into a link's
    * targetIndex.
    */
   int materialIndex;
   private int groupId;

   public FieldRegion()
   {
      this.vertices = new Vector3[3];
      this.neighbors = new int[3];
      this.flags = new int[3];
      this.edges = new Vector3[3];
      this.materialIndex = 0;
      this.groupId = 0;
      this.vertices[0] = new Vector3();
      this.vertices[1] = new Vector3();
      this.vertices[2] = new Vector3();
      this.edges[0] = new Vector3();
      this.edges[1] = new Vector3();
      this.edges[2] = new Vector3();
   }

   public final int getRegionId()
   {
      return this.regionId;
   }

    // Returns the neighbouring region entered, -1 when no edge is left,
    // -2 when movement is stopped and -3 when it is slid or reflected along a wall.
    public final int collide(final Vector3 pos, final Vector3 velocity, final int mode, final int ignoreFlags, final int currentRegion)
    {
        boolean crossedIntoCurrent = false;
        final Vector3 end = GameField.scratchVectors[0];
        final Vector3 edgeDir = GameField.scratchVectors[1];
        final Vector3 flatVelocity = GameField.scratchVectors[2];
        final Vector3 up = GameField.scratchVectors[3];
        final Vector3 normal = GameField.scratchVectors[4];
        // The vertical velocity is saved so that every stop, slide or reflect branch restores it
        // and only x and z change.
        final float savedY = velocity.y;
        // end is the position after the full step; an edge counts only if the segment from pos to
        // end crosses it.
        end.copyFrom(pos);
        end.add(velocity);
        for (int i = 0; i < 3; ++i) {
            final Vector3 edgeStart = this.vertices[i];
            final Vector3 edgeEnd = this.vertices[(i + 1) % 3];
            if (Vector3.crossesEdge(pos, end, edgeStart, edgeEnd)) {
                // A missing neighbour or a flagged edge acts as a wall. With a mode other than 0,
                // 1 or 2 no branch returns, and the loop goes on to the next edge.
                if (this.neighbors[i] == -1 || (ignoreFlags == 0 && this.flags[i] == 1)) {
                    if (mode == 0) {
                        velocity.x = 0.0f;
                        velocity.z = 0.0f;
                        velocity.y = savedY;
                        return -2;
                    }
                    if (mode == 1) {
                        // Slide keeps only the horizontal part of the velocity along the edge. For
                        // an edge along x and velocity (3, y, 4), the length is 5, the unit
                        // direction is (0.6, 0, 0.8) and the dot is 0.6, so the velocity becomes
                        // (3, y, 0).
                        Vector3.subtract(edgeStart, edgeEnd, edgeDir);
                        edgeDir.y = 0.0f;
                        edgeDir.normalize();
                        flatVelocity.copyFrom(velocity);
                        flatVelocity.y = 0.0f;
                        final float length = flatVelocity.length();
                        flatVelocity.normalize();
                        edgeDir.scale(length * Vector3.dot(edgeDir, flatVelocity));
                        velocity.x = edgeDir.x;
                        velocity.z = edgeDir.z;
                        velocity.y = savedY;
                        return -3;
                    }
                    if (mode == 2) {
                        // Reflect uses the horizontal normal from the edge direction crossed with
                        // up; its sign cancels out, since it is scaled by its own dot product with
                        // the reversed velocity.
                        Vector3.subtract(edgeStart, edgeEnd, edgeDir);
                        edgeDir.y = 0.0f;
                        edgeDir.normalize();
                        up.set(0.0f, 1.0f, 0.0f);
                        Vector3.cross(edgeDir, up, normal);
                        normal.normalize();
                        flatVelocity.copyFrom(velocity);
                        flatVelocity.y = 0.0f;
                        final float length = flatVelocity.length();
                        flatVelocity.normalize();
                        flatVelocity.scale(-1.0f);
                        final float dot = Vector3.dot(normal, flatVelocity);
                        normal.scale(length * dot);
                        // normal now holds minus the velocity's normal component, so adding it
                        // twice mirrors the motion. With normal (0, 0, 1), a z of -2 becomes 2.
                        velocity.x += normal.x * 2.0f;
                        velocity.z += normal.z * 2.0f;
                        velocity.y = savedY;
                        final String message = "dot:" + dot;
                        Platform.reset();
                        return -3;
                    }
                } else {
                    // Crossing into a different open neighbour ends the test at once with that
                    // index; crossing back into currentRegion is only noted, and the other edges
                    // are still tested.
                    if (this.neighbors[i] != currentRegion) {
                        return this.neighbors[i];
                    }
                    crossedIntoCurrent = true;
                }
            }
        }
        // When a current region is given, a step that never crosses an edge toward it is stopped;
        // with -1, a step that crosses no edge returns -1 and leaves the velocity unchanged.
        if (currentRegion != -1 && !crossedIntoCurrent) {
            velocity.x = 0.0f;
            velocity.z = 0.0f;
            velocity.y = savedY;
            return -2;
        }
        return -1;
    }

   /**
    * Averages the two corners of edge edgeIndex, which must be 0 to 2; edge 2 joins vertices[2]
    * and vertices[0].
    */
   public final void getEdgeMidpoint(final int edgeIndex, final Vector3 out)
   {
      out.copyFrom(this.vertices[edgeIndex]);
      out.add(this.vertices[(edgeIndex + 1) % 3]);
      out.divide(2.0f);
   }

   public final void getCentroid(final Vector3 out)
   {
      out.copyFrom(this.vertices[0]);
      out.add(this.vertices[1]);
      out.add(this.vertices[2]);
      out.divide(3.0f);
   }

   /**
    * Reads two ints, nine corner floats scaled by 0.1 and three neighbour ints, in that order,
    * then rebuilds the cached edges so later ray tests match the new corners.
    */
   public final void load(final ByteReader byteReader, final int regionId)
   {
      this.regionId = regionId;
      this.materialIndex = byteReader.readInt();
      this.groupId = byteReader.readInt();
      this.vertices[0].x = byteReader.readFloat() * 0.1f;
      this.vertices[0].y = byteReader.readFloat() * 0.1f;
      this.vertices[0].z = byteReader.readFloat() * 0.1f;
      this.vertices[1].x = byteReader.readFloat() * 0.1f;
      this.vertices[1].y = byteReader.readFloat() * 0.1f;
      this.vertices[1].z = byteReader.readFloat() * 0.1f;
      this.vertices[2].x = byteReader.readFloat() * 0.1f;
      this.vertices[2].y = byteReader.readFloat() * 0.1f;
      this.vertices[2].z = byteReader.readFloat() * 0.1f;
      for (int i = 0; i < 3; ++i) {
         this.neighbors[i] = byteReader.readInt();
      }
      Vector3.subtract(this.vertices[1], this.vertices[0], this.edges[0]);
      Vector3.subtract(this.vertices[2], this.vertices[0], this.edges[1]);
      Vector3.subtract(this.vertices[1], this.vertices[2], this.edges[2]);
   }

   /**
    * Checks each edge that lies within radius of position. An open edge adds its neighbour region
    * to queue unless it is already in queue or visited. A blocked edge moves position and returns
    * true at once, leaving the later edges unchecked. Returns false when nothing was pushed.
    */
   public final boolean resolveSphere(final Vector3 position, final float radius, final LinkedList queue, final LinkedList visited, final FieldRegion[] regions)
   {
      final Vector3 edgeDir = GameField.scratchVectors[0];
      final Vector3 up = GameField.scratchVectors[1];
      final Vector3 normal = GameField.scratchVectors[2];
      for (int i = 0; i < 3; ++i) {
         final Vector3 edgeStart = this.vertices[i];
         final Vector3 edgeEnd = this.vertices[(i + 1) % 3];
         if (Vector3.distanceToEdge(edgeStart, edgeEnd, position) <= radius) {
            if (this.neighbors[i] != -1 && this.flags[i] != 1) {
               if (queue.indexOf(regions[this.neighbors[i]]) != -1) {
                  continue;
               }
               if (visited.indexOf(regions[this.neighbors[i]]) != -1) {
                  continue;
               }
               queue.add(regions[this.neighbors[i]]);
            } else {
               // Push the position out of the wall along the horizontal edge normal.
               Vector3.subtract(edgeStart, edgeEnd, edgeDir);
               edgeDir.y = 0.0f;
               edgeDir.normalize();
               up.set(0.0f, 1.0f, 0.0f);
               Vector3.cross(edgeDir, up, normal);
               normal.normalize();
               // The push is radius minus the current projected distance plus 0.01, so with radius
               // 1 and distance 0.4 the position moves 0.61 and ends just past the radius.
               normal.scale(radius - Vector3.projectedEdgeDistance(edgeStart, edgeEnd, position) + 0.01f);
               position.add(normal);
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Uses the Moller-Trumbore test: u and v are barycentric coordinates, and distance is the ray
    * parameter in multiples of direction's length, so maxDistance is in that unit too. A hit
    * writes only distance and region into rayHit.
    */
   public final boolean intersectRay(final Vector3 origin, final Vector3 direction, final float maxDistance, final RayHit rayHit)
   {
      final Vector3 edge1 = this.edges[0];
      final Vector3 edge2 = this.edges[1];
      final Vector3 pVec = GameField.scratchVectors[0];
      final Vector3 tVec = GameField.scratchVectors[1];
      final Vector3 qVec = GameField.scratchVectors[2];
      Vector3.cross(direction, edge2, pVec);
      final float det = Vector3.dot(edge1, pVec);
      // A determinant this close to zero means the ray runs parallel to the triangle's plane.
      if (det > -1.0E-45f && det < Float.MIN_VALUE) {
         return false;
      }
      final float invDet = 1.0f / det;
      Vector3.subtract(origin, this.vertices[0], tVec);
      final float u = Vector3.dot(tVec, pVec) * invDet;
      if (u < 0.0f || u > 1.0f) {
         return false;
      }
      Vector3.cross(tVec, edge1, qVec);
      final float v = Vector3.dot(direction, qVec) * invDet;
      // The point lies inside the triangle only if u and v are both non-negative and sum to at
      // most 1.
      if (v < 0.0f || v + u > 1.0f) {
         return false;
      }
      final float distance = Vector3.dot(edge2, qVec) * invDet;
      // Hits behind the origin or beyond maxDistance are rejected.
      if (distance < 0.0f || distance > maxDistance) {
         return false;
      }
      rayHit.distance = distance;
      rayHit.region = this;
      return true;
   }

   public final int getMaterialIndex()
   {
      return this.materialIndex;
   }

   public final int getGroupId()
   {
      return this.groupId;
   }
}
