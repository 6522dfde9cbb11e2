/*
 * An empty final class with no members.
 */
package jp.co.renvolin.powerdollsTPS.sound;

public final class Tag {
}
