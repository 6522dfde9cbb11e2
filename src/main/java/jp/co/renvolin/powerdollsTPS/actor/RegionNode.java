package jp.co.renvolin.powerdollsTPS.actor;

import jp.co.renvolin.powerdollsTPS.render.Vector3;
import jp.co.renvolin.powerdollsTPS.sound.ByteReader;

/**
 * Fields are read in declaration order. center is scaled by 0.1, but extent keeps its stored
 * scale.
 */
final class RegionNode
{
   public int tag;
   public int parent;
   public int next;
   public int prev;
   public Vector3 center;
   public Vector3 extent;
   public int linkCount;
   public int[] links;
   public boolean active;
   public int timer;
   final GameField owner;

   RegionNode(final GameField owner)
   {
      this.owner = owner;
      this.center = new Vector3();
      this.extent = new Vector3();
   }

   public final boolean read(final ByteReader byteReader)
   {
      this.tag = byteReader.readInt();
      this.parent = byteReader.readInt();
      this.next = byteReader.readInt();
      this.prev = byteReader.readInt();
      this.center.x = byteReader.readFloat();
      this.center.y = byteReader.readFloat();
      this.center.z = byteReader.readFloat();
      this.extent.x = byteReader.readFloat();
      this.extent.y = byteReader.readFloat();
      this.extent.z = byteReader.readFloat();
      this.linkCount = byteReader.readInt();
      // A count of zero or less leaves links null rather than an empty array.
      if (this.linkCount > 0) {
         this.links = new int[this.linkCount];
         for (int i = 0; i < this.linkCount; ++i) {
            this.links[i] = byteReader.readInt();
         }
      }
      else {
         this.links = null;
      }
      // Every read resets active and timer.
      this.active = false;
      this.timer = 0;
      this.center.scale(0.1f);
      return true;
   }
}
