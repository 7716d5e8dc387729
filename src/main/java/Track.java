// STUB: being written
public final class Track {
    int activeCheckpoint, currentSegment, distance, segmentTime, startDistance, timer;
    Animation[] burstSprites, itemSprites;
    Kart[] checkpoints;
    boolean[] coinCollected, segmentVisible;
    int[] coinTime;
    Vector2F[] coins;
    CourseData course = new CourseData();
    int[][] gateFadeTime, gateHitTime;
    Animation[][][] gateSprites;
    Animation[][] specialSprites;
    Kart[][] gates;
    Pickup[] pickups;

    static final class Pickup {
        Vector2F position;
        int kind;
    }

    void resetGates() {}
    void resetProgress() {}
    void unload() {}
}
