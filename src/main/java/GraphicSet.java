// a set of Graphic parts drawn together
public final class GraphicSet {
    Graphic[] parts;
    boolean cached;

    /**
     * Stores the passed array itself, so later edits to it show here.
     */
    GraphicSet(Graphic[] parts, boolean cached) {
        this.parts = parts;
        this.cached = cached;
    }
}
