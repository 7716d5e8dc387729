// the running course round: gates of the formations, pickups, checkpoints and coins
public final class Track {
    static final class Pickup {
        Vector2F position;
        int kind;

        Pickup(Vector2F at, int kind) {
            position = new Vector2F(at);
            this.kind = kind;
        }
    }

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
    Pickup[] pickups = new Pickup[0];
    private int[][] pristine;

    // the runtime objects of the loaded course
    void build() {
        // Gate types change during play, so a copy is kept here for resetGates to restore.
        int n = course.segmentCount;
        int[][] v = course.vertices;
        gates = new Kart[n][];
        pristine = new int[n][];
        gateHitTime = new int[n][];
        gateFadeTime = new int[n][];
        for (int s = 0; s < n; s++) {
            int m = course.gateTypes[s].length;
            pristine[s] = new int[m];
            System.arraycopy(course.gateTypes[s], 0, pristine[s], 0, m);
            gateHitTime[s] = new int[m];
            gateFadeTime[s] = new int[m];
            gates[s] = new Kart[m];
            for (int j = 0; j < m; j++) {
                Kart k = gates[s][j] = new Kart();
                // Vertices hold an x,y pair per gate.
                k.position.set(v[s][j * 2], v[s][j * 2 + 1]);
                // Radius is 8 units in the same fixed point (x4096) as positions.
                k.radius = 8 << 12;
            }
        }
        int[] cp = course.checkpointSegments;
        checkpoints = new Kart[cp.length];
        for (int i = 0; i < cp.length; i++) {
            checkpoints[i] = new Kart();
            checkpoints[i].position.set(Board.W - (5 << 12),
                    Board.H - (30 << 12) - (int) ((long) (Board.H - (60 << 12)) * course.gatesBefore(cp[i] + 1) / course.finishLine));
        }
        // objects holds coins as x,y pairs; an odd trailing value is ignored.
        int[] c = (int[]) course.objects;
        coins = new Vector2F[c.length / 2];
        coinCollected = new boolean[coins.length];
        coinTime = new int[coins.length];
        for (int i = 0; i < coins.length; i++) {
            coins[i] = new Vector2F(c[i * 2], c[i * 2 + 1]);
        }
        segmentVisible = new boolean[n];
    }

    // restarts the round at the formation after the last checkpoint reached
    void begin() {
        resetGates();
        boolean[] reached = course.checkpointReached;
        int s = 0;
        activeCheckpoint = -1;
        // The loop runs backwards, so activeCheckpoint ends as the lowest unreached checkpoint, or
        // -1 when all are reached. s becomes the formation after the furthest reached one.
        for (int i = reached.length; --i >= 0; ) {
            if (reached[i]) {
                s = Math.max(s, course.checkpointSegments[i] + 1);
            } else {
                activeCheckpoint = i;
            }
        }
        startDistance = distance = course.gatesBefore(s);
        show(s);
        pickups = new Pickup[0];
    }

    void show(int s) {
        // Only one formation is visible at a time.
        segmentVisible = new boolean[course.segmentCount];
        segmentVisible[s] = true;
        currentSegment = s;
        segmentTime = 0;
    }

    void resetProgress() {
        for (int i = 0; i < course.checkpointReached.length; i++) {
            course.checkpointReached[i] = false;
        }
        begin();
    }

    void resetGates() {
        for (int s = 0; s < pristine.length; s++) {
            System.arraycopy(pristine[s], 0, course.gateTypes[s], 0, pristine[s].length);
            for (int j = 0; j < pristine[s].length; j++) {
                gateHitTime[s][j] = gateFadeTime[s][j] = 0;
            }
        }
        for (int i = 0; i < coins.length; i++) {
            coinCollected[i] = false;
        }
    }

    // the ball against the gates of the current formation: 0 none, 1 damaged, 2 broken, 3 broken and a pickup released
    int hit(Kart ball) {
        int s = currentSegment;
        if (!segmentVisible[s]) {
            return 0;
        }
        int[] t = course.gateTypes[s];
        for (int j = 0; j < t.length; j++) {
            // A negative type is a broken gate. Only the first gate hit is handled per call.
            if (t[j] >= 0) {
                ball.clearImpulses();
                if (ball.resolveCollision(gates[s][j])) {
                    ball.applyImpulse();
                    // Types 1 to 3 lose one step and stay up. Type 0 breaks, and 4 breaks and
                    // releases a pickup in the gate's colour.
                    if (t[j] > 0 && t[j] < 4) {
                        t[j]--;
                        gateFadeTime[s][j] = gateSprites[0][0][0].getDuration();
                        return 1;
                    }
                    int r = 2;
                    if (t[j] == 4) {
                        Pickup[] p = new Pickup[pickups.length + 1];
                        System.arraycopy(pickups, 0, p, 0, pickups.length);
                        p[pickups.length] = new Pickup(gates[s][j].position, course.gateColors[s][j]);
                        pickups = p;
                        r = 3;
                    }
                    t[j] = -1;
                    gateHitTime[s][j] = 80;
                    // distance counts broken gates.
                    distance++;
                    return r;
                }
            }
        }
        return 0;
    }

    boolean cleared() {
        int[] t = course.gateTypes[currentSegment];
        for (int j = 0; j < t.length; j++) {
            if (t[j] >= 0) {
                return false;
            }
        }
        return true;
    }

    // hides the cleared formation; true when this reaches a checkpoint
    boolean clearSegment() {
        segmentVisible[currentSegment] = false;
        segmentTime = gateSprites[0][0][0].getDuration();
        boolean reached = false;
        for (int i = 0; i < checkpoints.length; i++) {
            if (course.checkpointSegments[i] == currentSegment) {
                course.checkpointReached[i] = reached = true;
                // Points to the next checkpoint, or -1 after the last.
                activeCheckpoint = i + 1 < checkpoints.length ? i + 1 : -1;
            }
        }
        return reached;
    }

    int takeCoin(Kart ball) {
        for (int i = 0; i < coins.length; i++) {
            // A coin is taken within a 7-unit square box on each side; at most one per call.
            if (!coinCollected[i] && Math.abs(coins[i].x - ball.position.x) < 7 << 12 && Math.abs(coins[i].y - ball.position.y) < 7 << 12) {
                coinCollected[i] = true;
                coinTime[i] = 0;
                return i;
            }
        }
        return -1;
    }

    void removePickup(int i) {
        Pickup[] p = new Pickup[pickups.length - 1];
        System.arraycopy(pickups, 0, p, 0, i);
        System.arraycopy(pickups, i + 1, p, i, p.length - i);
        pickups = p;
    }

    // animations and falling pickups; true when a hidden formation has finished disappearing
    boolean update(int dt) {
        timer += dt;
        for (int s = 0; s < gates.length; s++) {
            for (int j = 0; j < gates[s].length; j++) {
                gateHitTime[s][j] = Math.max(0, gateHitTime[s][j] - dt);
                gateFadeTime[s][j] = Math.max(0, gateFadeTime[s][j] - dt);
            }
        }
        for (int i = 0; i < coins.length; i++) {
            coinTime[i] += dt;
        }
        // Walking backwards keeps a removal from skipping the next pickup.
        for (int i = pickups.length; --i >= 0; ) {
            // Multiplication binds before the shift: pickups fall 70 units per 1000 of dt, so dt
            // of 20 moves 5734 (about 1.4 units).
            pickups[i].position.y += (70 * dt << 12) / 1000;
            if (pickups[i].position.y > Board.H) {
                removePickup(i);
            }
        }
        if (segmentVisible[currentSegment]) {
            // While visible, segmentTime grows to the sprite duration; once hidden, it counts back
            // down.
            segmentTime = Math.min(segmentTime + dt, gateSprites[0][0][0].getDuration());
            return false;
        }
        segmentTime -= dt;
        if (segmentTime <= 0) {
            segmentTime = 0;
            // Stays true on every call until show starts another formation.
            return true;
        }
        return false;
    }

    void unload() {
        gates = null;
        pristine = null;
        // The course and its data are kept; only the runtime gate state is dropped.
        pickups = new Pickup[0];
    }
}
