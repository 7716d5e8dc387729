// STUB: being written
public final class Targets {
    Kart[] bodies;
    int count;
    boolean resetRequested;
    Animation[] sprites;
    int[][] states;

    void reset() {}
}
