// geometry of one Animation frame, relative to the anchor point
public final class SpriteFrame {
    int x;
    int y;
    int width;
    int height;
}
