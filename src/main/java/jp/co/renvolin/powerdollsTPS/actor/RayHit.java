/*
 * Holds the distance and region that FieldRegion.intersectRay writes on a hit.
 */
package jp.co.renvolin.powerdollsTPS.actor;

public final class RayHit
{
   public float distance;
   public FieldRegion region;
   public boolean hit;
}
