package jp.co.renvolin.powerdollsTPS.actor;

/**
 * One keyframe of an Animation. type 0 is skipped, 1 moves the sprite to x, y over frames updates,
 * and 2 starts texture cycling with looping, framesPerStep and endMode. The texture and source
 * fields describe the sprite that Animation.draw() renders from its current frame.
 */
final class BulletSpawn {
   public int type;
   public float x;
   public float y;
   public int frames;
   public int looping;
   public int framesPerStep;
   public int endMode;
   public int textureId;
   public int srcX;
   public int srcY;
   public int width;
   public int height;
   public int srcWidth;
   public int srcHeight;
   public int mode;
   final Animation owner;

   public BulletSpawn(Animation owner) {
      this.owner = owner;
   }
}
