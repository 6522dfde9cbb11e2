package jp.co.renvolin.powerdollsTPS.render;

/**
 * Mutable 3-vector with public fields. The edge tests work in the XZ plane only, because the field
 * collision handles horizontal moves.
 */
public final class Vector3 {
    public float x;
    public float y;
    public float z;

    public Vector3() {
    }

    public Vector3(final float x, final float y, final float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector3(final Vector3 src) {
        this.x = src.x;
        this.y = src.y;
        this.z = src.z;
    }

    /**
     * Nothing to set up: the static helpers use locals, not shared temporaries.
     */
    public static void initPool() {/* nop. */}

    public static float distance(final Vector3 a, final Vector3 b) {
        return (float)Math.sqrt(distanceSquared(a, b));
    }

    public static float distanceSquared(final Vector3 a, final Vector3 b) {
        final float dx = b.x - a.x;
        final float dy = b.y - a.y;
        final float dz = b.z - a.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public static float dot(final Vector3 a, final Vector3 b) {
        return a.x * b.x + a.y * b.y + a.z * b.z;
    }

    /**
     * out = a - b.
     */
    public static void subtract(final Vector3 a, final Vector3 b, final Vector3 out) {
        out.x = a.x - b.x;
        out.y = a.y - b.y;
        out.z = a.z - b.z;
    }

    /**
     * out = a x b. The components are read before any is written, so out may be a or b.
     */
    public static void cross(final Vector3 a, final Vector3 b, final Vector3 out) {
        final float cx = a.y * b.z - a.z * b.y;
        final float cy = a.z * b.x - a.x * b.z;
        final float cz = a.x * b.y - a.y * b.x;
        out.x = cx;
        out.y = cy;
        out.z = cz;
    }

    /**
     * Returns a new vector a x b.
     */
    public static Vector3 cross(final Vector3 a, final Vector3 b) {
        final Vector3 out = new Vector3();
        cross(a, b, out);
        return out;
    }

    /**
     * out = a + b.
     */
    public static void sum(final Vector3 a, final Vector3 b, final Vector3 out) {
        out.x = a.x + b.x;
        out.y = a.y + b.y;
        out.z = a.z + b.z;
    }

    /**
     * True when the move p0 -> p1 crosses the edge e0 -> e1 in the XZ plane. p0 and p1 must lie
     * strictly on opposite sides of the edge line, so a move that starts or ends on the line, or
     * has no horizontal part, does not cross. The move line may pass through an edge end.
     */
    public static boolean crossesEdge(final Vector3 p0, final Vector3 p1, final Vector3 e0, final Vector3 e1) {
        final float side0 = side(e0, e1, p0);
        final float side1 = side(e0, e1, p1);
        if(side0 * side1 >= 0.0f) {
            return false;
        }
        return side(p0, p1, e0) * side(p0, p1, e1) <= 0.0f;
    }

    /**
     * Horizontal (XZ) distance from p to the edge segment e0 -> e1.
     */
    public static float distanceToEdge(final Vector3 e0, final Vector3 e1, final Vector3 p) {
        final float ex = e1.x - e0.x;
        final float ez = e1.z - e0.z;
        final float lengthSquared = ex * ex + ez * ez;
        float t = 0.0f;
        if(lengthSquared > 0.0f) {
            t = ((p.x - e0.x) * ex + (p.z - e0.z) * ez) / lengthSquared;
            t = Math.max(0.0f, Math.min(1.0f, t));
        }
        final float dx = p.x - (e0.x + ex * t);
        final float dz = p.z - (e0.z + ez * t);
        return (float)Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Horizontal (XZ) distance from p to the infinite line through e0 and e1, never negative.
     */
    public static float projectedEdgeDistance(final Vector3 e0, final Vector3 e1, final Vector3 p) {
        final float ex = e1.x - e0.x;
        final float ez = e1.z - e0.z;
        final float length = (float)Math.sqrt(ex * ex + ez * ez);
        if(length == 0.0f) {
            return distanceToEdge(e0, e1, p);
        }
        return Math.abs(side(e0, e1, p)) / length;
    }

    /**
     * Angle in radians, 0 to pi, at a between b - a and p - a, measured in the XZ plane. It is 0
     * when either vector has no horizontal part.
     */
    public static float horizontalAngle(final Vector3 a, final Vector3 b, final Vector3 p) {
        final float ux = b.x - a.x;
        final float uz = b.z - a.z;
        final float vx = p.x - a.x;
        final float vz = p.z - a.z;
        return (float)Math.atan2(Math.abs(ux * vz - uz * vx), ux * vx + uz * vz);
    }

    /**
     * Distance (3D) from p to the segment a -> b. When a equals b it is the distance to a.
     */
    public static float rayDistance(final Vector3 a, final Vector3 b, final Vector3 p) {
        final float dx = b.x - a.x;
        final float dy = b.y - a.y;
        final float dz = b.z - a.z;
        final float lengthSquared = dx * dx + dy * dy + dz * dz;
        float t = 0.0f;
        if(lengthSquared > 0.0f) {
            t = ((p.x - a.x) * dx + (p.y - a.y) * dy + (p.z - a.z) * dz) / lengthSquared;
            t = Math.max(0.0f, Math.min(1.0f, t));
        }
        final float ox = p.x - (a.x + dx * t);
        final float oy = p.y - (a.y + dy * t);
        final float oz = p.z - (a.z + dz * t);
        return (float)Math.sqrt(ox * ox + oy * oy + oz * oz);
    }

    // XZ cross product of (b - a) and (p - a); its sign tells which side of the line a-b p is on.
    private static float side(final Vector3 a, final Vector3 b, final Vector3 p) {
        return (b.x - a.x) * (p.z - a.z) - (b.z - a.z) * (p.x - a.x);
    }

    public void set(final float x, final float y, final float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void copyFrom(final Vector3 v) {
        this.x = v.x;
        this.y = v.y;
        this.z = v.z;
    }

    public void add(final Vector3 v) {
        this.x += v.x;
        this.y += v.y;
        this.z += v.z;
    }

    public void subtract(final Vector3 v) {
        this.x -= v.x;
        this.y -= v.y;
        this.z -= v.z;
    }

    public void scale(final float s) {
        this.x *= s;
        this.y *= s;
        this.z *= s;
    }

    public void divide(final float s) {
        this.x /= s;
        this.y /= s;
        this.z /= s;
    }

    /**
     * Scales to unit length. A zero vector is left unchanged.
     */
    public void normalize() {
        final float length = length();
        if(length != 0.0f) {
            divide(length);
        }
    }

    public float length() {
        return (float)Math.sqrt(this.x * this.x + this.y * this.y + this.z * this.z);
    }

    public void translate(final float dx, final float dy, final float dz) {
        this.x += dx;
        this.y += dy;
        this.z += dz;
    }

    /**
     * Yaw is measured in the XZ plane from +x toward +z (as atan2(dz, dx)), pitch upward from
     * level, so (0, 0, len) gives (len, 0, 0) and (0, pi / 2, len) gives (0, len, 0).
     */
    public void setFromAngles(final float yaw, final float pitch, final float len) {
        final float horizontal = len * (float)Math.cos(pitch);
        this.x = horizontal * (float)Math.cos(yaw);
        this.y = len * (float)Math.sin(pitch);
        this.z = horizontal * (float)Math.sin(yaw);
    }
}
