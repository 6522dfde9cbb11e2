/*
 * Holds global settings in an eight-byte array, plus shared SoundPlayer and SpriteManager
 * references set through static setters. The getters read slots 5, 6 and 7 directly, so they
 * return 0 until resetSettings or other code fills the array.
 */
package jp.co.renvolin.powerdollsTPS.sound;

public class Config {
    protected static SpriteManager spriteManager = null;
    public static SoundPlayer soundPlayer = null;
    /**
     * Eight slots read by position, with no range check on the values stored in them.
     */
    protected static byte[] settingBytes = new byte[8];

    public static byte getLookSensitivity(){
        return settingBytes[5];
    }

    public static boolean isLookInverted(){
        return settingBytes[6] != 0;
    }
    public static byte getAutoAimLevel(){
        return settingBytes[7];
    }

    /**
     * Restores all eight slots to their defaults. Slot 6 becomes 0, so isLookInverted returns false
     * after a reset.
     */
    public static void resetSettings(){
        settingBytes[0] = 0;
        settingBytes[1] = 1;
        settingBytes[2] = 2;
        settingBytes[3] = 2;
        settingBytes[4] = 3;
        settingBytes[5] = 2;
        settingBytes[6] = 0;
        settingBytes[7] = 1;
    }
    public static void setSpriteManager(SpriteManager spriteManager) {
        Config.spriteManager = spriteManager;
    }

    public static void setSoundPlayer(SoundPlayer soundPlayer) {
        Config.soundPlayer = soundPlayer;
    }
}
