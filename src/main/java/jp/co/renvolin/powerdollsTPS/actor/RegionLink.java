/*
 * Links an entry point pointA to a destination pointB; RegionMaterial loads it with targetIndex -1
 * and later sets it to a material index.
 */
package jp.co.renvolin.powerdollsTPS.actor;

import jp.co.renvolin.powerdollsTPS.render.Vector3;

public final class RegionLink
{
   public int targetIndex;
   public int regionId;
   public Vector3 pointA;
   public Vector3 pointB;
   final GameField owner;

   public RegionLink(final GameField owner)
   {
      this.owner = owner;
      this.pointA = new Vector3();
      this.pointB = new Vector3();
   }
}
