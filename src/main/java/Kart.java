/**
 * Moves a body through a 2D field in integer fixed-point arithmetic, keeps it inside the field's
 * walls and bounces it off other bodies. shapeType decides how a body is read: 0 is a circle of
 * radius around position, 1 is a polygon of vertices relative to position, 2 is a box spanning
 * position to position + size, and 3 is a box centred on position. step must run before
 * resolveCollision, because step records previousPosition and builds a moving polygon's corners,
 * and both are read there. checkBounds applies wall bounces itself, while resolveCollision mostly
 * stores a bounce axis in impulse for applyImpulse to reflect velocity about. resolveCollision
 * treats the calling body as a circle in every branch, and a shape-3 hit rewrites velocity
 * directly instead of using impulse.
 */
public final class Kart
{
    /**
     * Centre for circles and shape-3 boxes, the smallest-x, smallest-y corner for shape-2 boxes,
     * and the origin of vertices for polygons.
     */
    public Vector2F position;
    /**
     * Position before the latest move in step; resolveCollision derives the distance moved on each
     * axis from it.
     */
    public Vector2F previousPosition;
    /**
     * Displacement per second, since step scales it by deltaMillis / 1000.
     */
    public Vector2F velocity;
    /**
     * When set, applyImpulse stops a bounce from leaving at too shallow a slope against the x
     * axis.
     */
    public boolean sticky;
    /**
     * 0 circle, 1 polygon, 2 corner-anchored box, 3 centred box; selects the branch in
     * checkBounds, and in resolveCollision when this body is the one being hit.
     */
    public int shapeType;
    /**
     * Circle radius; for a polygon, how far step pushes corners out from the edges; for a shape-3
     * body being hit, the scale of the bounce angle.
     */
    public int radius;
    public Vector2F size;
    /**
     * Polygon outline relative to position; consecutive entries, wrapping from last to first, form
     * the edges.
     */
    public Vector2F[] vertices;
    /**
     * Each polygon edge shifted outward by radius, two entries per vertex; step builds it only for
     * a moving shape-1 body, so it stays null until then.
     */
    private Vector2F[] corners;
    /**
     * Bounce axis; applyImpulse depends only on its direction, not on its length or sign.
     */
    public Vector2F impulse;
    /**
     * Offset from this body to the other body or to a corner; it and the private vectors below are
     * reused by each call instead of being allocated.
     */
    private Vector2F offset;
    private Vector2F cornerOffset;
    /**
     * Holds the vector along a corner edge, not the edge's start point.
     */
    private Vector2F edgeStart;
    /**
     * Holds this body's position relative to the edge's first corner.
     */
    private Vector2F edgeEnd;
    private Vector2F bounceVelocity;
    private Vector2F overlap;
    private Vector2F corner;
    
    /**
     * Allocates impulse and the scratch vectors once; both constructors call it, and later code
     * only resets them.
     */
    private void initVectors()
    {
        this.impulse = new Vector2F();
        this.offset = new Vector2F();
        this.cornerOffset = new Vector2F();
        this.edgeStart = new Vector2F();
        this.edgeEnd = new Vector2F();
        this.bounceVelocity = new Vector2F();
        this.overlap = new Vector2F();
        this.corner = new Vector2F();
    }
    
    /**
     * Zeroes impulse and the scratch vectors so a reused body has no pending bounce; applyImpulse
     * does nothing while impulse is zero.
     */
    final void clearImpulses() {
        this.impulse.set(0, 0);
        this.offset.set(0, 0);
        this.cornerOffset.set(0, 0);
        this.edgeStart.set(0, 0);
        this.edgeEnd.set(0, 0);
        this.bounceVelocity.set(0, 0);
        this.overlap.set(0, 0);
        this.corner.set(0, 0);
    }
    
    /**
     * Circle of radius 4096 at the origin with zero velocity; size and vertices stay null.
     */
    Kart() {
        this.shapeType = 0;
        this.position = new Vector2F(0, 0);
        this.previousPosition = new Vector2F(0, 0);
        this.velocity = new Vector2F(0, 0);
        this.radius = 4096;
        this.sticky = false;
        this.initVectors();
    }
    
    /**
     * Corner-anchored box that keeps the caller's position, velocity and size objects, so
     * normalizing here and moving in step change the caller's vectors too.
     */
    Kart(final Vector2F position, final Vector2F velocity, final Vector2F size) {
        this.shapeType = 2;
        this.position = position;
        this.previousPosition = new Vector2F(position);
        this.velocity = velocity;
        this.velocity.normalize();
        this.size = size;
        this.sticky = false;
        this.initVectors();
    }
    
    /**
     * Turns the body into a circle at (x, y) and drops any pending impulse; size and vertices are
     * left as they were.
     */
    public final void reset(final int x, final int y, final int velocityX, final int velocityY, final int radius) {
        this.shapeType = 0;
        this.position.set(x, y);
        // Matching position means the first collision check sees no movement on either axis.
        this.previousPosition.set(x, y);
        this.velocity.set(velocityX, velocityY);
        this.velocity.normalize();
        this.radius = radius;
        this.sticky = false;
        this.clearImpulses();
    }
    
    /**
     * Advances by velocity for deltaMillis milliseconds; e.g. velocity.x 8192 over 16 ms adds 8192
     * * 16 / 1000 = 131, truncated toward zero.
     */
    public final void step(final int deltaMillis) {
        // A stationary body keeps its old previousPosition and, for polygons, its old corners.
        if (this.velocity.x != 0 || this.velocity.y != 0) {
            this.previousPosition.set(this.position.x, this.position.y);
            // Multiplying before dividing keeps precision, so velocity times deltaMillis must fit
            // in an int.
            this.position.add(this.velocity.x * deltaMillis / 1000, this.velocity.y * deltaMillis / 1000);
            if (this.shapeType == 1) {
                // Rebuilt on every move; corners 2i and 2i+1 are edge i shifted outward, so
                // walking the loop also links the end of one edge to the start of the next.
                this.corners = new Vector2F[this.vertices.length << 1];
                final Vector2F edgeFrom = new Vector2F();
                final Vector2F normal = new Vector2F();
                for (int i = 0; i < this.vertices.length; ++i) {
                    final Vector2F edgeTo = this.vertices[(i + 1) % this.vertices.length];
                    edgeFrom.set(this.vertices[i].x, this.vertices[i].y);
                    normal.set(edgeTo.x, edgeTo.y);
                    normal.subtract(edgeFrom);
                    // rotate the edge by a quarter turn to get its normal
                    normal.set(normal.y, -normal.x);
                    normal.normalize();
                    // The normal becomes radius long; an edge along (1, 0) gets normal (0, -1), so
                    // which side counts as outward depends on the vertex winding.
                    normal.scale(this.radius);
                    (this.corners[i << 1] = new Vector2F(this.vertices[i])).add(normal);
                    (this.corners[(i << 1) + 1] = new Vector2F(edgeTo)).add(normal);
                }
            }
        }
    }
    
    /**
     * Returns which wall the body is crossing while still moving outward: 1 left, 2 right, 3 top,
     * 4 bottom, 0 none. The incoming bouncedWall is overwritten on every path, and only the first
     * match in that order is reported.
     */
    public final int checkBounds(int bouncedWall, final int width, final int height) {
        // A corner-anchored box is only tested here; its velocity is left alone.
        if (this.shapeType == 2) {
            if (this.position.x < 0 && this.velocity.x < 0) {
                bouncedWall = 1;
            }
            else if (this.position.x + this.size.x > width && this.velocity.x > 0) {
                bouncedWall = 2;
            }
            else if (this.position.y < 0 && this.velocity.y < 0) {
                bouncedWall = 3;
            }
            else if (this.position.y + this.size.y > height && this.velocity.y > 0) {
                bouncedWall = 4;
            }
            else {
                bouncedWall = 0;
            }
        }
        else {
            // Circles, polygons and centred boxes are tested as a circle of radius; the impulse
            // lies along the wall's axis, so applyImpulse flips just that velocity component.
            int bouncedWall2 = 0;
            // Requiring outward motion stops a body that still overlaps a wall after one bounce
            // from being flipped back in on the next call.
            if (this.position.x - this.radius < 0 && this.velocity.x < 0) {
                this.impulse.set(-4096, 0);
                bouncedWall2 = 1;
                this.applyImpulse();
            }
            else if (this.position.x + this.radius > width && this.velocity.x > 0) {
                this.impulse.set(4096, 0);
                bouncedWall2 = 2;
                this.applyImpulse();
            }
            else if (this.position.y - this.radius < 0 && this.velocity.y < 0) {
                this.impulse.set(0, -4096);
                bouncedWall2 = 3;
                this.applyImpulse();
            }
            else if (this.position.y + this.radius > height && this.velocity.y > 0) {
                this.impulse.set(0, 4096);
                bouncedWall2 = 4;
                this.applyImpulse();
            }
            bouncedWall = bouncedWall2;
            if (bouncedWall2 != 0) {
                bouncedWall = bouncedWall2;
                // Only circles get the minimum: e.g. a vertical component of -3 becomes -10 and 4
                // becomes 10, while exactly 0 is left alone.
                if (this.shapeType == 0) {
                    // keep a minimum vertical speed after hitting a wall
                    if (this.velocity.y < 0 && this.velocity.y > -10) {
                        this.velocity.y = -10;
                        bouncedWall = bouncedWall2;
                    }
                    else {
                        bouncedWall = bouncedWall2;
                        if (this.velocity.y > 0) {
                            bouncedWall = bouncedWall2;
                            if (this.velocity.y < 10) {
                                this.velocity.y = 10;
                                return bouncedWall2;
                            }
                        }
                    }
                }
            }
        }
        return bouncedWall;
    }
    
    /**
     * Tests this body, as a circle, against kart; on a hit it stores a bounce axis in
     * this.impulse, or for a shape-3 kart rewrites velocity, and returns true. kart itself is only
     * read.
     */
    public final boolean resolveCollision(final Kart kart) {
        if (kart.shapeType == 0) {
            // Cheap bounding-square overlap before the exact distance test.
            if (this.position.x + this.radius > kart.position.x - kart.radius && this.position.x - this.radius < kart.position.x + kart.radius && this.position.y + this.radius > kart.position.y - kart.radius && this.position.y - this.radius < kart.position.y + kart.radius) {
                this.offset.set(this.position);
                this.offset.subtract(kart.position);
                // A hit needs the centres closer than the summed radii and this body not moving
                // away; e.g. radii 3 and 2 hit with centres 4 apart but not 5 apart.
                if (this.offset.dot(this.offset) < FixedMath.mul(this.radius + kart.radius, this.radius + kart.radius) && this.offset.dot(this.velocity) <= 0) {
                    // The centre-to-centre offset is the bounce axis; its length does not matter
                    // to applyImpulse.
                    this.impulse.set(this.offset);
                    return true;
                }
            }
        }
        else if (kart.shapeType == 2) {
            // box anchored at its top-left corner
            if (this.position.x + this.radius > kart.position.x && this.position.x - this.radius < kart.position.x + kart.size.x && this.position.y + this.radius > kart.position.y && this.position.y - this.radius < kart.position.y + kart.size.y) {
                // Tries the corners (x, y+h), (x+w, y+h), (x, y), (x+w, y) in turn; the first one
                // inside the circle's bounding square that this body is moving toward decides the
                // bounce.
                for (int i = 0; i < 4; ++i) {
                    this.offset.set(this.position);
                    if (i == 0) {
                        this.corner.set(kart.position.x, kart.position.y + kart.size.y);
                    }
                    else if (i == 1) {
                        this.corner.set(kart.position.x + kart.size.x, kart.position.y + kart.size.y);
                    }
                    else if (i == 2) {
                        this.corner.set(kart.position.x, kart.position.y);
                    }
                    else {
                        this.corner.set(kart.position.x + kart.size.x, kart.position.y);
                    }
                    this.offset.subtract(this.corner);
                    if (this.position.x - this.radius < this.corner.x && this.position.x + this.radius > this.corner.x && this.position.y - this.radius < this.corner.y && this.position.y + this.radius > this.corner.y) {
                        if (this.position.x + this.radius > kart.position.x && this.position.x - this.radius < kart.position.x + kart.size.x && this.position.y + this.radius > kart.position.y && this.position.y - this.radius < kart.position.y + kart.size.y) {
                            // Overlap of the circle's bounding square with the box on each axis.
                            this.overlap.set(Math.min(this.position.x + this.radius, kart.position.x + kart.size.x) - Math.max(this.position.x - this.radius, kart.position.x), Math.min(this.position.y + this.radius, kart.position.y + kart.size.y) - Math.max(this.position.y - this.radius, kart.position.y));
                        }
                        else {
                            this.overlap.set(0, 0);
                        }
                        // compare how deep the overlap is relative to the last move on each axis
                        final int movedX = Math.abs(this.position.x - this.previousPosition.x);
                        // An axis with no movement keeps Integer.MAX_VALUE, so it wins only if
                        // neither axis moved, and then the vertical branch takes the tie.
                        int n = Integer.MAX_VALUE;
                        if (movedX != 0) {
                            // Overlap over distance moved; the factor 13 scales both ratios alike.
                            // E.g. overlaps (6, 2) after moves (3, 4) give ratios 2 and 0.5 times
                            // that factor, so the vertical bounce is chosen.
                            n = FixedMath.div(FixedMath.mul(this.overlap.x, 13), movedX);
                        }
                        final int movedY = Math.abs(this.position.y - this.previousPosition.y);
                        int n2 = Integer.MAX_VALUE;
                        if (movedY != 0) {
                            n2 = FixedMath.div(FixedMath.mul(this.overlap.y, 13), movedY);
                        }
                        // A corner counts only while this body moves toward it; otherwise the next
                        // corner is tried.
                        if (this.offset.dot(this.velocity) <= 0) {
                            // The axis with the smaller ratio gets the bounce; if that velocity
                            // component is 0, impulse is left unchanged and true is still
                            // returned.
                            if (n2 <= n) {
                                if (this.velocity.y > 0) {
                                    this.impulse.set(0, -4096);
                                }
                                else if (this.velocity.y < 0) {
                                    this.impulse.set(0, 4096);
                                }
                            }
                            else if (this.velocity.x > 0) {
                                this.impulse.set(-4096, 0);
                            }
                            else if (this.velocity.x < 0) {
                                this.impulse.set(4096, 0);
                            }
                            return true;
                        }
                    }
                }
                // No corner qualified, so face tests follow, for rightward, downward, leftward and
                // upward motion in that order. Each needs the centre within the box's span on the
                // other axis and the circle reaching into the half of the box it enters from.
                if (this.velocity.x > 0 && this.position.y > kart.position.y && this.position.y < kart.position.y + kart.size.y && this.position.x - this.radius < kart.position.x + (kart.size.x >> 1) && this.position.x + this.radius > kart.position.x) {
                    this.impulse.set(4096, 0);
                    return true;
                }
                if (this.velocity.y > 0 && this.position.x > kart.position.x && this.position.x < kart.position.x + kart.size.x && this.position.y - this.radius < kart.position.y + (kart.size.y >> 1) && this.position.y + this.radius > kart.position.y) {
                    this.impulse.set(0, 4096);
                    return true;
                }
                if (this.velocity.x < 0 && this.position.y > kart.position.y && this.position.y < kart.position.y + kart.size.y && this.position.x - this.radius < kart.position.x + kart.size.x && this.position.x + this.radius > kart.position.x + (kart.size.x >> 1)) {
                    this.impulse.set(-4096, 0);
                    return true;
                }
                if (this.velocity.y < 0 && this.position.x > kart.position.x && this.position.x < kart.position.x + kart.size.x && this.position.y - this.radius < kart.position.y + kart.size.y && this.position.y + this.radius > kart.position.y + (kart.size.y >> 1)) {
                    this.impulse.set(0, -4096);
                    return true;
                }
            }
        }
        else if (kart.shapeType == 1) {
            // World-space bounding box of the polygon, used as a cheap rejection test.
            int minX = kart.position.x + kart.vertices[0].x;
            int maxX = kart.position.x + kart.vertices[0].x;
            int minY = kart.position.y + kart.vertices[0].y;
            int maxY = kart.position.y + kart.vertices[0].y;
            for (int i = 1; i < kart.vertices.length; ++i) {
                final int vertexX = kart.position.x + kart.vertices[i].x;
                final int vertexY = kart.position.y + kart.vertices[i].y;
                if (vertexX < minX) {
                    minX = vertexX;
                }
                if (vertexX > maxX) {
                    maxX = vertexX;
                }
                if (vertexY < minY) {
                    minY = vertexY;
                }
                if (vertexY > maxY) {
                    maxY = vertexY;
                }
            }
            if (this.position.x + this.radius > minX && this.position.x - this.radius < maxX && this.position.y + this.radius > minY && this.position.y - this.radius < maxY) {
                // Rounded-vertex test: a hit when the centre lies within this body's radius of a
                // vertex while moving toward it, bouncing along the vertex-to-centre line.
                for (int i = 0; i < kart.vertices.length; ++i) {
                    this.offset.set(this.position);
                    final int vertexX = kart.position.x + kart.vertices[i].x;
                    final int vertexY = kart.position.y + kart.vertices[i].y;
                    this.offset.x -= vertexX;
                    this.offset.y -= vertexY;
                    if (this.offset.dot(this.offset) < FixedMath.mul(this.radius, this.radius) && this.offset.dot(this.velocity) <= 0) {
                        this.impulse.set(this.offset);
                        return true;
                    }
                }
                // Point-in-polygon test of this body's centre against kart.corners, the polygon
                // grown by kart's radius; the corners must wind so that inside points give a
                // non-negative cross product on every edge.
                for (int i = 0; i < kart.corners.length; ++i) {
                    this.cornerOffset.set(kart.corners[i]);
                    this.cornerOffset.add(kart.position);
                    int next;
                    if (i == kart.corners.length - 1) {
                        next = 0;
                    }
                    else {
                        next = i + 1;
                    }
                    // The next corner, wrapping to 0 after the last, gives the edge vector.
                    this.edgeStart.set(kart.corners[next]);
                    this.edgeStart.add(kart.position);
                    this.edgeStart.subtract(this.cornerOffset);
                    this.edgeEnd.set(this.position);
                    this.edgeEnd.subtract(this.cornerOffset);
                    // outside this edge
                    if (FixedMath.mul(this.edgeStart.x, this.edgeEnd.y) - FixedMath.mul(this.edgeStart.y, this.edgeEnd.x) < 0) {
                        // A single failing edge puts the centre outside the grown polygon.
                        return false;
                    }
                    // Reached only after the centre passed every edge; the line to kart's position
                    // becomes the bounce axis if this body moves toward it, otherwise the method
                    // ends with false.
                    if (i == kart.corners.length - 1) {
                        this.bounceVelocity.set(kart.position);
                        this.bounceVelocity.subtract(this.position);
                        if (this.bounceVelocity.dot(this.velocity) >= 0) {
                            this.impulse.set(this.bounceVelocity);
                            return true;
                        }
                    }
                }
            }
        }
        else if (kart.shapeType == 3 && this.position.x + this.radius > kart.position.x - (kart.size.x >> 1) && this.position.x - this.radius < kart.position.x + (kart.size.x >> 1) && this.position.y + this.radius > kart.position.y - (kart.size.y >> 1) && this.position.y - this.radius < kart.position.y + (kart.size.y >> 1)) {
            // box centred on its position; the bounce angle depends on where it was hit
            if ((this.velocity.x == 0 && this.velocity.y > 0) || (this.velocity.y > 0 && this.position.x > kart.position.x - (kart.size.x >> 1) && this.position.x < kart.position.x + (kart.size.x >> 1) && this.position.y < kart.position.y + (kart.size.y >> 1) && this.position.y + this.radius > kart.position.y - (kart.size.y >> 1))) {
                // Signed distance of the hit point from the box centre; a hit left of centre gives
                // a positive value.
                final int hitOffset = kart.position.x - this.position.x;
                // Angle proportional to hitOffset over half the box width, scaled by kart.radius,
                // so a centred hit gives 0 and the sign follows the side that was hit.
                final int angle = FixedMath.mul(FixedMath.div(hitOffset, kart.size.x >> 1), kart.radius) >> 12;
                this.bounceVelocity.set(-Resources.sin(angle << 8), -Resources.cos(angle << 8));
                // The value returned by normalize, used here as the speed, keeps the incoming
                // speed on the new direction.
                this.bounceVelocity.scale(this.velocity.normalize());
                this.velocity.set(this.bounceVelocity);
                return true;
            }
            // The angled bounce below needs downward motion, the centre above the box's bottom,
            // the circle reaching its top, and the centre within 0.8 radius of the box
            // horizontally. Anything else goes to side tests that return true without changing
            // velocity or impulse.
            if ((this.velocity.x != 0 || this.velocity.y <= 0) && (this.velocity.y <= 0 || this.position.x + FixedMath.mul(FixedMath.div(80 << 12, 100 << 12), this.radius) <= kart.position.x - (kart.size.x >> 1) || this.position.x - FixedMath.mul(FixedMath.div(80 << 12, 100 << 12), this.radius) >= kart.position.x + (kart.size.x >> 1) || this.position.y >= kart.position.y + (kart.size.y >> 1) || this.position.y + this.radius <= kart.position.y - (kart.size.y >> 1))) {
                // These spans run from position to position + size, not around the centre.
                if (this.velocity.x > 0 && this.position.y > kart.position.y && this.position.y < kart.position.y + kart.size.y && this.position.x - this.radius < kart.position.x + kart.size.x && this.position.x + this.radius > kart.position.x) {
                    return true;
                }
                if (this.velocity.x < 0 && this.position.y > kart.position.y && this.position.y < kart.position.y + kart.size.y && this.position.x - this.radius < kart.position.x + kart.size.x && this.position.x + this.radius > kart.position.x) {
                    return true;
                }
                if (this.velocity.y < 0 && this.position.x > kart.position.x && this.position.x < kart.position.x + kart.size.x && this.position.y - this.radius < kart.position.y + kart.size.y && this.position.y + this.radius > kart.position.y) {
                    return true;
                }
                return false;
            }
            final int hitOffset = kart.position.x - this.position.x;
            int angle = FixedMath.mul(FixedMath.div(hitOffset, kart.size.x >> 1), kart.radius) >> 12;
            // Clamps edge hits while keeping the sign: a magnitude from 53 to 64 becomes 52, and
            // anything larger becomes 96; e.g. 58 gives 52 and -70 gives -96.
            if (angle > 52 || angle < -52) {
                if (angle <= 64 && angle >= -64) {
                    angle = angle / Math.abs(angle) * 52;
                }
                else {
                    angle = angle / Math.abs(angle) * 96;
                }
            }
            this.bounceVelocity.set(-Resources.sin(angle << 8), -Resources.cos(angle << 8));
            this.bounceVelocity.scale(this.velocity.normalize());
            this.velocity.set(this.bounceVelocity);
            return true;
        }
        // No overlap, or a shapeType other than 0 to 3.
        return false;
    }
    
    /**
     * Computes v - 2(v·n / n·n) n; dividing by n·n makes the result independent of the impulse's
     * length and sign. A zero impulse returns early, which also avoids dividing by zero.
     */
    public final void applyImpulse() {
        if (this.impulse.x == 0 && this.impulse.y == 0) {
            return;
        }
        // reflect the velocity about the impulse direction
        final int factor = 2 * FixedMath.div(this.velocity.dot(this.impulse), this.impulse.dot(this.impulse));
        // In plain units, v (-3, 2) and n (-1, 0) give v·n 3, n·n 1 and factor 6, so v becomes (3,
        // 2) up to rounding.
        this.velocity.set(this.velocity.x - FixedMath.mul(factor, this.impulse.x), this.velocity.y - FixedMath.mul(factor, this.impulse.y));
        // The limit slope is 0.1758: a steeper bounce is untouched, and a flatter one becomes
        // speed × (0.9875, 0.1736) with the reflected signs, since 0.1736 / 0.9875 ≈ 0.1758 and
        // 0.9875² + 0.1736² ≈ 1.005.
        if (this.sticky) {
            // keep the bounce from getting too flat
            if (this.velocity.y > 0) {
                if (this.velocity.x > 0) {
                    if (this.velocity.y < FixedMath.mul(this.velocity.x, FixedMath.fraction(1758, 10000))) {
                        // normalize returns the speed used to rebuild the components.
                        final int speed = this.velocity.normalize();
                        this.velocity.x = FixedMath.mul(speed, FixedMath.fraction(9875, 10000));
                        this.velocity.y = FixedMath.mul(speed, FixedMath.fraction(1736, 10000));
                    }
                }
                else if (this.velocity.y < FixedMath.mul(-this.velocity.x, FixedMath.fraction(1758, 10000))) {
                    final int speed = this.velocity.normalize();
                    this.velocity.x = -FixedMath.mul(speed, FixedMath.fraction(9875, 10000));
                    this.velocity.y = FixedMath.mul(speed, FixedMath.fraction(1736, 10000));
                }
                // A purely vertical bounce in positive y gets an x component of one tenth; only an
                // exact 0 is changed.
                if (this.velocity.x == 0) {
                    this.velocity.x = FixedMath.fraction(1, 10);
                }
            }
            else if (this.velocity.x > 0) {
                // A vertical component of exactly 0 with positive x lands here and leaves with a
                // negative y component.
                if (-this.velocity.y < FixedMath.mul(this.velocity.x, FixedMath.fraction(1758, 10000))) {
                    final int speed = this.velocity.normalize();
                    this.velocity.x = FixedMath.mul(speed, FixedMath.fraction(9875, 10000));
                    this.velocity.y = -FixedMath.mul(speed, FixedMath.fraction(1736, 10000));
                }
            }
            else if (-this.velocity.y < FixedMath.mul(-this.velocity.x, FixedMath.fraction(1758, 10000))) {
                final int speed = this.velocity.normalize();
                this.velocity.x = -FixedMath.mul(speed, FixedMath.fraction(9875, 10000));
                this.velocity.y = -FixedMath.mul(speed, FixedMath.fraction(1736, 10000));
            }
        }
    }
}
