// 20.12 fixed point helpers (4096 = 1.0)
public final class FixedMath {
    /**
     * Widening to long keeps the product from overflowing before the shift back.
     */
    static int mul(int a, int b) {
        return (int) (((long) a * b) >> 12);
    }

    /**
     * A zero divisor yields 0 instead of throwing.
     */
    static int div(int a, int b) {
        return b == 0 ? 0 : (int) (((long) a << 12) / b);
    }

    static int fraction(int num, int den) {
        return (int) (((long) num << 12) / den);
    }
}
