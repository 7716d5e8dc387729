// the boxes of a targets round: they move, bounce off the walls and take a number of hits each
public final class Targets {
    Kart[] bodies;
    int count;
    boolean resetRequested;
    Animation[] sprites;
    // [i] = {kind, hits at start, 0, hits left}
    int[][] states;
    // box looks by kind 0..2, then the overlay of kind 0
    Animation[] kinds;
    private int[][] spec;

    // boxes {kind, x, y, vx, vy, hits} in px and px/s
    void setup(int[][] boxes) {
        spec = boxes;
        spawn();
    }

    void spawn() {
        resetRequested = false;
        count = spec.length;
        bodies = new Kart[count];
        states = new int[count][4];
        sprites = new Animation[count + 1];
        sprites[count] = kinds[3];
        for (int i = 0; i < count; i++) {
            int[] b = spec[i];
            Animation a = sprites[i] = kinds[b[0]];
            bodies[i] = new Kart(new Vector2F(b[1] << 12, b[2] << 12), new Vector2F(b[3], b[4]),
                    new Vector2F(a.getWidth() << 12, a.getHeight() << 12));
            bodies[i].velocity.scale((int) Math.sqrt(b[3] * b[3] + b[4] * b[4]) << 12);
            states[i][0] = b[0];
            states[i][1] = states[i][3] = b[5];
        }
    }

    // the ball against the boxes: 0 none, 1 hit, 2 box cleared
    int hit(Kart ball) {
        for (int i = 0; i < count; i++) {
            if (states[i][3] > 0) {
                ball.clearImpulses();
                if (ball.resolveCollision(bodies[i])) {
                    ball.applyImpulse();
                    return --states[i][3] > 0 ? 1 : 2;
                }
            }
        }
        return 0;
    }

    int left() {
        int n = 0;
        for (int i = 0; i < count; i++) {
            n += states[i][3] > 0 ? 1 : 0;
        }
        return n;
    }

    // moves the boxes inside w x h (20.12)
    void update(int dt, int w, int h) {
        for (int i = 0; i < count; i++) {
            Kart b = bodies[i];
            b.step(dt);
            int side = b.checkBounds(0, w, h);
            if (side == 1 || side == 2) {
                b.velocity.x = -b.velocity.x;
            } else if (side > 2) {
                b.velocity.y = -b.velocity.y;
            }
        }
    }

    void reset() {
        count = 0;
        bodies = null;
        states = null;
        spec = null;
    }
}
