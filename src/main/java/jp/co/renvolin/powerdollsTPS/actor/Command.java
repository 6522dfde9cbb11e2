/*
 * One step of a SequenceScene queue. kind picks its behaviour, target a table row or sound id, and
 * state counts 1, then 2, then 0 (finished).
 */
package jp.co.renvolin.powerdollsTPS.actor;

final class Command {
   public int state;
   public int kind;
   public int target;
   public int value;
   public int duration;
   final SequenceScene owner;

   public Command(SequenceScene owner) {
      this.owner = owner;
      this.state = 0;
      this.kind = -1;
      this.target = -1;
      this.value = -1;
      this.duration = -1;
   }
}
