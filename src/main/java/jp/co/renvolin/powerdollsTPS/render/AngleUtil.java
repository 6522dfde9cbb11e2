package jp.co.renvolin.powerdollsTPS.render;

public final class AngleUtil {
    /**
     * Turns current toward target (radians) by at most maxStep. The difference is wrapped into
     * (-pi, pi], so the turn takes the short way even when current has gone past +-pi. The
     * result is current plus the step, so current is not wrapped itself.
     */
    public static float clampAngle(final float target, final float current, final float maxStep) {
        double diff = Math.IEEEremainder((double)target - current, 2.0 * Math.PI);
        if(diff <= -Math.PI) {
            diff += 2.0 * Math.PI;
        }
        return (float)(current + Math.max(-maxStep, Math.min(maxStep, diff)));
    }
}
