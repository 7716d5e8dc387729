import javax.microedition.lcdui.Image;

// one image part of a menu graphic
public final class Graphic {
    /**
     * The image reference is kept as passed; no copy is made.
     */
    Image image;

    Graphic(Image image) {
        this.image = image;
    }
}
