/*
 * Holds one record read from a ByteReader, made of four ints, a center, an extent and a counted
 * list of unit kinds, plus the runtime state active and spawned.
 */
package jp.co.renvolin.powerdollsTPS.actor;

import jp.co.renvolin.powerdollsTPS.render.Vector3;
import jp.co.renvolin.powerdollsTPS.sound.ByteReader;

final class RegionNode
{
   public int region;
   public int maxActive;
   public int markerType;
   public int flags;
   public Vector3 center;
   public Vector3 extent;
   public int unitCount;
   public int[] unitKinds;
   public boolean active;
   public int spawned;
   final GameField owner;

   RegionNode(final GameField owner)
   {
      this.owner = owner;
      this.center = new Vector3();
      this.extent = new Vector3();
   }

   public final boolean read(final ByteReader byteReader)
   {
      // Read order is region, maxActive, markerType, flags, center, extent, unitCount, then
      // unitCount ints.
      this.region = byteReader.readInt();
      this.maxActive = byteReader.readInt();
      this.markerType = byteReader.readInt();
      this.flags = byteReader.readInt();
      this.center.x = byteReader.readFloat();
      this.center.y = byteReader.readFloat();
      this.center.z = byteReader.readFloat();
      this.extent.x = byteReader.readFloat();
      this.extent.y = byteReader.readFloat();
      this.extent.z = byteReader.readFloat();
      this.unitCount = byteReader.readInt();
      // A count of zero or less leaves unitKinds null rather than an empty array.
      if (this.unitCount > 0) {
         this.unitKinds = new int[this.unitCount];
         for (int i = 0; i < this.unitCount; ++i) {
            this.unitKinds[i] = byteReader.readInt();
         }
      }
      else {
         this.unitKinds = null;
      }
      // Every read resets active and spawned.
      this.active = false;
      this.spawned = 0;
      // Only center is scaled by 0.1; extent keeps the stored values. read always returns true.
      this.center.scale(0.1f);
      return true;
   }
}
