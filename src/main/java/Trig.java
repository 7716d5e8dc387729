import javax.microedition.lcdui.Image;

// the names Kart and MenuModel use for Resources' computations
public final class Trig {
    static int sin(int angle) {
        return Resources.sin(angle);
    }

    static int cos(int angle) {
        return Resources.cos(angle);
    }

    static Image loadImage(int id) {
        return Resources.loadImage(id);
    }

    static Graphic loadGraphic(int id) {
        return new Graphic(Resources.loadImage(id));
    }
}
