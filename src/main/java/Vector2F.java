// mutable 2-D vector in 20.12 fixed point
public final class Vector2F {
    public int x;
    public int y;

    public Vector2F() {
    }

    /**
     * A null source leaves the zero vector.
     */
    public Vector2F(Vector2F v) {
        if (v != null) {
            x = v.x;
            y = v.y;
        }
    }

    public Vector2F(int x, int y) {
        this.x = x;
        this.y = y;
    }

    final void set(int x, int y) {
        this.x = x;
        this.y = y;
    }

    final void set(Vector2F v) {
        x = v.x;
        y = v.y;
    }

    final void add(int dx, int dy) {
        x += dx;
        y += dy;
    }

    final void add(Vector2F v) {
        x += v.x;
        y += v.y;
    }

    final void subtract(Vector2F v) {
        x -= v.x;
        y -= v.y;
    }

    final void scale(int f) {
        x = FixedMath.mul(x, f);
        y = FixedMath.mul(y, f);
    }

    /**
     * Each product is shifted back separately, so the sum stays in 20.12.
     */
    final int dot(Vector2F v) {
        return FixedMath.mul(x, v.x) + FixedMath.mul(y, v.y);
    }

    // makes the vector one unit long and returns its old length
    final int normalize() {
        // Squaring in double avoids int overflow; e.g. (3.0, 4.0), held as (12288, 16384), gives
        // len 20480 and becomes (2457, 3276).
        int len = (int) Math.sqrt((double) x * x + (double) y * y);
        // A zero vector stays unchanged and returns 0.
        if (len != 0) {
            x = FixedMath.div(x, len);
            y = FixedMath.div(y, len);
        }
        return len;
    }
}
